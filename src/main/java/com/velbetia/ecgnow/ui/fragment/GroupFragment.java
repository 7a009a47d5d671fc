/*
 * Loads the signed-in profile's groups from the server into a list and, when a group is tapped,
 * swaps to a second panel listing that group's images. onCreateView wires the views and starts
 * getAllGroups with the stored profile id. getAllGroups fills groupList and groupMemberList at
 * matching positions, and GroupAdapter draws groupList. A row's info control calls getGroupInfo,
 * which opens EditGroupFragment with that group's member fields. getAllImages fills imageList for
 * MemberAdapter, and setLayoutVisibility steps back from the image panel to the group panel, or
 * from the group panel to HomeFragment.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.AlertDialogManager;
import com.velbetia.ecgnow.Utile.ConnectionDetector;
import com.velbetia.ecgnow.Utile.HttpRestClient;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.model.GroupMemberModel;
import com.velbetia.ecgnow.model.GroupModel;
import com.velbetia.ecgnow.model.ImageModel;
import com.velbetia.ecgnow.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment extends Fragment {

    private ListView listView, lstGroupMember;
    private GroupAdapter adapter;
    private MemberAdapter memAdapter;
    /**
     * Group rows in server order; getAllGroups replaces this list on each successful response.
     */
    ArrayList<GroupModel> groupList;
    /**
     * One single-key map per group, keyed by group name and holding that group's members, stored
     * at the same index as the matching entry in groupList.
     */
    ArrayList<HashMap<String, ArrayList<GroupMemberModel>>> groupMemberList;
    /**
     * Images of the last tapped group; only a non-empty response replaces it, and MemberAdapter
     * reads it on every call.
     */
    ArrayList<ImageModel> imageList;
    RelativeLayout rltGroup, rltGroupMember;
    /**
     * Static handle to the most recently created view's fragment, reassigned in onCreateView.
     */
    public static GroupFragment groupFragment;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    ConnectionDetector cd;
    AlertDialogManager alertDialogManager;
    Bitmap myBitmap;
    /**
     * Shared by both requests; each onStart creates a new dialog here, and the matching onFinish
     * dismisses whichever one the field holds at that moment.
     */
    ProgressDialog progressDialog;

    public GroupFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);
        // Publish this instance before anything else so callers reaching it through the static
        // field get the fragment whose views are now being set up.
        groupFragment = this;
        //Set title tool bar..
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.group));
        MainActivity.mainActivity.setVisibility(true, getString(R.string.group));

        sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        cd = new ConnectionDetector(getActivity());
        alertDialogManager = new AlertDialogManager();
        listView = (ListView) rootView.findViewById(R.id.listview);
        lstGroupMember = (ListView) rootView.findViewById(R.id.lstGroupMember);
        rltGroup = (RelativeLayout) rootView.findViewById(R.id.rltGroup);
        rltGroupMember = (RelativeLayout) rootView.findViewById(R.id.rltGroupMember);

        // The screen opens on the group panel; the image panel stays hidden until a group is
        // tapped.
        rltGroup.setVisibility(View.VISIBLE);
        rltGroupMember.setVisibility(View.GONE);

        if (cd.isConnectingToInternet()) {
            // A missing profile id falls back to an empty string, and the request is still sent
            // with it.
            getAllGroups(sharedPreferences.getString(CommonKeys.PROFILEID, ""));
        } else {
            Toast.makeText(getActivity(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes groupList directly, which works because GroupAdapter
                // is built over that same list.
                GroupModel model = groupList.get(position);
                if (cd.isConnectingToInternet()) {
                    getAllImages(model.getGroup_id());
                    // The panels switch as soon as the request starts, not when images arrive. The
                    // image panel starts empty, so it shows nothing if no images come back.
                    lstGroupMember.setAdapter(null);
                    rltGroup.setVisibility(View.GONE);
                    rltGroupMember.setVisibility(View.VISIBLE);
                    MainActivity.mainActivity.setVisibility(true, "Group Image");
                } else {
                    Toast.makeText(getActivity(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Util.hideSoftKeyboard(getActivity());

        return rootView;
    }

    private void getAllImages(String groupId) {

        final String TAG = "CCC";
        RequestParams params = new RequestParams();
        // Prefixing with "" sends the text "null" rather than failing if groupId is null.
        params.put("groupid", "" + groupId);

        HttpRestClient.post("getAllimages.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started

                progressDialog = new ProgressDialog(getActivity());
                // Not cancellable, so the user cannot dismiss it; only onFinish closes it.
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Log.i("Response", "" + response);
                // The user has left this screen.
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response + "");
                    String responseStatus = obj.getString("status");
                    // Only a status of "0" counts as success here; any other value, including a
                    // missing data array, is reported as no images.
                    if (responseStatus.equals("0")) {
                        JSONArray jsonArray = obj.getJSONArray("data");
                        // On an empty result imageList is left as it was.
                        if (jsonArray.length() == 0) {
                            Toast.makeText(getActivity(), "No images found", Toast.LENGTH_SHORT).show();
                        } else {
                            // A fresh list is built and a new MemberAdapter is attached below, so
                            // rows from a previously opened group are not mixed in.
                            imageList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String image = jsonObject.getString("image");
                                String created_date = jsonObject.getString("created_date");
                                String name = jsonObject.getString("name");
                                String thumb = jsonObject.getString("thumb");

                                ImageModel model = new ImageModel(image, created_date, name, thumb);
                                imageList.add(model);
                            }
                            memAdapter = new MemberAdapter(getActivity());
                            lstGroupMember.setAdapter(memAdapter);
                            adapter.notifyDataSetChanged();

                        }
                    } else {
                        Toast.makeText(getActivity(), "No images found", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing key or malformed body ends up here, after any images parsed so far
                    // have been added to the new list but before an adapter is attached.
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG, "inChangePrivacy" + content);
                super.onFailure(error, content);
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Closes the dialog that onStart opened for this request, whether it succeeded or
                // failed.
                progressDialog.dismiss();
            }
        });
    }

    private void getAllGroups(String profileId) {

        final String TAG = "CCC";
        RequestParams params = new RequestParams();
        params.put("userid", "" + profileId);

        HttpRestClient.post("getAllgroup.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started, unless this screen is already gone (a
                // recreated activity replaces the restored one at once)
                if (getActivity() == null) return;
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Getting group");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Log.i("Response", "" + response);
                if (getActivity() == null) return;
                try {
                    JSONObject obj = new JSONObject(response + "");
                    String responseStatus = obj.getString("status");
                    // The status value is read but not branched on; a missing status or data key
                    // throws and falls through to the error toast.
                    JSONArray jsonArray = obj.getJSONArray("data");

                    // Both lists are rebuilt together so that index i in each refers to the same
                    // group, which getGroupInfo relies on.
                    groupList = new ArrayList<>();
                    groupMemberList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String group_id = jsonObject.getString("group_id");
                        String user_Id = jsonObject.getString("user_Id");
                        String member_Id = jsonObject.getString("member_Id");
                        String group_name = jsonObject.getString("group_name");
                        String group_image = jsonObject.getString("group_image");

                        GroupModel model = new GroupModel(group_id, user_Id, member_Id, group_name, group_image);
                        groupList.add(model);
                        // For example, a group named Family with two members becomes the map
                        // {Family: [member1, member2]} at the same index as its GroupModel.
                        HashMap<String, ArrayList<GroupMemberModel>> groupListMap = new HashMap<>();
                        ArrayList<GroupMemberModel> groupMemberList1 = new ArrayList<>();

                        // Every group must carry a member_details array; one missing entry aborts
                        // the whole parse, leaving groupList only partly filled.
                        JSONArray memberArray = jsonObject.getJSONArray("member_details");

                        for (int j = 0; j < memberArray.length(); j++) {
                            JSONObject objMember = memberArray.getJSONObject(j);
                            String id = objMember.getString("id");
                            String name = objMember.getString("name");
                            String email = objMember.getString("email");
                            String phone = objMember.getString("phone");
                            String role = objMember.getString("role");
                            String created_date = objMember.getString("created_date");
                            String device_token = objMember.getString("device_token");
                            String privacy = objMember.getString("privacy");
                            String territory = objMember.getString("territory");
                            String purchase = objMember.getString("purchase");

                            // The constructor takes created_date last, after purchase, not in the
                            // order the fields are read above.
                            GroupMemberModel memberModel = new GroupMemberModel(id, name, email, phone, role, device_token, privacy, territory, purchase, created_date);
                            groupMemberList1.add(memberModel);

                        }
                        groupListMap.put(group_name, groupMemberList1);
                        groupMemberList.add(groupListMap);
                    }

                    // A new adapter over the just-built groupList replaces any earlier one.
                    adapter = new GroupAdapter(getActivity());
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d(TAG, "inChangePrivacy" + content);
                super.onFailure(error, content);
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The guard covers the case where onStart returned early and no dialog was
                // created.
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    /**
     * Reads groupList directly on each call rather than holding its own copy, so it must not be
     * attached before getAllGroups has set that list.
     */
    private class GroupAdapter extends BaseAdapter {

        private LayoutInflater inflator;

        public GroupAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GroupModel model = groupList.get(position);
            // Recycled rows are reused and only inflated when the list has none to offer.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.group_item, null);
            }
            final ImageView imgView = (ImageView) convertView.findViewById(R.id.imgView);
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            TextView txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);

            Log.i("Group Image", "..." + model.getGroup_image());
            try {
                // Picasso fetches the group image, scales it to 100 by 100 pixels and shows the
                // placeholder while loading; a failed load puts the placeholder back.
                Picasso
                        .get()
                        .load(model.getGroup_image())
                        .resize(100, 100)
                        .placeholder(R.drawable.placeholder)
                        .into(imgView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d("Success", "true");
                            }

                            @Override
                            public void onError(Exception ex) {
                                imgView.setImageResource(R.drawable.placeholder);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

            txtName.setText(model.getGroup_name());

            // The listener is set again on every bind because recycled rows would otherwise keep
            // the position and model of the row they last showed.
            txtInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGroupInfo(position, model.getGroup_id());
                }
            });

            return convertView;
        }
    }

    /**
     * Draws imageList rows, each with the image's name, creation date and thumbnail.
     */
    private class MemberAdapter extends BaseAdapter {

        private LayoutInflater inflator;

        public MemberAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ImageModel model = imageList.get(position);
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.group_info_item, null);
            }
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            TextView txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            final ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);

            txtName.setText(model.getName());
            txtDateTime.setText(model.getCreated_date());
            try {
                // Loads the thumbnail URL, not the full image, at 100 by 100 pixels with the same
                // placeholder fallback.
                Picasso
                        .get()
                        .load(model.getThumb())
                        .resize(100, 100)
                        .placeholder(R.drawable.placeholder)
                        .into(img1, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception ex) {
                                img1.setImageResource(R.drawable.placeholder);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Steps back one level: from the image panel to the group panel, or from the group panel out
     * to the home screen.
     */
    public void setLayoutVisibility() {

        if (rltGroupMember.getVisibility() == View.VISIBLE) {
            rltGroupMember.setVisibility(View.GONE);
            rltGroup.setVisibility(View.VISIBLE);
            // Restores the toolbar label that the group tap replaced with "Group Image".
            MainActivity.mainActivity.setVisibility(true, getString(R.string.group));
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment homeFragment = new HomeFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The home screen takes this fragment's place in the same container, tagged with the
            // home string.
            fragmentTransaction.replace(R.id.fragment_container, homeFragment, getString(R.string.home)).commit();
        }
    }

    /**
     * Position indexes both groupList and groupMemberList, and the group name then selects the
     * member list inside that position's map.
     */
    private void getGroupInfo(int position, String groupId) {

        GroupModel model = groupList.get(position);
        // This local map hides the groupList field for the rest of the method; only the lookup by
        // group name below uses it.
        HashMap<String, ArrayList<GroupMemberModel>> groupList = groupMemberList.get(position);
        ArrayList<GroupMemberModel> memberList = groupList.get(model.getGroup_name());
        ArrayList<String> id = new ArrayList<>();
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> email = new ArrayList<>();
        ArrayList<String> phoneNumber = new ArrayList<>();
        // Splits the members into four parallel lists in the same order, so three members give
        // four lists of three entries each.
        for (int i = 0; i < memberList.size(); i++) {
            GroupMemberModel memberModel = memberList.get(i);
            id.add(memberModel.getId());
            name.add(memberModel.getName());
            email.add(memberModel.getEmail());
            phoneNumber.add(memberModel.getPhone());
        }

        // Opens the edit screen in place of this fragment, passing the group id and the member
        // lists.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, EditGroupFragment.frag(groupId, id, name, email, phoneNumber), getString(R.string.edit_group)).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the fragment resumes, including on return from another app.
        MyApplication.getInstance().trackScreenView("Group screen");
    }
}
