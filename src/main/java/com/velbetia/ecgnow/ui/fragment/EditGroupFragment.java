/*
 * Edits one group's member list and either saves it to the server or deletes the whole group.
 * Current members sit in four parallel lists (ids, names, emails, phones) that must stay the same
 * length and order. Adding members opens a search panel that works on a copy held in the static
 * dummy lists. Tapping search results toggles entries in that copy, and Add writes the copy back
 * to the member lists. Update joins the member ids with commas and posts them. After a successful
 * save or delete, the screen returns to GroupFragment.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.velbetia.ecgnow.ui.activity.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two panels share one view. rltDetail lists the current members with delete buttons. rltMember
 * holds the search box, the search results and the Add button. Only one panel is visible at a
 * time.
 */
public class EditGroupFragment extends Fragment {
    ConnectionDetector cd;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    ProgressDialog progressDialog;
    AlertDialogManager alertDialogManager;
    private ListView listView, lstMember;
    private MemberInfoAdapter adapter;
    private MemberAdapter adapterMember;
    private Button btnUpdate, btnAdd, btnAddMem;
    private ImageView imgSearch;
    private EditText edSearch;
    private RelativeLayout rltDetail, rltMember;
    /**
     * otherId is rebuilt from memIds on each Update press and holds the comma-joined ids sent to
     * the server.
     */
    private String groupId, otherId = "";
    /**
     * memIds, memName, memEmail and memPhone are the group's members, indexed together. The lists
     * ending in Sel hold the latest search results, indexed together and aligned with the rows of
     * lstMember.
     */
    private ArrayList<String> memIds, memName, memIDSel, memNameSel, memEmailSel, memPhoneSel, memEmail, memPhone;
    public static EditGroupFragment editGroupFragment;
    /**
     * These lists are the working selection while the search panel is open. Being static, they are
     * shared by every instance of this fragment, and each onCreateView replaces them.
     */
    private static ArrayList<String> dummyIds, dummyName, dummyEmail, dummyPhone;

    /**
     * The fields take the caller's list objects themselves. Adding, removing or clearing members
     * here also changes the lists the caller passed in.
     */
    public static Fragment frag(String groupId, ArrayList<String> memIds, ArrayList<String> memName,
                                ArrayList<String> memEmail, ArrayList<String> memPhone) {

        EditGroupFragment editGroupFragment = new EditGroupFragment();

        editGroupFragment.groupId = groupId;
        editGroupFragment.memIds = memIds;
        editGroupFragment.memName = memName;
        editGroupFragment.memEmail = memEmail;
        editGroupFragment.memPhone = memPhone;
        // Kept as arguments too, from which a fragment the system recreates takes them back.
        Bundle args = new Bundle();
        args.putString("groupId", groupId);
        args.putStringArrayList("memIds", memIds);
        args.putStringArrayList("memName", memName);
        args.putStringArrayList("memEmail", memEmail);
        args.putStringArrayList("memPhone", memPhone);
        editGroupFragment.setArguments(args);

        return editGroupFragment;
    }

