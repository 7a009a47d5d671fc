/*
 * Builds a group from a chosen picture, a typed name and members picked from a user search, then
 * posts all three to the server. Two panels share one screen, the group details panel and the
 * member panel, and are switched by toggling their visibility. Member picks go into a working
 * list, dummyIds. They are copied into originalIds and joined into the comma-separated selMem only
 * when the add button is pressed. The picture comes from the camera or the gallery, each path
 * first asking for a permission through PermissionRequest; onGranted then dispatches on the type
 * codes 0, 21 and 22 to start a capture, open the gallery or load the captured file. The chosen
 * file's path is kept in IMAGE_PATH and uploaded as a multipart part of the create request.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import androidx.core.content.FileProvider;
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
import com.velbetia.ecgnow.permission.PermissionInterface;
import com.velbetia.ecgnow.permission.PermissionList;
import com.velbetia.ecgnow.permission.PermissionRequest;
import com.velbetia.ecgnow.permission.PermissionResponse;
import com.velbetia.ecgnow.ui.activity.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PermissionInterface so PermissionRequest can report a granted permission back through
 * onGranted, together with its type code.
 */
public class CreateGroupFragment extends Fragment implements PermissionInterface {

    /**
     * The only type getOutputMediaFile accepts; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Static, so it is shared by every instance. captureImage and getOutputMediaFileUri both set
     * it to the capture target: a content URI on newer releases, a file URI otherwise, or null.
     */
    public static Uri fileUri; // file url to store image

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    ConnectionDetector cd;
    AlertDialogManager alertDialogManager;

    int tryCount = 0;

    /**
     * One dialog field serves both network requests. Each onStart replaces it, and each onFinish
     * dismisses whatever it holds at that moment.
     */
    ProgressDialog progressDialog;
    private RelativeLayout rltGroupDetail, rltMember;
    private ListView lstMember;
    private ImageView imgGroup, imgSearch;
    private EditText edGroupName, edSearch;
    private Button btnChooseFile, btnAddMembers, btnCreateGroup, btnAdd;
    /**
     * Parallel lists from the latest search, where memName.get(i) is the display name of
     * memId.get(i). getGroupMembers replaces both with new lists rather than clearing them.
     */
    ArrayList<String> memId, memName;
    MemberAdapter adapter;
    /**
     * Set in onCreateView to the instance whose view was created most recently, so other classes
     * can reach it statically.
     */
    public static CreateGroupFragment createGroupFragment;

    /**
     * Committed member ids joined with commas, e.g. ids 4 and 9 give "4,9". An empty value means
     * no members are chosen, which blocks group creation.
     */
    private String selMem = "";
    /**
     * Request codes for startActivityForResult. The camera's 0 equals the camera permission code
     * too, but activity results and permission results arrive through different callbacks, so the
     * two do not clash.
     */
    private int REQUEST_CAMERA = 0;
    private int RESULT_LOAD_IMAGE = 1;
    /**
     * Absolute path of the picture to upload. It stays empty until a gallery pick, or a camera
     * file found on disk, sets it.
     */
    private String IMAGE_PATH = "";

