/*
 * Lets the user take or pick an ECG photo, crop it, and save the result as a JPEG in external
 * storage. Each image source waits on a runtime permission: a click calls
 * SinglePermissionProvider, the permission helper answers through onGranted with the same code,
 * and onGranted starts the camera or the gallery picker. The activity result then shows the crop
 * layout and decodes the image into cropImageView, keeping the decoded bitmap in reseted for the
 * reset button. Done copies the crop into two preview views, and mergeImage later saves either the
 * plain crop or a merged bitmap, depending on which preview setVisibility has left showing.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.TouchMaterialRippleLayout;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.permission.PermissionInterface;
import com.velbetia.ecgnow.permission.PermissionList;
import com.velbetia.ecgnow.permission.PermissionRequest;
import com.velbetia.ecgnow.permission.PermissionResponse;
import com.velbetia.ecgnow.ui.activity.MainActivity;
import com.velbetia.ecgnow.ui.util.BitmapMergerTask;
import com.velbetia.ecgnow.ui.util.CropImageView;
import com.velbetia.ecgnow.ui.util.MeargeImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * onClick handles the camera and gallery tiles, done, cancel, rotate, reset and aspect-ratio views
 * by id, while PermissionInterface delivers granted permissions to onGranted.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, PermissionInterface {
    private static String TAG = "HomeFragment";
    private CropImageView cropImageView;
    private MeargeImageView croppedImageView;

    ImageView rotate_image, reset_image, aspect_ratio;
    private RelativeLayout mCaptureLayout;
    private LinearLayout mMergerLayout;
    /**
     * Holds the bitmap from the last full decode of a picked or captured image; reset_image gives
     * this bitmap back to the crop view.
     */
    private Bitmap reseted;
    private TextView btn_done, btn_cancel;
    /**
     * Same path that getOutputMediaFile builds for the camera output, so onCaptureImageResult
     * finds the photo the camera wrote here.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory() + File.separator + "EcgNow" + File.separator + "patient.jpg";
    private ImageView normalImageView;
    private MeargeImageView mergerView;
    private RelativeLayout rltCamera;
    private RelativeLayout rltGallery;
    private LinearLayout lnrChooser;
    /**
     * Set in onCreateView to the newest instance, so after a cancel it points at the fresh
     * replacement fragment.
     */
    public static HomeFragment homeFragment;

    /**
     * Written by getOutputMediaFileUri and holds the camera's target URI, or null when no output
     * file could be made.
     */
    public static Uri fileUri;
    /**
     * These are activity-result codes, kept apart from the permission request codes 0, 21 and 22,
     * which come back through onRequestPermissionsResult instead.
     */
    private int REQUEST_CAMERA = 0, RESULT_LOAD_IMAGE = 11;
    public static final int MEDIA_TYPE_IMAGE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The flag passed to MainActivity is false while no crop is finished; only a successful
        // done switches it to true.
        MainActivity.mainActivity.setVisibility(false, getString(R.string.home));
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.home));
        mergerView = new MeargeImageView(getActivity());
        cropImageView = (CropImageView) view.findViewById(R.id.CropImageView);
        croppedImageView = (MeargeImageView) view.findViewById(R.id.croppedImageView);
        normalImageView = (ImageView) view.findViewById(R.id.normalImageView);
        mCaptureLayout = (RelativeLayout) view.findViewById(R.id.ll_capture_view);
        mMergerLayout = (LinearLayout) view.findViewById(R.id.ll_merger_view);
        btn_done = (TextView) view.findViewById(R.id.btn_done);
        btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        rotate_image = (ImageView) view.findViewById(R.id.rotate_image);
        reset_image = (ImageView) view.findViewById(R.id.reset_image);
        aspect_ratio = (ImageView) view.findViewById(R.id.aspect_ratio);
        lnrChooser = view.findViewById(R.id.lnrChooser);
        rltCamera = view.findViewById(R.id.rltCamera);
        rltGallery = view.findViewById(R.id.rltGallery);
        rltCamera.setOnClickListener(this);
        rltGallery.setOnClickListener(this);
        TouchMaterialRippleLayout.on(rltCamera).rippleColor(getActivity().getResources().getColor(R.color.alpha_black)).rippleAlpha(0.5f).rippleHover(true).create();
        TouchMaterialRippleLayout.on(rltGallery).rippleColor(getActivity().getResources().getColor(R.color.alpha_black)).rippleAlpha(0.5f).rippleHover(true).create();

        btn_done.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        rotate_image.setOnClickListener(this);
        reset_image.setOnClickListener(this);
        aspect_ratio.setOnClickListener(this);
        homeFragment = this;
        // Replaces the layout params so the fragment view fills its container in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Branches on the item label text, so renaming a label breaks its branch while reordering does
     * not.
     */
    private void selectImage() {
        final CharSequence[] items = {"Camera", "Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Your ECG!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Camera")) {
                    captureImage();
                } else if (items[item].equals("Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The chooser result comes back to this fragment's onActivityResult with code
                    // 11.
                    startActivityForResult(Intent.createChooser(intent, "Select File"), RESULT_LOAD_IMAGE);
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * FEATURE_CAMERA reports a camera facing away from the screen; without one, captureImage only
     * shows a toast.
     */
    private boolean isDeviceSupportCamera() {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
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
        // Three outcomes: OK goes on by request code, a cancel shows the chooser again, and any
        // other code hides both layouts and shows a failure toast.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_LOAD_IMAGE) {
                // Layouts switch before decoding, so the crop layout is shown even if the decode
                // yields no bitmap.
                lnrChooser.setVisibility(View.GONE);
                mCaptureLayout.setVisibility(View.VISIBLE);
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_CAMERA) {
                // the captured photo is read back once storage access is granted
                SinglePermissionProvider(22);
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            lnrChooser.setVisibility(View.GONE);
            mCaptureLayout.setVisibility(View.GONE);
            MainActivity.mainActivity.setVisibility(false, getString(R.string.home));
            Toast.makeText(getActivity().getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
        } else {
            lnrChooser.setVisibility(View.VISIBLE);
            mCaptureLayout.setVisibility(View.GONE);
            MainActivity.mainActivity.setVisibility(false, getString(R.string.home));
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        String selectedImagePath = null;
        // The first row's DATA column supplies the file path. Without a cursor, a row or a DATA
        // value, the URI path is used directly.
        Uri imageUri = data.getData();
        Cursor cursor = getActivity().getContentResolver().query(imageUri, null, null, null, null);

        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            selectedImagePath = hasRow && column_index >= 0 ? cursor.getString(column_index) : null;
            cursor.close();
        }
        if (selectedImagePath == null) {
            selectedImagePath = imageUri.getPath();
        }

        // The path is wrapped as a file URI only so previewSelectedImage can take it back with
        // getPath.
        previewSelectedImage(Uri.fromFile(new File(selectedImagePath)));
    }

    private void previewSelectedImage(Uri selectedUri) {
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A sample size of 1 decodes the gallery image at full resolution, with no
            // downscaling.
            option.inSampleSize = 1;
            reseted = BitmapFactory.decodeFile(selectedUri.getPath(), option);
            cropImageView.setImageBitmap(reseted);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void captureImage() {
        if (isDeviceSupportCamera()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (fileUri == null) {
                Toast.makeText(getActivity(), "Storage not available.", Toast.LENGTH_SHORT).show();
                return;
            }
            // With EXTRA_OUTPUT the camera writes the full photo to the file, which is why the
            // REQUEST_CAMERA branch reads the file and ignores the returned data.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        } else {
            Toast.makeText(getActivity(), "Device has no camera.", Toast.LENGTH_SHORT).show();
        }
    }

    public Uri getOutputMediaFileUri(int type) {
        // null when getOutputMediaFile gives no file
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
            fileUri = null;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            fileUri = FileProvider.getUriForFile(getActivity(), "com.velbetia.ecgnow.fileprovider", mediaFile);
        } else {
            fileUri = Uri.fromFile(mediaFile);
        }
        return fileUri;

    }

    /**
     * Returns null when the EcgNow directory cannot be made or the type is not MEDIA_TYPE_IMAGE.
     * getOutputMediaFileUri then gives null, and captureImage does not open the camera.
     */
    private File getOutputMediaFile(int type) {
        File EcgNow = new File(Environment.getExternalStorageDirectory() + File.separator + "EcgNow");
        if (!EcgNow.isDirectory()) {
            // The result of mkdirs is not kept; the isDirectory check below decides whether a file
            // is returned.
            EcgNow.mkdirs();
        }
        if (EcgNow.isDirectory() && type == MEDIA_TYPE_IMAGE) {
            // The name is fixed, so each capture overwrites the previous patient.jpg.
            File mediaFile = new File(EcgNow.getPath() + File.separator + "patient.jpg");
            return mediaFile;
        } else {
            return null;
        }
    }

    private void onCaptureImageResult() {
        File imgFile = new File(IMAGE_PATH);
        // When the camera wrote no file, nothing is decoded and the crop view keeps whatever it
        // showed before.
        if (imgFile.exists()) {
            previewCapturedImage(Uri.fromFile(imgFile));
        }
    }

    private void previewCapturedImage(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // inJustDecodeBounds is turned off again before the decode, so the one decodeFile call
            // returns pixels; the decoder rounds 6 down to the power of two 4, so a 4000x3000
            // photo becomes 1000x750.
            options.inSampleSize = 6;

            options.inJustDecodeBounds = false;
            // A 16 KB scratch buffer the decoder uses while reading the file.
            options.inTempStorage = new byte[16 * 1024];
            reseted = BitmapFactory.decodeFile(uri.getPath(), options);
            cropImageView.setImageBitmap(reseted);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // A fresh instance rebuilds all views and drops the decoded and cropped bitmaps,
                // which returns the screen to the chooser state.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new HomeFragment(), getString(R.string.home)).commit();
                break;
            case R.id.btn_done:
                // A null crop is treated as too small: the crop layout stays visible so the user
                // can adjust and try again.
                if (cropImageView.getCroppedBitmap() != null) {
                    Bitmap cropped_bitmap = cropImageView.getCroppedBitmap();
                    normalImageView.setImageBitmap(cropped_bitmap);
                    // Both previews get the same bitmap; setVisibility decides which is shown, and
                    // mergeImage checks which one that is.
                    croppedImageView.setImageBitmap(cropped_bitmap);
                    lnrChooser.setVisibility(View.GONE);
                    mCaptureLayout.setVisibility(View.GONE);
                    mMergerLayout.setVisibility(View.VISIBLE);
                    MainActivity.mainActivity.setVisibility(true, getString(R.string.home));
                } else {
                    Toast.makeText(getActivity(), "Image too small", Toast.LENGTH_SHORT).show();
                    lnrChooser.setVisibility(View.GONE);
                    mCaptureLayout.setVisibility(View.VISIBLE);
                    mMergerLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.rotate_image:
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                break;
            case R.id.reset_image:
                cropImageView.setImageBitmap(reseted);
                break;
            case R.id.aspect_ratio:
                // List indexes map in order to the modes below; the Cancel entry at 8 sets
                // RATIO_FREE and then dismisses, while the other picks rely on the list dialog
                // closing itself after a tap.
                final CharSequence[] item = {"Original", "Square", "2:3", "3:5", "3:4", "4:5", "5:7", "9:16", "Cancel"};
                // A theme id of 0 makes the builder use the default dialog theme of the activity.
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), 0);
                builder1.setTitle(null)
                        .setItems(item, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_FIT_IMAGE);
                                        break;
                                    case 1:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_1_1);
                                        break;
                                    case 2:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_2_3);
                                        break;
                                    case 3:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_5);
                                        break;
                                    case 4:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                                        break;
                                    case 5:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_5);
                                        break;
                                    case 6:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_5_7);
                                        break;
                                    case 7:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                                        break;
                                    case 8:
                                        cropImageView.setCropMode(CropImageView.CropMode.RATIO_FREE);
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                AlertDialog alertDialog1 = builder1.create();
                alertDialog1.show();
                break;
            case R.id.rltCamera:
                Util.hideSoftKeyboard(getActivity());
                // Camera and gallery both go through the permission flow first; the picker or
                // camera opens from onGranted.
                SinglePermissionProvider(0);
                break;
            case R.id.rltGallery:
                Util.hideSoftKeyboard(getActivity());
                SinglePermissionProvider(21);
                break;
        }
    }

    public void mergeImage() {
        // GONE here means setVisibility switched to croppedImageView, so that view's crop is
        // merged onto its original image at its offsets; otherwise the plain cropped bitmap is
        // saved as it is.
        if (normalImageView.getVisibility() == View.GONE) {
            refresh(croppedImageView.getCroppedImage(), croppedImageView.getOriginalImage(), croppedImageView.getXOffset(), croppedImageView.getYOffset());
        } else {

            // The cast holds because btn_done filled normalImageView through setImageBitmap.
            saveImage(((BitmapDrawable) normalImageView.getDrawable()).getBitmap());
        }
    }

    public void refresh(Bitmap mergeImage, Bitmap baseImage, int x, int y) {
        // If either bitmap is null, nothing is merged and nothing is saved.
        if (!(mergeImage == null || baseImage == null)) {
            // The merged bitmap arrives in onMerge and is written out by saveImage.
            new BitmapMergerTask().setBaseBitmap(baseImage).setMergeBitmap(mergeImage).setMergeListener(new BitmapMergerTask.OnMergeListener() {
                public void onMerge(BitmapMergerTask bitmapMergerTask, Bitmap result) {
                    saveImage(result);
                }
            }).setScale(0.7f).setOffsets(x, y, getResources().getColor(R.color.app_image_blackout)).merge();
        }
    }

    void saveImage(Bitmap finalBitmap) {
        // commonImage returns the output file itself, not a directory, and records its path in
        // CommonKeys.IMAGE_PATH.
        File myDir = commonImage();
        if (myDir.exists())
            myDir.delete();
        // try-with-resources closes the stream; any failure is only printed, so callers get no
        // sign that the save failed.
        try (FileOutputStream out = new FileOutputStream(myDir)) {
            // Quality 100 is the highest JPEG setting.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteImage() {
        // Calling commonImage here also refreshes CommonKeys.IMAGE_PATH, even though the file is
        // only being removed.
        File myDir = commonImage();
        if (myDir.exists())
            myDir.delete();
    }

    /**
     * Always the same fixed file name at the root of external storage, so each save replaces the
     * previous one.
     */
    File commonImage() {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root);
        String fname = "v_sdasf4_s.jpg";
        File file = new File(myDir, fname);
        // Each call stores this path in the shared CommonKeys field as a side effect.
        CommonKeys.IMAGE_PATH = file.getAbsolutePath();
        return file;
    }

    /**
     * Swaps the previews: if normalImageView is visible, the cropped view is shown instead;
     * otherwise normalImageView is shown and the cropped view is hidden.
     */
    public void setVisibility() {
        if (normalImageView.getVisibility() == View.VISIBLE) {
            normalImageView.setVisibility(View.GONE);
            croppedImageView.setVisibility(View.VISIBLE);
        } else {
            normalImageView.setVisibility(View.VISIBLE);
            croppedImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Home screen");
        // The shared try counter returns to 0 on every resume of this screen.
        MyApplication.getInstance().tryCount = 0;
        new PermissionRequest();
    }

    // 0: camera, 21: read storage (gallery), 22: write storage (read back captured photo)
    private void SinglePermissionProvider(int whichPermission) {
        // Each code is also passed to PermissionRequest as the request code, so the answer comes
        // back with the same number; any other value does nothing.
        switch (whichPermission) {
            case 0:
                new PermissionRequest(getActivity(), PermissionList.PERMISSION_CAMERA, 0, R.string.camera_needed, R.string.camera_error, HomeFragment.this).checkPermission();
                break;
            case 21:
                new PermissionRequest(getActivity(), PermissionList.PERMISSION_READ_EXTERNAL_STORAGE, 21, R.string.storage_needed, R.string.storage_error, HomeFragment.this).checkPermission();
                break;
            case 22:
                new PermissionRequest(getActivity(), PermissionList.PERMISSION_WRITE_EXTERNAL_STORAGE, 22, R.string.storage_needed, R.string.storage_error, HomeFragment.this).checkPermission();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A new PermissionRequest built with the same arguments handles each result; request codes
        // other than 0, 21 and 22 are ignored.
        switch (requestCode) {
            case 0:
                new PermissionRequest(getActivity(), PermissionList.PERMISSION_CAMERA, 0, R.string.camera_needed, R.string.camera_error, HomeFragment.this).
                        onRequestPermissionsResult(getActivity(), requestCode, grantResults);
                break;
            case 21:
                new PermissionRequest(getActivity(), PermissionList.PERMISSION_READ_EXTERNAL_STORAGE, 21, R.string.storage_needed, R.string.storage_error, HomeFragment.this).
                        onRequestPermissionsResult(getActivity(), requestCode, grantResults);
                break;
            case 22:
                new PermissionRequest(getActivity(), PermissionList.PERMISSION_WRITE_EXTERNAL_STORAGE, 22, R.string.storage_needed, R.string.storage_error, HomeFragment.this).
                        onRequestPermissionsResult(getActivity(), requestCode, grantResults);
                break;
        }
    }

    @Override
    public void onGranted(PermissionResponse permissionResponse) {
        // The type is the code given in SinglePermissionProvider: 0 opens the camera, 21 the
        // gallery picker, 22 reads back the photo.
        switch (permissionResponse.type) {
            case 0:
                captureImage();
                break;
            case 21:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "Select File"), RESULT_LOAD_IMAGE);
                break;
            case 22:
                // Code 22 is requested only after the camera returned OK, so this branch shows the
                // crop layout and loads the file the camera wrote.
                lnrChooser.setVisibility(View.GONE);
                mCaptureLayout.setVisibility(View.VISIBLE);
                onCaptureImageResult();
                break;
        }
    }
}
