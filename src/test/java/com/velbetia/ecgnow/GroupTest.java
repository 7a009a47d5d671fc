/*
 * Drives MainActivity's group screens under Robolectric against TestServer: users and groups are
 * made on the server first, then the test clicks through the fragments and checks both the screens
 * and what the server stores. Each test calls openGroups, which logs in, builds the activity and
 * stores it in main and controller; recreate() replaces main, so every helper reads the current
 * instance. shown, view and list always resolve through whatever fragment sits in
 * fragment_container. list waits for an adapter with an exact row count, which is how the tests
 * sync with loads that finish later. groups() asks the server directly, so stored member lists are
 * checked apart from the UI.
 */
package com.velbetia.ecgnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;
import com.velbetia.ecgnow.ui.activity.MainActivity;
import com.velbetia.ecgnow.ui.fragment.CreateGroupFragment;
import com.velbetia.ecgnow.ui.fragment.EditGroupFragment;
import com.velbetia.ecgnow.ui.fragment.GroupFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Groups (jobs 16-18) through MainActivity for a logged-in user: the list and a group's images,
 * creating a group, editing and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Relative path, resolved against the working directory of the test run; it gives the gallery
     * pick a real file URI.
     */
    private static final File PNG = new File("src/main/res/drawable/placeholder.png");
    /**
     * Reassigned after each controller.recreate(), so the helpers never touch a destroyed
     * activity.
     */
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Robolectric does not create manifest content providers by itself, so PicassoProvider is
        // set up by hand before any row loads a picture.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void listShowsOwnAndJoinedGroupsAndAGroupsImages() throws Exception {
        JSONObject me = TestServer.newUser("Lister"), sender = TestServer.newUser("Sender"),
                other = TestServer.newUser("Other");
        // Three groups: one the user owns, one the user only joined, and one with no link to the
        // user, which must not be listed.
        String mine = newGroup("Mine", me, sender);
        newGroup("Joined", other, me);
        newGroup("Others", other, sender); // neither made by the user nor joined
        // Ties one uploaded image from sender to the user's own group, so opening that group later
        // shows exactly one image row with sender's name.
        TestServer.upload("submit.php", "uploadedfile", "userid", id(sender), "code", "AB123", "groupId", mine);

        openGroups(me);
        // Exactly two rows, the owned group first and the joined one second; the third group is
        // left out.
        ListView list = list(R.id.listview, 2);
        assertEquals("Mine", text(row(list, 0), R.id.txtName));
        assertEquals("Joined", text(row(list, 1), R.id.txtName));
        ImageView image = row(list, 0).findViewById(R.id.imgView);
        // The row starts with a placeholder, and its drawable becomes a PicassoDrawable once
        // Picasso has taken over the image view, which is what the wait checks for.
        TestServer.await(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // Clicking a group row shows the image panel and loads that group's images.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(View.VISIBLE, view(R.id.rltGroupMember).getVisibility());
        ListView images = list(R.id.lstGroupMember, 1);
        assertEquals(sender.getString("name"), text(row(images, 0), R.id.txtName));

        // The back arrow hides the images panel and shows the group list again.
        main.findViewById(R.id.imgBackGroupImages).performClick();
        assertEquals(View.GONE, view(R.id.rltGroupMember).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rltGroup).getVisibility());

        // A group without images shows none of the last group's.
        list.performItemClick(row(list, 1), 1, 1);
        // The toast marks that the answer for the imageless group has arrived; only then is the
        // adapter checked, and it must be null rather than still holding the first group's row.
        TestServer.await(() -> "No images found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) view(R.id.lstGroupMember)).getAdapter());
    }

    @Test
    public void groupScreensSurviveTheActivityBeingRecreated() throws Exception {
        JSONObject me = TestServer.newUser("Turner"), member = TestServer.newUser("Member");
        String team = newGroup("Team", me, member);
        TestServer.upload("submit.php", "uploadedfile", "userid", id(member), "code", "CD456", "groupId", team);
        openGroups(me);
        // The info icon in a row opens EditGroupFragment for that group; the activity is then
        // recreated while that screen is showing.
        row(list(R.id.listview, 1), 0).findViewById(R.id.txtInfo).performClick();
        TestServer.await(() -> shown() instanceof EditGroupFragment);
        main = controller.recreate().get();

        // Recreated while a group's images are on their way.
        main.findViewById(R.id.lnrGroup).performClick();
        TestServer.await(() -> shown() instanceof GroupFragment);
        ListView groups = list(R.id.listview, 1);
        // Keeps the dialog shown while the list loaded, so the loop below can tell when a
        // different one appears.
        Dialog listing = ShadowDialog.getLatestDialog();
        groups.performItemClick(row(groups, 0), 0, 0);
        // Runs the main looper one task at a time until a new dialog, the one shown while the
        // group's images load, takes over; draining the whole queue could let the answer arrive
        // before the recreate.
        while (ShadowDialog.getLatestDialog() == listing) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the answer may be queued behind
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The activity is recreated while the loading dialog is up; the test passes only once that
        // dialog is closed, despite its activity being gone.
        main = controller.recreate().get();
        TestServer.await(() -> !loading.isShowing());
    }

    @Test
    public void createGroupWithPictureAndTwoSearchedMembers() throws Exception {
        // The nanoTime suffix makes the search word unique, so searching for it below matches only
        // the two users made here (two rows expected).
        String word = "Cg" + System.nanoTime();
        JSONObject me = TestServer.newUser("Creator"), one = TestServer.newUser(word + " One"),
                two = TestServer.newUser(word + " Two");
        openGroups(me);
        // Waiting for the empty list makes sure GroupFragment has finished loading before the
        // new-group button is clicked.
        list(R.id.listview, 0);
        main.findViewById(R.id.imgNewGroup).performClick();
        TestServer.await(() -> shown() instanceof CreateGroupFragment);
        ((EditText) view(R.id.edGroupName)).setText("Team " + word);

        // picture from the gallery, the result delivered as the system does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the storage permission granted, the button opens a chooser; item 1 is the gallery
        // and item 0 the camera.
        view(R.id.btnChooseFile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The started intent is a chooser, so the ACTION_PICK intent is read from its
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The first result carries the URI from EcgTest.pathlessPicture(); the fragment must get
        // through it, and the picture is then picked again from a plain file URI.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(EcgTest.pathlessPicture()));
        view(R.id.btnChooseFile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PNG)));
        // A picture has been accepted only once imgGroup is visible.
        assertEquals(View.VISIBLE, view(R.id.imgGroup).getVisibility());

        // The camera opened and cancelled leaves the gallery picture to send.
        EcgTest.forgetFileProviderRoots();
        // The camera branch needs both permissions and the camera feature to reach the capture
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        view(R.id.btnChooseFile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled capture with null data must leave the gallery picture in place; the create
        // at the end still succeeds.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        // no members yet
        view(R.id.btnCreateGroup).performClick();
        // Name and picture are set but no member is chosen, so create must refuse with this
        // dialog.
        assertEquals("All fields are compulsory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        view(R.id.btnAddMembers).performClick();
        view(R.id.imgSearch).performClick();
        // An empty keyword only toasts; no search is made.
        assertEquals("No search keyword", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.edSearch)).setText(word);
        view(R.id.imgSearch).performClick();
        // Both users named with the unique word are found; clicking each row selects it.
        ListView found = list(R.id.lstMember, 2);
        found.performItemClick(row(found, 0), 0, 0);
        found.performItemClick(row(found, 1), 1, 1);
        view(R.id.btnAdd).performClick();
        // The add-members button label shows how many were chosen, here two.
        assertEquals("2 MEMBERS", ((Button) view(R.id.btnAddMembers)).getText().toString());

        view(R.id.btnCreateGroup).performClick();
        TestServer.await(() -> shown() instanceof GroupFragment);
        assertEquals("Team " + word, text(row(list(R.id.listview, 1), 0), R.id.txtName));
        // The server stores members as ids joined by commas in the order they were picked, for
        // example "12,13" for users 12 and 13.
        assertEquals(id(one) + "," + id(two), groups(me).getJSONObject(0).getString("member_Id"));
    }

    @Test
    public void editSwapsAMemberThenDeleteRemovesTheGroup() throws Exception {
        String word = "Ed" + System.nanoTime();
        JSONObject me = TestServer.newUser("Editor"), gone = TestServer.newUser("Gone"),
                stays = TestServer.newUser("Stays"), added = TestServer.newUser(word);
        // Members are given in the order gone then stays, and the edit list shows them in that
        // order.
        newGroup("Team", me, gone, stays);
        openGroups(me);
        row(list(R.id.listview, 1), 0).findViewById(R.id.txtInfo).performClick();
        TestServer.await(() -> shown() instanceof EditGroupFragment);
        ListView members = list(R.id.listMember, 2);
        assertEquals(gone.getString("name"), text(row(members, 0), R.id.txtName));

        // The row's delete icon asks for confirmation, and yes() accepts it; only then does the
        // row go, leaving one.
        row(members, 0).findViewById(R.id.imgDelete).performClick();
        yes();
        assertEquals(1, members.getAdapter().getCount());
        assertEquals(stays.getString("name"), text(row(members, 0), R.id.txtName));

        // Searching for the unique word finds just the new user, who is selected and added back to
        // the member list, making two rows again.
        view(R.id.btnAddMem).performClick();
        ((EditText) view(R.id.edSearch)).setText(word);
        view(R.id.imgSearch).performClick();
        ListView found = list(R.id.lstMember, 1);
        found.performItemClick(row(found, 0), 0, 0);
        view(R.id.btnAdd).performClick();
        assertEquals(2, members.getAdapter().getCount());

        view(R.id.btnUpdate).performClick();
        TestServer.await(() -> shown() instanceof GroupFragment);
        // After the update the removed member is gone and the added one follows the one who
        // stayed.
        assertEquals(id(stays) + "," + id(added), groups(me).getJSONObject(0).getString("member_Id"));

        row(list(R.id.listview, 1), 0).findViewById(R.id.txtInfo).performClick();
        TestServer.await(() -> shown() instanceof EditGroupFragment);
        // Deleting from the edit screen also needs confirming; the app then returns to an empty
        // list, and the server lists no groups for the user.
        main.findViewById(R.id.imgDeleteGroup).performClick();
        yes();
        TestServer.await(() -> shown() instanceof GroupFragment);
        list(R.id.listview, 0);
        assertEquals(0, groups(me).length());
    }

    /**
     * Logs in before building the activity, runs it through the full lifecycle with setup(), then
     * opens the group entry and waits for GroupFragment.
     */
    private void openGroups(JSONObject user) throws Exception {
        TestServer.logIn(user);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.lnrGroup).performClick();
        TestServer.await(() -> shown() instanceof GroupFragment);
    }

    /** Confirms the latest dialog (its button click arrives through the main looper). */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the looper to empty so the work posted by the click is done before yes() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment in the container, or null before the first transaction lands.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        // Throws NullPointerException if the fragment has no view yet; list checks getView() first
        // for that reason.
        return shown().getView().findViewById(id);
    }

    /** The shown fragment's list once its adapter holds count rows. */
    private ListView list(int id, int count) {
        // View and adapter are looked up again on every poll, because the fragment and its adapter
        // can be replaced while waiting.
        TestServer.await(() -> shown().getView() != null && ((ListView) view(id)).getAdapter() != null
                && ((ListView) view(id)).getAdapter().getCount() == count);
        return (ListView) view(id);
    }

    private static View row(ListView list, int i) {
        // A ListView creates child rows only when laid out; populateItems forces that, so
        // getChildAt(i) can return row i.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String id(JSONObject user) throws Exception {
        return user.getString("id");
    }

    private static JSONArray groups(JSONObject user) throws Exception {
        // Reads the user's groups from the server each time, so a check sees what was stored
        // rather than what the screen shows.
        return TestServer.post("getAllgroup.php", "userid", id(user)).getJSONArray("data");
    }

    /** A group made on the server by owner with the given members; returns its id. */
    private static String newGroup(String name, JSONObject owner, JSONObject... members) throws Exception {
        // Joins member ids with commas and no leading comma: ids 5 and 9 give "5,9"; no members
        // gives an empty string.
        StringBuilder ids = new StringBuilder();
        for (JSONObject m : members) {
            ids.append(ids.length() == 0 ? "" : ",").append(id(m));
        }
        // Upload names groupimage as the picture field and returns the answer's data field, which
        // the tests use as the new group's id.
        return TestServer.upload("create_group.php", "groupimage", "userid", id(owner), "otherid", ids.toString(),
                "groupname", name).getString("data");
    }
}