    private static String TAG = "CreateGroupFragment";
    /**
     * originalIds holds the committed selection and dummyIds holds the edits in progress on the
     * member panel. Both are static, so they are shared across instances, and onCreateView
     * replaces both each time it runs.
     */
    private static ArrayList<String> originalIds, dummyIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_group, container, false);
        createGroupFragment = CreateGroupFragment.this;
        // Relies on MainActivity.mainActivity being set before this fragment's view is created.
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.create_group));
        MainActivity.mainActivity.setVisibility(true, getString(R.string.create_group));

        sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        cd = new ConnectionDetector(getActivity());
        alertDialogManager = new AlertDialogManager();
        rltGroupDetail = (RelativeLayout) v.findViewById(R.id.rltGroupDetail);
        rltMember = (RelativeLayout) v.findViewById(R.id.rltMember);
        lstMember = (ListView) v.findViewById(R.id.lstMember);
        edGroupName = (EditText) v.findViewById(R.id.edGroupName);
        edSearch = (EditText) v.findViewById(R.id.edSearch);
        btnChooseFile = (Button) v.findViewById(R.id.btnChooseFile);
        btnAddMembers = (Button) v.findViewById(R.id.btnAddMembers);
        btnCreateGroup = (Button) v.findViewById(R.id.btnCreateGroup);
        btnAdd = (Button) v.findViewById(R.id.btnAdd);
        imgGroup = (ImageView) v.findViewById(R.id.imgGroup);
        imgSearch = (ImageView) v.findViewById(R.id.imgSearch);

        // Starts on the details panel with the member panel hidden.
        rltGroupDetail.setVisibility(View.VISIBLE);
        rltMember.setVisibility(View.GONE);

        memId = new ArrayList<String>();
        memName = new ArrayList<String>();
        originalIds = new ArrayList<String>();
        dummyIds = new ArrayList<String>();

        adapter = new MemberAdapter(getActivity());

        btnChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Util.hideSoftKeyboard(getActivity());
                selectImage();
            }
        });

        btnAddMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Util.hideSoftKeyboard(getActivity());
                // Seeds the working selection from the committed one so the ticks reflect earlier
                // choices. The adapter is detached so the list stays empty until a new search
                // runs.
                dummyIds.clear();
                dummyIds.addAll(originalIds);
                edSearch.setText("");
                lstMember.setAdapter(null);
                adapter.notifyDataSetChanged();

                rltGroupDetail.setVisibility(View.GONE);
                rltMember.setVisibility(View.VISIBLE);
            }
        });

        btnCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i("IMG", IMAGE_PATH + "");
                // length counts any characters, so a name made only of spaces passes. IMAGE_PATH
                // and selMem must both be non-empty.
                if (edGroupName.length() == 0 || IMAGE_PATH.equalsIgnoreCase("") || selMem.equalsIgnoreCase("")) {
                    alertDialogManager.showAlertDialog(getActivity(), "OK", "Error", "All fields are compulsory", null);
                } else {
                    // check if Internet is present or not
                    if (cd.isConnectingToInternet()) {
                        // selMem is sent as the otherid parameter. The profile id falls back to an
                        // empty string when none is stored.
                        createGroup(sharedPreferences.getString(CommonKeys.PROFILEID, ""), selMem,
                                edGroupName.getText().toString(), "");
                    } else {
                        alertDialogManager.showAlertDialog(getActivity(), "OK", "Internet Connection Required.", "No Internet Connection. Please Try Again,", false);
                    }
                }
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideSoftKeyboard(getActivity());
                // An empty box shows a toast instead of searching. Text made only of spaces still
                // searches, and getGroupMembers sends it trimmed to an empty name.
                if (edSearch.length() == 0) {
                    Toast.makeText(getActivity(), "No search keyword", Toast.LENGTH_SHORT).show();
                } else {
                    getGroupMembers();
                }
            }
        });

        lstMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, final int position, long id) {
                // Toggles the tapped id in the working selection. The contains check keeps an id
                // from being added twice, and the adapter redraws the tick from dummyIds.
                if (dummyIds.contains(memId.get(position))) {
                    Log.i("isRemoved", memId.get(position) + " " + dummyIds.remove(memId.get(position)));
                } else {
                    dummyIds.add(memId.get(position));
                }

                adapter.notifyDataSetChanged();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the working selection: originalIds becomes a copy of dummyIds, and
                // selMem is rebuilt from scratch.
                originalIds.clear();
                originalIds.addAll(dummyIds);
                Util.hideSoftKeyboard(getActivity());
                selMem = "";
                if (originalIds.size() > 0) {
                    for (int a = 0; a < originalIds.size(); a++) {
                        // The first id goes in bare and each later one after a comma, so ids 4, 9
                        // and 12 give "4,9,12", with no leading or trailing comma.
                        if (selMem.equals("")) {
                            selMem = selMem + originalIds.get(a);
                        } else {
                            selMem = selMem + "," + originalIds.get(a);
                        }
                        Log.i("selMem", selMem + "");
                    }

                    // The label reads "1 MEMBER" for one id, "3 MEMBERS" for three, and "ADD
                    // MEMBERS" when nothing is committed.
                    if (originalIds.size() == 1) {
                        btnAddMembers.setText(originalIds.size() + " MEMBER");
                    } else {
                        btnAddMembers.setText(originalIds.size() + " MEMBERS");
                    }
                } else {
                    btnAddMembers.setText("ADD MEMBERS");
                }
                MainActivity.mainActivity.hideIme();
                Log.d("SSS", selMem + "");
                rltGroupDetail.setVisibility(View.VISIBLE);
                rltMember.setVisibility(View.GONE);
            }
        });

        Util.hideSoftKeyboard(getActivity());
        return v;
    }

    /**
     * Offers Camera, Gallery or Cancel. The first two hand off to SinglePermissionProvider with
     * type 0 or 21 rather than starting an activity directly.
     */
    private void selectImage() {

        final CharSequence[] items = {"Camera", "Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Your ECG!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Matches on the item text, so renaming a label in items needs the same change
                // here.
                if (items[item].equals("Camera")) {
                    SinglePermissionProvider(0);
                } else if (items[item].equals("Gallery")) {
                    SinglePermissionProvider(21);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * method to check initially whether device support camera or not
     *
     * @return boolean
     */
    private boolean isDeviceSupportCamera() {
        // FEATURE_CAMERA refers to a back-facing camera, so a device with only a front camera
        // reports false here.
        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the request code decides the route. A gallery pick is read at once, while a
        // finished capture first asks for write storage again as type 22, and that grant runs
        // onCaptureImageResult. A canceled result is ignored, and any other result code shows a
        // failure toast.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == RESULT_LOAD_IMAGE) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_CAMERA) {
                Log.i("RRR", requestCode + "");
                SinglePermissionProvider(22);
            }

        } else if (resultCode != getActivity().RESULT_CANCELED) {
            // failed to capture image
            Toast.makeText(getActivity().getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deprecation warnings are silenced for MediaStore.Images.Media.DATA, which is read below.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        // Turns the gallery pick into a file path: the MediaStore DATA column of the first row,
        // or the URI's own path when there is no cursor, no row, or no DATA value.
        final Uri uri = data.getData();
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        String filePath = null;
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
        }
        if (filePath == null) {
            filePath = uri.getPath();
        }


        // Wrapping the path in a file URI lets previewSelectedImage read it back with getPath, so
        // /sdcard/DCIM/a.jpg comes back as the same path.
        Uri mImageUri = Uri.fromFile(new File(filePath));
        previewSelectedImage(mImageUri);
    }

    /**
     * Records the path for upload before decoding, so IMAGE_PATH is set even when the decoder
     * cannot read the file. In that case decodeFile returns null and the preview is left blank.
     */
    private void previewSelectedImage(Uri fileUri) {
        try {
            // bitmap factory
            BitmapFactory.Options options = new BitmapFactory.Options();

            // downsizing image as it throws OutOfMemory Exception for larger
            // images
            options.inSampleSize = 10;
            IMAGE_PATH = fileUri.getPath();

            // The decoder rounds a sample size of 10 down to the power of two 8. A 4000 by 3000
            // photo is therefore decoded as 500 by 375, one sixty-fourth of the pixels.
            final Bitmap bitmap = BitmapFactory.decodeFile(fileUri.getPath(), options);

            imgGroup.setVisibility(View.VISIBLE);
            imgGroup.setImageBitmap(bitmap);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Log.i("RRR", "..." + IMAGE_PATH + "   " + fileUri.getPath());
    }

    /**
     * Capturing Camera Image will launch camera app to request image capture
     */
    private void captureImage() {

        // With no camera feature, or with no file to write to, a toast is shown and no activity
        // starts.
        if (isDeviceSupportCamera()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (fileUri == null) {
                Toast.makeText(getActivity(), "Storage not available.", Toast.LENGTH_SHORT).show();
                return;
            }
            // EXTRA_OUTPUT makes the camera app write the full image to this URI. No bitmap comes
            // back in the result Intent, so the file is read from disk afterwards.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            // start the image capture Intent
            startActivityForResult(intent, REQUEST_CAMERA);

        } else {
            Toast.makeText(getActivity(), "Device has no camera.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creating file uri to store image
     */
    public Uri getOutputMediaFileUri(int type) {
        // null when getOutputMediaFile gives no file
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
            fileUri = null;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            fileUri = FileProvider.getUriForFile(getActivity(),
                    "com.velbetia.ecgnow.fileprovider",
                    mediaFile);
        } else {
            fileUri = Uri.fromFile(mediaFile);
        }

        return fileUri;
    }

    /**
     * returning image file
     */
    private File getOutputMediaFile(int type) {

        // External sdcard location
        File mediaStorageDir = new File(
                Environment
                        .getExternalStorageDirectory() + File.separator + "EcgNow");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.isDirectory()) {

            // mkdirs can fail without throwing. The isDirectory check below catches that case by
            // returning null.
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        File mediaFile;
        // Every capture targets the same EcgNow/profile.jpg, so a new photo overwrites the last
        // one. IMAGE_PATH takes it only once onCaptureImageResult finds it written. Returns null
        // when the folder cannot be made or the type is not MEDIA_TYPE_IMAGE.
        if (mediaStorageDir.isDirectory() && type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "profile.jpg");

        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Showing the captured image if the file exists
     */
    private void onCaptureImageResult() {
        // Shows the capture, and keeps it for upload, only if the camera wrote the file;
        // otherwise the preview and IMAGE_PATH stay unchanged.
        File fileImg = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        Log.i("RRR", "onCaptureImageResult_START");
        if (fileImg != null && fileImg.exists()) {
            Log.i("RRR", "onCaptureImageResult_INNER");
            IMAGE_PATH = fileImg.getAbsolutePath();
            previewCapturedImage(Uri.fromFile(fileImg));

        }
    }

    /**
     * Display image from a path to ImageView
     *
     * @param uri
     */
    private void previewCapturedImage(Uri uri) {
        // Uses the same downsampling as previewSelectedImage but leaves IMAGE_PATH alone;
        // onCaptureImageResult sets it before calling.
        try {
            Log.i("RRR", "previewCapturedImage");
            // bitmap factory
            BitmapFactory.Options options = new BitmapFactory.Options();
            // downsizing image as it throws OutOfMemory Exception for larger
            // images
            options.inSampleSize = 10;

            final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(),
                    options);

            imgGroup.setVisibility(View.VISIBLE);
            imgGroup.setImageBitmap(bitmap);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing unless IMAGE_PATH names an existing file; otherwise a toast asks for an image.
     * Attaching the file as the groupimage part makes the post multipart.
     */
    private void createGroup(String userId, String otherId, String groupName, String groupImage) {
        RequestParams params = new RequestParams();
        params.put("userid", "" + userId);
        params.put("otherid", "" + otherId);
        params.put("groupname", "" + groupName);
        File file = new File(IMAGE_PATH);

        if (file.exists() == true) {

            try {
                params.put("groupimage", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // onStart shows a dialog the user cannot cancel, and onFinish dismisses it after
            // either success or failure.
            HttpRestClient.post("create_group.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    super.onStart();
                    Log.d("SSSS", "onStart");
                }

                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    Log.i("Response", "   ---   " + arg0);
                    try {
                        // The response must carry status, data and message. If any of them is
                        // missing, the JSONException is caught, only a stack trace is printed, and
                        // the screen stays unchanged. A status of "0" means success.
                        JSONObject jsonObject = new JSONObject(arg0 + "");
                        String status = jsonObject.getString("status");
                        jsonObject.getString("data");
                        String message = jsonObject.getString("message");
                        if (status.equals("0")) {
                            // On success the screen is replaced by GroupFragment, tagged with the
                            // group string.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, new GroupFragment(), getString(R.string.group)).commit();

                            Toast.makeText(getActivity(), "Group created successfully.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable e, String s) {
                    Log.d("CCC", "inChangePrivacy" + s);
                    super.onFailure(e, s);
                    Toast.makeText(getActivity(), "Something went wrong",
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    progressDialog.dismiss();
                }
            });
        } else {
            Toast.makeText(getActivity(), "Please select profile Image", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Searches users by name and shows them in the member list
     */
    private void getGroupMembers() {
        // Sends the stored profile id and the trimmed search text.
        RequestParams params = new RequestParams();
        params.put("id", "" + sharedPreferences.getString(CommonKeys.PROFILEID, ""));
        params.put("name", "" + edSearch.getText().toString().trim());

        HttpRestClient.post("searchUser.php", params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onSuccess(String arg0) {
                super.onSuccess(arg0);

                Log.i("Response", "" + arg0);
                try {
                    JSONObject jsonObject = new JSONObject(arg0 + "");
                    String status = jsonObject.getString("status");
                    String message = jsonObject.getString("message");
                    if (status.equals("0")) {
                        JSONArray jArray = jsonObject.getJSONArray("data");
                        // New lists replace the old ones, and a new adapter is set, because the
                        // adapter reads memId and memName from the fragment on each call. dummyIds
                        // is left alone, so members ticked in an earlier search stay selected and
                        // show their tick again if they reappear.
                        memId = new ArrayList<String>();
                        memName = new ArrayList<String>();
                        for (int a = 0; a < jArray.length(); a++) {
                            JSONObject subject = jArray.getJSONObject(a);
                            String id = subject.getString("id");
                            String name = subject.getString("name");

                            memId.add("" + id);
                            memName.add("" + name);
                        }
                        adapter = new MemberAdapter(getActivity());
                        lstMember.setAdapter(adapter);
                    } else {
                        // A non-zero status shows the server's message and leaves the earlier
                        // lists and adapter in place.
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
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
     * Public. With the member panel open, it discards unsaved picks by clearing dummyIds, keeps
     * originalIds and selMem, and returns to the details panel. Otherwise it leaves this screen
     * for GroupFragment.
     */
    public void setLayoutVisibility() {
        if (rltMember.getVisibility() == View.VISIBLE) {
            dummyIds.clear();
            Log.i("originalIds", originalIds + "");
            rltMember.setVisibility(View.GONE);
            rltGroupDetail.setVisibility(View.VISIBLE);
        } else {
            getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new GroupFragment(), getString(R.string.group)).commit();
        }
    }

    /**
     * Renders memName rows and reads memId, memName and dummyIds from the fragment on every call.
     * After those change it must be refreshed with notifyDataSetChanged, or replaced.
     */
    private class MemberAdapter extends BaseAdapter {
        private LayoutInflater inflator;

        public MemberAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return memId.size();
        }

        @Override
        public Object getItem(int arg0) {
            return memId.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable across searches.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given. The name and the tick are both reset below,
            // so nothing from an old row carries over.
            if (v == null)
                v = inflator.inflate(R.layout.member_item, null);

            TextView txtMember = (TextView) v.findViewById(R.id.txtmember);
            ImageView imgTick = (ImageView) v.findViewById(R.id.img_tick);
            txtMember.setText(memName.get(position));

            if (dummyIds.contains(memId.get(position))) {
                imgTick.setVisibility(View.VISIBLE);
            } else {
                imgTick.setVisibility(View.GONE);
            }
            return v;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Create group screen");
        new PermissionRequest();
    }


    /**
     * Maps a type to permission requests. Type 0 checks the camera under code 0 and then write
     * storage under code 22; 21 checks read storage; 22 checks write storage. These codes match
     * the cases in onRequestPermissionsResult and onGranted, and any other value does nothing.
     */
    private void SinglePermissionProvider(int permision) {
        PermissionRequest permissionRequest;
        switch (permision) {
            case 0:
                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_CAMERA,
                        0, R.string.camera_needed, R.string.camera_error, this);
                permissionRequest.checkPermission();

                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_WRITE_EXTERNAL_STORAGE,
                        22, R.string.storage_needed, R.string.storage_error, this);
                permissionRequest.checkPermission();
                break;
            case 21:
                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_READ_EXTERNAL_STORAGE,
                        21, R.string.storage_needed, R.string.storage_error, this);
                permissionRequest.checkPermission();
                break;
            case 22:
                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_WRITE_EXTERNAL_STORAGE,
                        22, R.string.storage_needed, R.string.storage_error, this);
                permissionRequest.checkPermission();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("HomeActivity", "onRequestPermissionsResult:");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest permissionRequest;
        switch (requestCode) {
            // A result for code 0 is handed to both the camera request and the storage request,
            // mirroring the two checks made for type 0. Each request object is rebuilt with the
            // same arguments used when asking.
            case 0:
                Log.i("HomeActivity", "onRequestPermissionsResult:CODE_PERMISSION_CAMERA");
                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_CAMERA,
                        0, R.string.camera_needed, R.string.camera_error, this);
                permissionRequest.onRequestPermissionsResult(MainActivity.mainActivity, requestCode, grantResults);

                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_WRITE_EXTERNAL_STORAGE,
                        22, R.string.storage_needed, R.string.storage_error, this);
                permissionRequest.onRequestPermissionsResult(getActivity(), requestCode, grantResults);
                break;
            case 21:
                Log.i("HomeActivity", "onRequestPermissionsResult:CODE_PERMISSION_READ_EXTERNAL_STORAGE " + grantResults.length);
                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_READ_EXTERNAL_STORAGE,
                        21, R.string.storage_needed, R.string.storage_error, this);
                permissionRequest.onRequestPermissionsResult(MainActivity.mainActivity, requestCode, grantResults);
                break;
            case 22:
                permissionRequest = new PermissionRequest(getActivity(), PermissionList.PERMISSION_WRITE_EXTERNAL_STORAGE,
                        22, R.string.storage_needed, R.string.storage_error, this);
                permissionRequest.onRequestPermissionsResult(getActivity(), requestCode, grantResults);
                break;
        }
    }

    @Override
    public void onGranted(PermissionResponse permissionResponse) {
        // Type 0 starts the camera, 21 opens a gallery chooser whose result returns under
        // RESULT_LOAD_IMAGE, and 22 loads the captured file.
        switch (permissionResponse.type) {
            case 0:
                captureImage();
                break;
            case 21:
                startActivityForResult(
                        Intent.createChooser(new Intent(Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                                "Select File"), RESULT_LOAD_IMAGE);
                break;
            case 22:
                onCaptureImageResult();
                break;
        }

    }
}
