/*
 * Follows one ECG picture from camera or gallery through cropping, blackout, saving and the
 * patient form to the server, using Robolectric and the test server. Every test starts with a new
 * logged-in user, an empty IMAGE_PATH, a cleared FileProvider cache and a fresh MainActivity. The
 * pictures come from picture(), a 200x100 image with a red left half and a blue right half, so the
 * width, height and sampled colours of later bitmaps reveal which region was kept or blacked out.
 * Steps that save or upload finish in the background and are awaited through TestServer.await,
 * while dialog choices and list ticks go through Robolectric shadows.
 */
package com.velbetia.ecgnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velbetia.ecgnow.ui.activity.MainActivity;
import com.velbetia.ecgnow.ui.fragment.PatientDetailFragment;
import com.velbetia.ecgnow.ui.util.CropImageView;
import com.velbetia.ecgnow.ui.util.MeargeImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

/**
 * Home capture, crop, blackout and send: camera or gallery picture -> crop view -> Done -> blackout
 * -> saved picture -> patient details -> submit.php.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgTest {

    /** The patient details form's six fields. */
    private static final int[] FIELDS = {R.id.edt_patient_name, R.id.edt_patient_age, R.id.edt_patient_hr,
            R.id.edt_patient_pain_score, R.id.edt_patient_bp, R.id.edt_patient_total_bp};
    /**
     * These are rebuilt in setUp for every test, so no state carries over from one test to the
     * next.
     */
    private Application app;
    private JSONObject user;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        user = TestServer.newUser("Ecg Tester");
        TestServer.logIn(user);
        // Clearing the saved path lets the blackout test wait for it to become non-empty again,
        // which can happen only through this test's own save.
        CommonKeys.IMAGE_PATH = "";
        // This has to run before MainActivity is built, because building it can reach
        // FileProvider.
        forgetFileProviderRoots();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void cameraPictureShowsInCropView() throws Exception {
        // With both permissions granted and a camera present, the click goes straight to the
        // capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.rltCamera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        // The output uri must be a content uri from the app's own FileProvider authority.
        assertEquals("com.velbetia.ecgnow.fileprovider", out.getAuthority());

        // The camera writes where the uri points.
        picture(new File(Environment.getExternalStorageDirectory(), "EcgNow/patient.jpg"), Bitmap.CompressFormat.JPEG);
        // receiveResult delivers the capture result to MainActivity as if the camera had returned.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_capture_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lnrChooser).getVisibility());
        Bitmap shown = ((CropImageView) main.findViewById(R.id.CropImageView)).getCroppedBitmap();
        // decoded at inSampleSize 6, as the host's BitmapFactory does it
        assertEquals(33, shown.getWidth());
        assertEquals(16, shown.getHeight());
    }

    @Test
    public void cropModeAndRotateChangeWhatDoneGives() throws Exception {
        // With no picture loaded yet, Done only shows the size toast.
        main.findViewById(R.id.btn_done).performClick();
        assertEquals("Image too small", ShadowToast.getTextOfLatestToast());

        pickFromGallery();
        chooseRatio(1); // Square
        main.findViewById(R.id.btn_done).performClick();
        Bitmap done = doneBitmap();
        assertEquals(100, done.getWidth());
        assertEquals(100, done.getHeight());
        // A centred square on the 200x100 picture spans x 50 to 150, so Done x 40 maps to source x
        // 90, which is red, and x 60 maps to source x 110, which is blue.
        assertEquals(Color.RED, done.getPixel(40, 50)); // centred: source x 90
        assertEquals(Color.BLUE, done.getPixel(60, 50));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_merger_view).getVisibility());

        chooseRatio(8); // Cancel: free crop
        // Free cropping covers the whole image, so rotating the 200x100 picture gives a 100x200
        // result.
        main.findViewById(R.id.rotate_image).performClick();
        main.findViewById(R.id.btn_done).performClick();
        done = doneBitmap();
        assertEquals(100, done.getWidth());
        assertEquals(200, done.getHeight());
    }

    @Test
    public void blackoutThenEditSavesTheBoxInBlackoutColour() throws Exception {
        pickFromGallery();
        main.findViewById(R.id.btn_done).performClick();
        // The blackout box appears in the MeargeImageView that replaces the plain image view.
        main.findViewById(R.id.imgBlackout).performClick();
        MeargeImageView merge = main.findViewById(R.id.croppedImageView);
        assertEquals(View.VISIBLE, merge.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.normalImageView).getVisibility());
        // With a 200x100 image the box is 100x25 at (50, 37), and the points below are chosen
        // relative to it.
        int x = merge.getXOffset(), y = merge.getYOffset();
        Bitmap box = merge.getCroppedImage();

        main.findViewById(R.id.imgEdit).performClick();
        // Edit saves the picture in the background, so the test waits until the new path exists on
        // disk.
        TestServer.await(() -> !CommonKeys.IMAGE_PATH.isEmpty() && new File(CommonKeys.IMAGE_PATH).exists());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof PatientDetailFragment);
        Bitmap saved = BitmapFactory.decodeFile(CommonKeys.IMAGE_PATH);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        int black = main.getResources().getColor(R.color.app_image_blackout);
        int w = box.getWidth(), h = box.getHeight();
        // These are two points just inside opposite corners of the box, plus x 96 and 103 on
        // either side of the red/blue boundary at x 100, so the box must hide both colours.
        for (int[] p : new int[][]{{x + 3, y + 3}, {x + w - 4, y + h - 4}, {96, y + h / 2}, {103, y + h / 2}}) {
            near(black, saved.getPixel(p[0], p[1]));
        }
        // These points lie just left of, just right of and just below the box, and still show the
        // colours of the original picture.
        near(Color.RED, saved.getPixel(x - 5, y));
        near(Color.BLUE, saved.getPixel(x + w + 5, y + h - 1));
        near(Color.RED, saved.getPixel(95, y + h + 5));
    }

    @Test
    public void patientDetailsNeedAllFieldsThenSubmitSharesWithTickedGroup() throws Exception {
        // The create_group answer carries the new group's id in data, which is used later to list
        // what was shared with the group.
        String groupId = TestServer.upload("create_group.php", "groupimage", "userid", user.getString("id"),
                "groupname", "Ward 4").getString("data");
        toPatientDetails();

        // Only the first five of the six fields are filled, so the form must refuse the submit.
        for (int i = 0; i < 5; i++) {
            ((EditText) main.findViewById(FIELDS[i])).setText("7" + i);
        }
        main.findViewById(R.id.btn_submit).performClick();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("All fields are compulsory", message.getText().toString());
        ((EditText) main.findViewById(FIELDS[5])).setText("80");

        tickTheOnlyGroup();
        main.findViewById(R.id.btn_submit).performClick();
        // A successful submit shows the code panel, which is awaited because the upload runs in
        // the background.
        TestServer.await(() -> main.findViewById(R.id.ll_code_genration).getVisibility() == View.VISIBLE);

        String code = ((TextView) main.findViewById(R.id.txtCode)).getText().toString();
        // The code is five characters, each a digit or an uppercase letter.
        assertTrue(code, code.matches("[0-9A-Z]{5}"));
        // After submitting, the saved picture file has been deleted.
        assertTrue(!new File(CommonKeys.IMAGE_PATH).exists());
        // Exactly one entry must be shared with the ticked group, carrying the test user's name.
        JSONArray shared = TestServer.post("getAllimages.php", "groupid", groupId).getJSONArray("data");
        assertEquals(1, shared.length());
        assertEquals("Ecg Tester", shared.getJSONObject(0).getString("name"));
        // The plain crop was sent.
        try (InputStream in = new URL(shared.getJSONObject(0).getString("image")).openStream()) {
            // The image is downloaded from the URL the server returned, and a width of 200 shows
            // that no blackout or rotation was applied.
            assertEquals(200, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void cameraPermissionDeniedShowsErrorGrantedOpensCamera() {
        // With the permission denied, the click must ask for it and not open the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.rltCamera).performClick();
        // This drains the started-activity queue, so the assertNull below sees only what follows
        // the denial.
        shadowOf(main).getNextStartedActivity(); // the system's permission screen
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        String[] perms = {Manifest.permission.CAMERA};
        // The permission result is fed in by hand with the same request code 0 that was requested.
        main.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Granted on asking: the camera opens.
        main.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void galleryRowWithoutPathAndCameraWithoutFolderDoNotCrash() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.rltGallery).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chosen uri resolves to a cursor with no rows, and the capture view still opens.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pathlessPicture()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_capture_view).getVisibility());

        // A file stands where the EcgNow folder should be made.
        new File(Environment.getExternalStorageDirectory(), "EcgNow").createNewFile();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.rltCamera).performClick();
        // Because a plain file blocks the folder from being created, the camera is never started
        // and a toast is shown instead.
        assertEquals("Storage not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void groupTickedThenSharingSwitchedOffIsNotShared() throws Exception {
        String groupId = TestServer.upload("create_group.php", "groupimage", "userid", user.getString("id"),
                "groupname", "Ward 5").getString("data");
        toPatientDetails();
        // All six fields are filled, so the only difference from the sharing test is the switch
        // being turned off.
        for (int field : FIELDS) {
            ((EditText) main.findViewById(field)).setText("70");
        }
        tickTheOnlyGroup();
        ((Switch) main.findViewById(R.id.swt_enable_group)).setChecked(false);
        main.findViewById(R.id.btn_submit).performClick();
        TestServer.await(() -> main.findViewById(R.id.ll_code_genration).getVisibility() == View.VISIBLE);
        // The group was ticked but the switch was off when submitting, so nothing reaches the
        // group.
        assertEquals(0, TestServer.post("getAllimages.php", "groupid", groupId).getJSONArray("data").length());
    }

    /** FileProvider keeps the first external root it saw, but the host gives each test a new one. */
    static void forgetFileProviderRoots() throws Exception {
        // The static field is read with a null target, and setAccessible lets the reflective read
        // ignore the field's access modifier.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A gallery item whose provider gives no row, so no file path. */
    static Uri pathlessPicture() {
        Uri uri = Uri.parse("content://com.example.photos/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_id"));
        // A single _id column with zero rows means any query on the uri finds nothing.
        cursor.setResults(new Object[0][]);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        return uri;
    }

    /** A 200x100 picture, left half red, right half blue. */
    private static void picture(File file, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The whole picture starts blue, and the loop below paints the columns x 0 to 99 red.
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        // mkdirs creates the EcgNow folder or any other parent folder on first use.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the JPEG output as close as the format allows, which the near()
            // checks then tolerate.
            b.compress(format, 100, out);
        }
    }

    private void pickFromGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.rltGallery).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The gallery click must open a chooser that wraps an ACTION_PICK intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(Environment.getExternalStorageDirectory(), "gallery.png");
        picture(png, Bitmap.CompressFormat.PNG);
        // A file uri to the PNG is handed back as the pick result.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_capture_view).getVisibility());
    }

    /** Gallery picture -> Done -> Edit: the patient details form. */
    private void toPatientDetails() throws Exception {
        pickFromGallery();
        main.findViewById(R.id.btn_done).performClick();
        main.findViewById(R.id.imgEdit).performClick();
        // The form is loaded after the background save, so the test waits until its submit button
        // exists.
        TestServer.await(() -> main.findViewById(R.id.btn_submit) != null);
    }

    /** Turns group sharing on and ticks the user's one group once it is listed. */
    private void tickTheOnlyGroup() {
        ((Switch) main.findViewById(R.id.swt_enable_group)).setChecked(true);
        ListView groups = main.findViewById(R.id.lstGroup);
        // The group list is filled from the server, so the test waits until the adapter holds
        // exactly the single group.
        TestServer.await(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        // populateItems creates the list's child views, so getChildAt(0) has a view to click.
        shadowOf(groups).populateItems();
        groups.performItemClick(groups.getChildAt(0), 0, 0);
    }

    private void chooseRatio(int item) {
        main.findViewById(R.id.aspect_ratio).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The index is a position in the aspect-ratio dialog's list, such as 1 for Square and 8
        // for Cancel in the tests above.
        shadowOf(dialog).clickOnItem(item);
    }

    private Bitmap doneBitmap() {
        ImageView normal = main.findViewById(R.id.normalImageView);
        // Done puts its result into the plain image view as a BitmapDrawable.
        return ((BitmapDrawable) normal.getDrawable()).getBitmap();
    }

    private static void near(int expected, int actual) {
        // This sums the absolute differences of the red, green and blue channels, ignoring alpha.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // A sum under 60 counts as the same colour, allowing for small shifts from compression,
        // and the message shows both values in hex.
        assertTrue(Integer.toHexString(actual) + " not near " + Integer.toHexString(expected), d < 60);
    }
}
