/*
 * Shows a profile form pre-filled from the app's shared preferences and posts the edited values to
 * edit_profile.php. onCreateView reads the stored values into the fields and wires both buttons to
 * this fragment's onClick. The role button opens a chooser that writes str_role, which carries the
 * choice until submission. The submit button runs submitData, which validates, checks connectivity
 * and then calls editProfile. On a "0" status, the returned user object is handed to
 * LoginRegisterActivity.storeUser together with the editor opened in onCreateView.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.AlertDialogManager;
import com.velbetia.ecgnow.Utile.ConnectionDetector;
import com.velbetia.ecgnow.Utile.HttpRestClient;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.ui.activity.LoginRegisterActivity;
import com.velbetia.ecgnow.ui.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment implements View.OnClickListener {
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    private View rootView;
    private EditText name, phone, email, territory;
    private Button user_role, submit;
    private boolean mSearchCheck;
    /**
     * Filled from the form when submitData runs; only str_role is also read between calls, set
     * first in onCreateView and then by the role dialog.
     */
    private String str_name = "", str_phone = "", str_email = "", str_territory = "", str_role = "", str_privacy = "";
    /**
     * Opened once in onCreateView and used later, inside the success callback, so onCreateView
     * must have run before any submission.
     */
    SharedPreferences.Editor editor;
    private RadioButton prvt, privacy_public, privacy_private, pblcprvt;
    private RadioGroup privacy;
    Resources res;
    ConnectionDetector cd;
    AlertDialogManager alertDialogManager;
    ProgressDialog progressDialog;
    /**
     * Role labels from R.array.arr_role; the chooser shows this same array, so the dialog's index
     * maps straight into it.
     */
    String[] options;
	SharedPreferences sharedPreferences;
    DialogInterface.OnClickListener actionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_edit_profile, container,
                false);
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.edit_profile));
        MainActivity.mainActivity.setVisibility(false, "");
		// Every later read of the stored profile and the editor below depends on this being
		// assigned first.
		sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        
        /* SharedPreferences Define */
        editor = sharedPreferences.edit();

        /** Cheking Internet Connection **/
        cd = new ConnectionDetector(getActivity());
        alertDialogManager = new AlertDialogManager();

        /** Get arraylist from Resourse **/
        res = getResources();
        options = res.getStringArray(R.array.arr_role);

        name = (EditText) rootView.findViewById(R.id.profile_name);
        phone = (EditText) rootView.findViewById(R.id.profile_phone);
        email = (EditText) rootView.findViewById(R.id.profile_email);
        territory = (EditText) rootView.findViewById(R.id.profile_territory);
        user_role = (Button) rootView.findViewById(R.id.profile_role);
        privacy = (RadioGroup) rootView.findViewById(R.id.privacy_group);
        submit = (Button) rootView.findViewById(R.id.btn_submit);
        privacy_public = (RadioButton) rootView.findViewById(R.id.privacy_public);
        privacy_private = (RadioButton) rootView.findViewById(R.id.privacy_private);
        
        /** Setting the Extracted Data */
        name.setText(sharedPreferences.getString(CommonKeys.PROFILENAME, ""));
        email.setText(sharedPreferences.getString(CommonKeys.PROFILEEMAIL, ""));
        phone.setText(sharedPreferences.getString(CommonKeys.PROFILEPHONE, ""));
        territory.setText(sharedPreferences.getString(CommonKeys.PROFILETERRITORY, ""));

        // Compares every option with the stored PROFILEROLE; with no stored role the default ""
        // matches nothing and flag stays false.
        boolean flag = false;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(sharedPreferences.getString(CommonKeys.PROFILEROLE, ""))) {
                str_role = options[i];
                user_role.setText(options[i]);
                flag = true;
            }
        }

        // Falls back to the first option, so the array must hold at least one entry or options[0]
        // throws.
        if (!flag) {
            str_role = options[0].toString().trim();
            user_role.setText(str_role);
        }

        // Only the exact, case-sensitive value "private" checks the private button; a missing key
        // (default "") or any other text ends up public, so one button is always checked on entry.
        if (sharedPreferences.getString(CommonKeys.PROFILEPRIVACY, "").equals("public")) {
            privacy_public.setChecked(true);
        } else if (sharedPreferences.getString(CommonKeys.PROFILEPRIVACY, "").equals("private")) {
            privacy_private.setChecked(true);
        } else {
            privacy_public.setChecked(true);
        }

        user_role.setOnClickListener(this);

        actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        str_role = options[which].toString().trim();
                        break;

                    case 1:
                        str_role = options[which].toString().trim();
                        break;

                    case 2:
                        str_role = options[which].toString().trim();
                        break;
                }

            }
        };
        submit.setOnClickListener(this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Util.hideSoftKeyboard(getActivity());

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Both the role button and the submit button register this fragment as listener, so the
        // view id decides the action.
        switch (v.getId()) {
            case R.id.profile_role:
                Util.hideSoftKeyboard(getActivity());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Role");
                // Sets str_role and the button text together, so the text that validateData reads
                // matches the value that gets sent; Cancel leaves both as they were.
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        str_role = options[which];
                        user_role.setText(str_role);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();
                dialog.show();

                break;

            case R.id.btn_submit:
                Util.hideSoftKeyboard(getActivity());
                submitData();

                break;
        }
    }

    private void submitData() {
        str_name = name.getText().toString().trim();
        str_phone = phone.getText().toString().trim();
        str_email = email.getText().toString().trim();
        str_territory = territory.getText().toString().trim();
        str_role = "" + str_role;
        // onCreateView always checks one of the two buttons, so a checked id is expected here.
        int selectedId = privacy.getCheckedRadioButtonId();

        // find the radiobutton by returned id
        pblcprvt = (RadioButton) rootView.findViewById(selectedId);
        // str_privacy holds the lowercased label of the checked button, but the request below
        // sends the literal "public" or "private", chosen from privacy_public.isChecked().
        str_privacy = pblcprvt.getText().toString().trim().toLowerCase();

        if (validateData()) {
            // Validation runs before the connectivity check, so an incomplete form raises its
            // alert even when offline.
            if (cd.isConnectingToInternet()) {
                if (privacy_public.isChecked()) {
                    // The profile id is taken from PROFILEID and becomes "" when that key is
                    // absent.
                    editProfile(str_name, str_role, str_phone, "public", str_territory, "" + sharedPreferences.getString(CommonKeys.PROFILEID, ""));
                } else {
                    editProfile(str_name, str_role, str_phone, "private", str_territory, "" + sharedPreferences.getString(CommonKeys.PROFILEID, ""));
                }
            } else {
                AlertDialogManager.showAlertDialog(getActivity(),
                        "OK",
                        "Internet Connection Required.",
                        "No Internet Connection. Please Try Again,",
                        false);
            }
        }
    }

    private boolean validateData() {
        final String _err = "Error";
        final String _msg_Compulsory = "All fields are compulsory";

        // Name, phone and territory must be non-empty and the role button must not read "Select
        // Role" (in any case); email is neither checked nor sent.
        if (name.length() == 0 ||
                phone.length() == 0 ||
                territory.length() == 0 ||
                user_role.getText().toString().equalsIgnoreCase("Select Role")) {
            AlertDialogManager.showAlertDialog(getActivity(),
                    "OK",
                    _err,
                    _msg_Compulsory,
                    null);
            return false;
        }
        return true;
    }

    /**
     * Prefixing "" turns every argument into a string, so a null argument would be sent as the
     * text "null".
     */
    private void editProfile(String name, String role, String phone, String privacy,
                             String territory, String id) {
        RequestParams params = new RequestParams();
        params.put("name", "" + name);
        params.put("role", "" + role);
        params.put("phone", "" + phone);
        params.put("privacy", "" + privacy);
        params.put("territory", "" + territory);
        params.put("id", "" + id);
        Log.i("id", "" + id);
        // The handler's callbacks run in the order onStart, then onSuccess or onFailure, then
        // onFinish, which is how the progress dialog below is shown and then dismissed.
        HttpRestClient.post("edit_profile.php",
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // A non-cancelable dialog blocks the form until onFinish dismisses it;
                        // onFinish relies on this field having been set here.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Please wait");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        Log.i("Response", "" + response);

                        try {
                            JSONObject json = new JSONObject("" + response);
                            // A missing "status" or "message" key throws JSONException, which is
                            // only printed, so the user then sees no toast.
                            String status = json.getString("status");
                            String message = json.getString("message");
                            // Status "0" is treated as success; any other status shows the
                            // server's message text instead.
                            if (status.equals("0")) {
                                JSONObject jsonObject = json.getJSONObject("user");
                                // Passes the server's returned user object with the shared editor,
                                // before showing the success toast.
                                LoginRegisterActivity.storeUser(editor, jsonObject);
                                Log.i("PROFILEID", "" + jsonObject.getString("id"));
                                Toast.makeText(getActivity(), "Profile updated successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // Any transport or HTTP failure gives the same generic toast; the response
                        // body is only logged.
                        Log.d("CCC", "inChangePrivacy" + response);
                        super.onFailure(e, response);
                        Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view on every resume, so returning to this fragment counts again.
        MyApplication.getInstance().trackScreenView("Edit profile screen");
    }
}
