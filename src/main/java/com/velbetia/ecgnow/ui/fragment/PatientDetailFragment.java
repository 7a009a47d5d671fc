/*
 * Collects a patient's vitals in a form and uploads them, together with the image file at
 * CommonKeys.IMAGE_PATH, as a multipart POST to submit.php. Turning the group switch on fetches
 * the user's groups from getAllgroup.php into grouplist, which GroupAdapter draws and list taps
 * mark as selected or not. getSubmit joins the selected ids into groupIds and sends them with the
 * vitals. When the reply's status is "0", the form panel is swapped for the code panel, which
 * shows the reply's data value. Both requests share progressDialog, which is shown in onStart and
 * dismissed in onFinish.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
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
import com.velbetia.ecgnow.model.GroupPatientModel;
import com.velbetia.ecgnow.ui.activity.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetailFragment extends Fragment {

    /**
     * The six inputs that validateData requires to be non-empty; the two blood pressure fields are
     * sent joined as one "bp" value.
     */
    private EditText edt_patient_name, edt_patient_age, edt_patient_hr,
            edt_patient_pain_score, edt_patient_bp, edt_patient_total_bp;
    /**
     * Sent as "yes" or "no" in the regular and central request fields.
     */
    private Switch swt_regular, swt_central;
    /**
     * Shared by both requests: each onStart replaces it with a new dialog and each onFinish
     * dismisses whichever dialog the field holds at that time.
     */
    ProgressDialog progressDialog;
    private Button submit, btnOk;
    private TextView txtCode;

    private Switch swt_enable_group;
    ListView lstGroup;
    /**
     * Starts empty and is replaced as a whole by each group load; the adapter, the item click
     * listener and getSubmit all read this field by position, so they always use the most recent
     * list.
     */
    private ArrayList<GroupPatientModel> grouplist;

    /**
     * Two panels that are shown one at a time: the form, and the code shown after a successful
     * submit.
     */
    private RelativeLayout ll_personal_details, ll_code_genration;
    private LinearLayout ll_PurchaseGroupMember;
    GroupAdapter adapter;

    AlertDialogManager alertDialogManager;
    ConnectionDetector cd;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    String imagePath = "";
    /**
     * Thirty-six symbols (digits and upper-case letters) that getRandomString picks from.
     */
    private static final String ALLOWED_CHARACTERS_FOR_CODE = "0123456789QWERTYUIOPASDFGHJKLZXCVBNM";
    /**
     * Comma-joined ids of the selected groups; cleared on each switch change and rebuilt in
     * getSubmit just before sending.
     */
    String groupIds = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_details, container, false);

        // Relies on the static MainActivity.mainActivity being set before this view is created.
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.your_ecg));
        MainActivity.mainActivity.setVisibility(false, "");

        // These private preferences supply PROFILEID as the user id for both requests and ISPAID
        // for the paid flag.
        sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF,
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        cd = new ConnectionDetector(getActivity());
        alertDialogManager = new AlertDialogManager();

        edt_patient_name = (EditText) view.findViewById(R.id.edt_patient_name);
        edt_patient_age = (EditText) view.findViewById(R.id.edt_patient_age);
        edt_patient_hr = (EditText) view.findViewById(R.id.edt_patient_hr);
        edt_patient_pain_score = (EditText) view
                .findViewById(R.id.edt_patient_pain_score);
        edt_patient_bp = (EditText) view.findViewById(R.id.edt_patient_bp);
        edt_patient_total_bp = (EditText) view
                .findViewById(R.id.edt_patient_total_bp);

        ll_personal_details = (RelativeLayout) view
                .findViewById(R.id.ll_personal_details);

        ll_code_genration = (RelativeLayout) view
                .findViewById(R.id.ll_code_genration);
        ll_PurchaseGroupMember = (LinearLayout) view
                .findViewById(R.id.ll_PurchaseGroupMember);

        swt_regular = (Switch) view.findViewById(R.id.swt_regular);
        swt_central = (Switch) view.findViewById(R.id.swt_central);
        swt_enable_group = (Switch) view.findViewById(R.id.swt_enable_group);

        txtCode = (TextView) view.findViewById(R.id.txtCode);

        btnOk = (Button) view.findViewById(R.id.btnOk);
        submit = (Button) view.findViewById(R.id.btn_submit);

        // The form is shown first; the code panel stays hidden until a submit reply has status
        // "0".
        ll_personal_details.setVisibility(View.VISIBLE);
        ll_code_genration.setVisibility(View.GONE);

        ll_PurchaseGroupMember.setVisibility(View.VISIBLE);
        lstGroup = (ListView) view.findViewById(R.id.lstGroup);
        grouplist = new ArrayList<>();

        // A tap flips the selected flag of the model at that position; notifyDataSetChanged
        // redraws the rows so the tick follows the flag.
        lstGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                GroupPatientModel model = grouplist.get(position);

                if (model.isSelected()) {

                    model.setSelected(false);
                    adapter.notifyDataSetChanged();
                } else {
                    model.setSelected(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The OK button on the code panel replaces this fragment with a new HomeFragment, tagged
        // with the home string.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideSoftKeyboard(getActivity());
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container,
                                new HomeFragment(),
                                getString(R.string.home)).commit();
            }
        });

        // The steps run in this order: validate the form, check connectivity, then send. The two
        // pressure fields are joined with a slash, so 120 and 80 are sent as "120/80".
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideSoftKeyboard(getActivity());
                if (validateData()) {
                    if (cd.isConnectingToInternet()) {
                        getSubmit(edt_patient_bp.getText().toString() + "/"
                                        + edt_patient_total_bp.getText().toString(),
                                edt_patient_age.getText().toString(),
                                edt_patient_hr.getText().toString(),
                                edt_patient_pain_score.getText().toString(),
                                sharedPreferences.getString(CommonKeys.PROFILEID, ""), "NULL", "NULL", "Uploadedfile");
                        // The upload runs asynchronously, so this line runs before any reply
                        // arrives.
                        MainActivity.mainActivity.hideIme();
                    } else {
                        alertDialogManager.showAlertDialog(getActivity(), "OK",
                                "Internet Connection Required.", "No Internet Connection. Please Try Again,", false);
                    }
                }
            }
        });

        // The listener is attached after this call, so resetting the switch here does not start a
        // group fetch.
        swt_enable_group.setChecked(false);
        swt_enable_group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                Util.hideSoftKeyboard(getActivity());

                groupIds = "";
                if (isChecked) {
                    if (cd.isConnectingToInternet()) {
                        Log.i("CCC", "isChecked");
                        getAllGroups(sharedPreferences.getString(
                                CommonKeys.PROFILEID, ""));
                    } else {
                        alertDialogManager.showAlertDialog(getActivity(), "OK",
                                "Internet Connection Required.", "No Internet Connection. Please Try Again,", false);
                    }
                } else {
                    // Detaching the adapter hides the list, but grouplist and its selected flags
                    // remain; getSubmit ignores them while the switch is off.
                    lstGroup.setAdapter(null);
                    // the adapter only exists once the groups have been loaded
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        Util.hideSoftKeyboard(getActivity());

        return view;
    }

    /**
     * Returns true only when all six fields hold at least one character; otherwise it shows an
     * error dialog and returns false. A field holding only spaces still counts as filled.
     */
    private boolean validateData() {
        boolean proceed = false;

        if (edt_patient_name.length() == 0
                || edt_patient_age.length() == 0
                || edt_patient_hr.length() == 0
                || edt_patient_pain_score.length() == 0
                || edt_patient_bp.length() == 0
                || edt_patient_total_bp.length() == 0) {
            AlertDialogManager.showAlertDialog(getActivity(), "OK", "Error", "All fields are compulsory", null);
            proceed = false;
        } else {
            proceed = true;
        }
        return proceed;
    }

    /**
     * Builds a string of the given length by drawing each character uniformly from the 36 symbols
     * with SecureRandom. A length of 5 gives 36^5 = 60,466,176 possible strings, and a length of 0
     * gives "".
     */
    private static String getRandomString(int sizeOfRandomString) {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS_FOR_CODE.charAt(random.nextInt(ALLOWED_CHARACTERS_FOR_CODE.length())));
        return sb.toString();
    }

    private void getSubmit(String bp, String age, String hr,
                           String pain_score, String userid, String groupId, String code, String imagepath1) {

        // Joins the selected group ids in list order with no leading comma. For example, ids 4 and
        // 9 give "4,9"; no selection, no loaded groups or the group switch off gives "".
        groupIds = "";
        for (int i = 0; i < grouplist.size(); i++) {
            GroupPatientModel model = grouplist.get(i);
            if (swt_enable_group.isChecked() && model.isSelected()) {
                if (groupIds.equals("")) {
                    groupIds += model.getGroup_id();
                } else {
                    groupIds += "," + model.getGroup_id();
                }
            }
        }
        Log.i("GROUPIDS", "" + groupIds);

        // If no file exists at this path, only a toast is shown and no request is sent.
        File file = new File(CommonKeys.IMAGE_PATH);

        if (!file.exists()) {
            Toast.makeText(getActivity(), "Unable to get Image", Toast.LENGTH_SHORT).show();
        } else {
            // A new five-character code is generated for every submit and sent as the code field.
            String code_generate = getRandomString(5);
            String imagePath = "" + new Random().nextInt(100000);
            RequestParams params = new RequestParams();
            params.put("bp", "" + bp);
            // The incident_Id field carries the text of the name field.
            params.put("incident_Id",
                    "" + edt_patient_name.getText().toString());
            params.put("age", "" + age);
            params.put("hr", "" + hr);
            params.put("pain_score", "" + pain_score);
            if (swt_regular.isChecked()) {
                params.put("regular", "yes");
            } else {
                params.put("regular", "no");
            }
            if (swt_central.isChecked()) {
                params.put("central", "yes");
            } else {
                params.put("central", "no");
            }

            params.put("code", "" + code_generate);
            params.put("userid", "" + userid);
            params.put("groupId", "" + groupIds);

            // The preference defaults to false, so a user with no stored value is sent as paid
            // "0".
            if(sharedPreferences.getBoolean(CommonKeys.ISPAID,false))
            {
                params.put("paid", "1");
            }
            else
            {
                params.put("paid", "0");
            }

            // If the file cannot be opened, the exception is only printed and the request is still
            // posted without the file.
            try {
                params.put("uploadedfile", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // AsyncHttpResponseHandler calls onStart first, then either onSuccess or onFailure,
            // and onFinish last.
            HttpRestClient.post("submit.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The dialog cannot be cancelled, so the form stays covered until onFinish
                    // dismisses it.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    super.onStart();
                }

                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    Log.i("RESPONSE", "" + response);
                    try {
                        // The reply must be a JSON object with status, message and data strings;
                        // if any is missing, a JSONException is thrown, the exception is only
                        // printed, and the form stays visible.
                        JSONObject jsonObject = new JSONObject("" + response);
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("message");
                        String code_data = jsonObject.getString("data");
                        // Status "0" also needs a user array; if that array is missing, the
                        // exception is thrown before the panels are switched.
                        if (status.equals("0")) {
                            JSONArray array = jsonObject.getJSONArray("user");

                            // The code shown comes from the reply's data field, not from
                            // code_generate.
                            txtCode.setText("" + code_data);
                            Toast.makeText(getActivity(), "Detail successfully added", Toast.LENGTH_SHORT).show();
                            ll_personal_details.setVisibility(View.GONE);
                            ll_code_genration.setVisibility(View.VISIBLE);
                            // Runs only after a successful reply, once the panels have been
                            // switched.
                            HomeFragment.homeFragment.deleteImage();
                        } else {
                            Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The dialog is closed in onFinish.
                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish follows both success and failure, so the dialog is closed on either
                    // path.
                    progressDialog.dismiss();
                }
            });
        }
    }
    // =================get all groups=======

    private void getAllGroups(String userid) {

        // Fetches the groups for the given user id and rebuilds the list and the adapter from the
        // reply.
        RequestParams params = new RequestParams();
        params.put("userid", "" + userid);
        HttpRestClient.post("getAllgroup.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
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
                            JSONObject jsonobj = new JSONObject("" + response);
                            String status = jsonobj.getString("status");
                            JSONArray jsonArray = jsonobj.getJSONArray("data");
                            // A fresh list is built on each load, so every time the switch is
                            // turned on, all earlier selections are dropped.
                            grouplist = new ArrayList<>();

                            for (int j = 0; j < jsonArray.length(); j++) {

                                JSONObject jsonObject = jsonArray
                                        .getJSONObject(j);
                                // Each entry needs all five keys; a missing key throws an
                                // exception that ends the loop before a new adapter is set.
                                String group_id = jsonObject.getString("group_id");
                                String group_userid = jsonObject.getString("user_Id");
                                String member_Id = jsonObject.getString("member_Id");
                                String group_name = jsonObject.getString("group_name");
                                String group_image = jsonObject.getString("group_image");


                                // The last argument marks every loaded group as unselected.
                                GroupPatientModel model = new GroupPatientModel(group_id, group_userid, member_Id, group_name, group_image, false);

                                grouplist.add(model);
                            }
                            // A new adapter is created for each load; it reads the outer grouplist
                            // field rather than holding a copy of the list.
                            adapter = new GroupAdapter(getActivity());
                            lstGroup.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        Log.d("CCC", "inChangePrivacy" + response);
                        super.onFailure(e, response);
                        Toast.makeText(getActivity(),
                                "Something went wrong", Toast.LENGTH_SHORT)
                                .show();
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
        // Reports this screen view each time the fragment resumes.
        MyApplication.getInstance().trackScreenView("Patient detail screen");
    }

    // ============= adapter for group================//
    private class GroupAdapter extends BaseAdapter {

        /**
         * Looked up once from the context passed to the constructor and reused for every row.
         */
        private LayoutInflater inflator = null;

        public GroupAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return grouplist.size();
        }

        @Override
        public Object getItem(int position) {
            return grouplist.get(position);
        }

        @Override
        public long getItemId(int id) {
            // The row id is the position itself.
            return id;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            GroupPatientModel model = grouplist.get(position);

            // Reuses a recycled row when one is given and inflates a new one only when needed.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.member_item, null);
            }

            TextView txtMember = (TextView) convertView
                    .findViewById(R.id.txtmember);

            ImageView img_tick = (ImageView) convertView
                    .findViewById(R.id.img_tick);

            txtMember.setText(model.getGroup_name());

            // Both branches set the tick's visibility, because a recycled row may still show the
            // previous model's state.
            if (model.isSelected()) {
                img_tick.setVisibility(View.VISIBLE);

            } else {
                img_tick.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
