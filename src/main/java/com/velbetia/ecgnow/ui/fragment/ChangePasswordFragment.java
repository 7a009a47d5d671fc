/*
 * Collects the old password and a new password typed twice, checks them locally, and posts them
 * with the stored profile id to the reset_pass.php endpoint. A progress dialog is created when the
 * request starts and dismissed when it finishes. The server's message is toasted, and the fields
 * are cleared only when the response status is "0". Each resume reports a screen view to the
 * application-wide tracker.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.ConnectionDetector;
import com.velbetia.ecgnow.Utile.HttpRestClient;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.ui.activity.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    private EditText edOldPassword,edNewPassword,edRePassword;
    private Button btn_update;
    private ProgressDialog progressDialog;
    private ConnectionDetector cd;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The profile id sent with the request is read from these preferences. The editor is
        // obtained but not written to anywhere in this class.
        sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();


        final View v = inflater.inflate(R.layout.fragment_changepassword, container, false);

        MainActivity.mainActivity.setFragmentTitle("Change Password");
        MainActivity.mainActivity.setVisibility(false, "");
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Util.hideSoftKeyboard(getActivity());

        edOldPassword = (EditText) v.findViewById(R.id.edOldPassword);
        edNewPassword = (EditText) v.findViewById(R.id.edNewPassword);
        edRePassword = (EditText) v.findViewById(R.id.edRePassword);

        btn_update = (Button) v.findViewById(R.id.btn_update);

        cd = new ConnectionDetector(getActivity());

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in a fixed order: all fields non-empty, then old and new at least 4
                // characters, then new equal to repeat, then connectivity. For example, old "abc"
                // stops at the length toast. New "abcd" with repeat "abce" stops at the mismatch
                // toast. The repeat field's length is not checked separately because it must equal
                // the new password.
                if((edOldPassword.length()==0)||(edNewPassword.length()==0)||(edRePassword.length()==0)){
                    Toast.makeText(getActivity(), "All fields are required", Toast.LENGTH_SHORT).show();
                }else if((edOldPassword.length()<4)||(edNewPassword.length()<4)){
                    Toast.makeText(getActivity(), "Password must be min of 4 character", Toast.LENGTH_SHORT).show();
                }else{
                    if(!edNewPassword.getText().toString().equals(edRePassword.getText().toString())){
                        Toast.makeText(getActivity(), "Password mismatch", Toast.LENGTH_SHORT).show();
                    }else{
                        // The request is sent only when a connection is detected. Otherwise only a
                        // toast is shown.
                        if (cd.isConnectingToInternet()) {
                            updatePassword();

                        } else {
                            Toast.makeText(getActivity(), "No Internet Connection. Please Try Again", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        return v;
    }

    private void updatePassword() {

        RequestParams params = new RequestParams();
        // Sends an empty id if no profile id has been stored under PROFILEID.
        params.put("id", "" + sharedPreferences.getString(CommonKeys.PROFILEID, ""));
        params.put("oldPass", ""+edOldPassword.getText().toString());
        params.put("newPass",""+edNewPassword.getText().toString());
        HttpRestClient.post("reset_pass.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // The dialog is not cancelable, so the user cannot dismiss it. It closes in
                // onFinish, which the handler runs after both success and failure.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }


            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Log.i("Response",""+response);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(""+response);
                    // getString throws JSONException if either key is missing or the body is not
                    // JSON. That case is only printed, so the user sees no toast.
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");

                    // Status "0" is treated as success and clears all three fields. Any other
                    // status shows the server message and keeps what was typed.
                    if(status.equals("0")){
                        Toast.makeText(getActivity(), ""+message, Toast.LENGTH_SHORT).show();
                        edOldPassword.setText("");
                        edNewPassword.setText("");
                        edRePassword.setText("");

                    }else{
                        Toast.makeText(getActivity(), ""+message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d("CCC", "inChangePrivacy" + content);
                super.onFailure(error, content);

                // The same generic toast is shown for every failure, whatever the response
                // content.
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // progressDialog was assigned in onStart of this same request, so it is non-null
                // here.
                progressDialog.dismiss();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Change Password Screen");
    }
}