    public EditGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_edit_group, container, false);

        // Sets the static reference through the instance, so it points at the instance whose view
        // was created most recently.
        this.editGroupFragment = this;
        // memIds is null only when the fragment was built through the empty constructor instead of
        // frag. In that case the values come back from the arguments Bundle.
        if (memIds == null) {
            groupId = getArguments().getString("groupId");
            memIds = getArguments().getStringArrayList("memIds");
            memName = getArguments().getStringArrayList("memName");
            memEmail = getArguments().getStringArrayList("memEmail");
            memPhone = getArguments().getStringArrayList("memPhone");
        }

        MainActivity.mainActivity.setVisibility(true, getString(R.string.edit_group));

        sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        cd = new ConnectionDetector(getActivity());
        alertDialogManager = new AlertDialogManager();

        rltDetail = (RelativeLayout) view.findViewById(R.id.rltDetail);
        rltMember = (RelativeLayout) view.findViewById(R.id.rltMember);

        imgSearch = (ImageView) view.findViewById(R.id.imgSearch);
        edSearch = (EditText) view.findViewById(R.id.edSearch);

        btnAddMem = (Button) view.findViewById(R.id.btnAddMem);
        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        btnAdd = (Button) view.findViewById(R.id.btnAdd);

        listView = (ListView) view.findViewById(R.id.listMember);
        lstMember = (ListView) view.findViewById(R.id.lstMember);

        adapter = new MemberInfoAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The search adapter is created here but is attached to lstMember only after a search
        // returns results.
        adapterMember = new MemberAdapter(getActivity());

        // The screen always opens on the member list, with the search panel hidden.
        rltDetail.setVisibility(View.VISIBLE);
        rltMember.setVisibility(View.GONE);

        // These start empty so MemberAdapter reports zero rows before any search has run.
        memIDSel = new ArrayList<>();
        memNameSel = new ArrayList<>();
        memEmailSel = new ArrayList<>();
        memPhoneSel = new ArrayList<>();


        dummyIds = new ArrayList<>();
        dummyName = new ArrayList<>();
        dummyEmail = new ArrayList<>();
        dummyPhone = new ArrayList<>();

        btnAddMem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing first and then copying gives a fresh working copy each time the panel
                // opens. Toggles in the panel therefore leave the real member lists untouched
                // until Add is pressed.
                dummyIds.clear();
                dummyName.clear();
                dummyEmail.clear();
                dummyPhone.clear();

                dummyIds.addAll(memIds);
                dummyName.addAll(memName);
                dummyEmail.addAll(memEmail);
                dummyPhone.addAll(memPhone);

                // Clearing the keyword and detaching the adapter opens the panel with no earlier
                // results showing.
                edSearch.setText("");
                lstMember.setAdapter(null);
                adapterMember.notifyDataSetChanged();

                rltDetail.setVisibility(View.GONE);
                rltMember.setVisibility(View.VISIBLE);
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resetting otherId is needed because the field keeps its value between presses.
                // For ids ["7","12","30"], the loop gives "7", then "7,12", then "7,12,30". An
                // empty member list sends "".
                otherId = "";

                for (int i = 0; i < memIds.size(); i++) {
                    if (i == 0) {
                        otherId = otherId + memIds.get(i);
                    } else {
                        otherId = otherId + "," + memIds.get(i);
                    }
                }

                editGroup(groupId, otherId);
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Util.hideSoftKeyboard(getActivity());
                // length() counts untrimmed characters, so a keyword of only spaces passes this
                // check. getGroupMembers trims it before sending.
                if (edSearch.length() == 0) {
                    Toast.makeText(getActivity(), "No search keyword", Toast.LENGTH_SHORT).show();
                } else {
                    getGroupMembers();
                }
            }
        });

        lstMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the Sel lists, which match the adapter rows. A result already
                // in the working copy is removed from it, and any other result is appended.
                if (dummyIds.contains(memIDSel.get(position))) {
                    String remove = memIDSel.get(position);
                    // Remove by index so the parallel lists stay aligned even with duplicate values
                    int index = dummyIds.indexOf(remove);

                    // remove(Object) drops the first equal id, which is the same position indexOf
                    // found. That keeps the other three lists in step with it.
                    boolean isRemoved = dummyIds.remove(memIDSel.get(position));
                    dummyName.remove(index);
                    dummyEmail.remove(index);
                    dummyPhone.remove(index);
                    Log.i("isRemoved", remove + " " + isRemoved);
                } else {
                    // All four lists get the new entry at their end, so the indexes stay matched.
                    dummyIds.add(memIDSel.get(position));
                    dummyName.add(memNameSel.get(position));
                    dummyEmail.add(memEmailSel.get(position));
                    dummyPhone.add(memPhoneSel.get(position));
                }

                // Redraws the rows so each tick mark shows the updated selection.
                adapterMember.notifyDataSetChanged();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Util.hideSoftKeyboard(getActivity());

                // The lists are emptied and refilled in place rather than reassigned.
                // MemberInfoAdapter reads these fields, and the caller's lists share the same
                // objects. The ids reach the server only when Update is pressed.
                memIds.clear();
                memName.clear();
                memEmail.clear();
                memPhone.clear();

                memIds.addAll(dummyIds);
                memName.addAll(dummyName);
                memEmail.addAll(dummyEmail);
                memPhone.addAll(dummyPhone);

                adapter.notifyDataSetChanged();

                rltDetail.setVisibility(View.VISIBLE);
                rltMember.setVisibility(View.GONE);
            }
        });


        Util.hideSoftKeyboard(getActivity());

        return view;
    }

    /**
     * Builds one row per entry in memIds, filling name, email and phone from the same index. The
     * other three lists must therefore be at least as long as memIds.
     */
    private class MemberInfoAdapter extends BaseAdapter {
        private LayoutInflater inflator;

        public MemberInfoAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return memIds.size();
        }

        @Override
        public Object getItem(int i) {
            return memIds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            // Recycled row views are reused. Only a missing one is inflated.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.group_edit_item, null);
            }
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            TextView txtEmail = (TextView) convertView.findViewById(R.id.txtEmail);
            TextView txtPhone = (TextView) convertView.findViewById(R.id.txtPhone);
            ImageView imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);

            txtName.setText(memName.get(i));
            txtEmail.setText(memEmail.get(i));
            txtPhone.setText(memPhone.get(i));

            // The listener is set again on every bind, so a recycled row deletes the member at its
            // current position, not the one it first showed.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAlert(i);
                }
            });
            return convertView;
        }
    }

    /**
     * Asks for confirmation, then removes the entry at position from all four lists. The change is
     * local until Update posts the new id list.
     */
    private void deleteAlert(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you want to delete this member?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("PPP", "" + position);
                // These calls take an int, so they remove by index rather than by value.
                memIds.remove(position);
                memName.remove(position);
                memEmail.remove(position);
                memPhone.remove(position);
                adapter.notifyDataSetChanged();
                Log.i("SIZE", "" + memIds.size());
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * On confirmation, asks the server to delete the group itself rather than a member.
     */
    public void deleteGroupAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you want to delete this group?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                deleteGroup(groupId);

            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Posts the group id and the comma-joined member ids to edit_group.php. Any successful HTTP
     * response leads back to GroupFragment, and the body is only logged.
     */
    private void editGroup(String groupId, String otherId) {

        final RequestParams requestParams = new RequestParams();
        requestParams.put("groupid", "" + groupId);
        requestParams.put("otherid", "" + otherId);

        HttpRestClient.post("edit_group.php", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

                // All three requests store their dialog in the same progressDialog field. onFinish
                // dismisses whatever dialog the field holds at that moment.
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

                // Replaces this screen in fragment_container with a new GroupFragment tagged with
                // the group string.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        new GroupFragment(), getString(R.string.group)).commit();
            }

            @Override
            public void onFailure(Throwable e, String content) {

                Log.d("CCC", "inChangePrivacy" + content);
                super.onFailure(e, content);
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {

                super.onFinish();
                // Runs after either onSuccess or onFailure, so the dialog is closed in both cases.
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Posts only the group id to delete_group.php. Unlike editGroup, it reads status and message
     * from the JSON reply.
     */
    private void deleteGroup(String groupId) {

        final RequestParams requestParams = new RequestParams();
        requestParams.put("groupid", "" + groupId);

        HttpRestClient.post("delete_group.php", requestParams, new AsyncHttpResponseHandler() {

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

                JSONObject jsonObject;
                try {
                    // A status of "0" is treated as success and returns to the group list. Any
                    // other status shows the server's message. A body that is not JSON, or lacks
                    // either key, throws JSONException and shows the generic toast.
                    jsonObject = new JSONObject("" + response);
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");

                    if (status.equals("0")) {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                                new GroupFragment(), getString(R.string.group)).commit();
                    } else {
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {

                Log.d("CCC", "inChangePrivacy" + content);
                super.onFailure(e, content);
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {

                super.onFinish();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Searches users by the trimmed keyword. The request sends the stored profile id, which
     * defaults to an empty string when none is saved.
     */
    private void getGroupMembers() {

        final RequestParams requestParams = new RequestParams();
        requestParams.put("id", "" + sharedPreferences.getString(CommonKeys.PROFILEID, ""));
        requestParams.put("name", "" + edSearch.getText().toString().trim());

        HttpRestClient.post("searchUser.php", requestParams, new AsyncHttpResponseHandler() {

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

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject("" + response);

                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");

                    if (status.equals("0")) {

                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        // Each successful search replaces the result lists with new ones, so
                        // earlier results are dropped rather than merged.
                        memIDSel = new ArrayList<>();
                        memNameSel = new ArrayList<>();
                        memEmailSel = new ArrayList<>();
                        memPhoneSel = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonMem = jsonArray.getJSONObject(i);

                            String memId = jsonMem.getString("id");
                            // These local names shadow the member-list fields of the same names.
                            // Inside the loop they are plain strings, and the group's lists are
                            // not touched.
                            String memName = jsonMem.getString("name");
                            String memEmail = jsonMem.getString("email");
                            // getString throws JSONException when a key is missing. That skips
                            // attaching the new adapter and shows the generic toast.
                            String memPhone = jsonMem.getString("phone");

                            memIDSel.add("" + memId);
                            memNameSel.add("" + memName);
                            memEmailSel.add("" + memEmail);
                            memPhoneSel.add("" + memPhone);
                        }

                        // A new adapter is attached only after the lists are filled, because the
                        // adapter reads the fields at the moment each row is drawn.
                        adapterMember = new MemberAdapter(getActivity());
                        lstMember.setAdapter(adapterMember);

                    } else {
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {

                super.onFailure(e, content);
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {

                super.onFinish();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Shows one row per search result. The tick mark shows whether that result's id is in the
     * working copy.
     */
    private class MemberAdapter extends BaseAdapter {
        private LayoutInflater inflator;

        public MemberAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return memIDSel.size();
        }

        @Override
        public Object getItem(int i) {
            return memIDSel.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.member_item, null);
            }
            TextView txtMember = (TextView) convertView.findViewById(R.id.txtmember);
            ImageView img_tick = (ImageView) convertView.findViewById(R.id.img_tick);

            txtMember.setText(memNameSel.get(i));

            // The check matches by id, so the tick reflects the selection even after a new search
            // returns the same user.
            if (dummyIds.contains(memIDSel.get(i))) {
                img_tick.setVisibility(View.VISIBLE);
            } else {
                img_tick.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Acts as a back step. With the search panel open, it discards the working copy and shows the
     * member list again, leaving the member lists unchanged. Otherwise it leaves this screen for
     * GroupFragment.
     */
    public void setLayoutVisibility() {
        if (rltMember.getVisibility() == View.VISIBLE) {
            dummyIds.clear();
            dummyName.clear();
            dummyEmail.clear();
            dummyPhone.clear();

            rltMember.setVisibility(View.GONE);
            rltDetail.setVisibility(View.VISIBLE);
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    new GroupFragment(), getString(R.string.group)).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the app's analytics tracker on every resume, including returns
        // from other screens.
        MyApplication.getInstance().trackScreenView("Edit group screen");
    }
}
