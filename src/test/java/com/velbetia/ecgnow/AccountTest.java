/*
 * Drives the account screens from start to finish under Robolectric against a running test server.
 * Each test builds real activities, types into their fields, clicks, and then checks three things:
 * what the UI shows, what ended up in the shared preferences, and what the server returns when
 * queried directly. Actions that reach the server finish off the main thread, so the checks wait
 * with TestServer.await on a started activity or a toast count rather than asserting at once. The
 * helpers cover typing, running the main looper, reading the latest alert and a direct login call,
 * plus building a logged-in MainActivity with a drawer item already clicked.
 */
package com.velbetia.ecgnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.velbetia.ecgnow.notification.MyFirebaseMessagingService;
import com.velbetia.ecgnow.ui.activity.LoginRegisterActivity;
import com.velbetia.ecgnow.ui.activity.MainActivity;
import com.velbetia.ecgnow.ui.fragment.ChangePasswordFragment;
import com.velbetia.ecgnow.ui.fragment.EditProfileFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Accounts: register, login and their refusals, logout, edit profile, change password, and the
 * push token reaching the server (through the server replacement).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * These are the same preferences the app reads, so values written here are visible to every
     * activity built in a test.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any activity or direct post is made.
        TestServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is already stored when the activities built
        // later read it.
        prefs.edit().putBoolean(CommonKeys.ISFIRSTTIME, false).commit();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static View root(android.app.Activity a) {
        // android.R.id.content is the root of the activity's content views, which is where the
        // form fields live.
        return a.findViewById(android.R.id.content);
    }

    private static void idle() {
        // This runs every task already posted to the main looper, such as a fragment transaction
        // triggered by a drawer click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void awaitToasts(int count) {
        // The toast count is cumulative within a test, so the second server answer in one test is
        // awaited with count 2.
        TestServer.await(() -> ShadowToast.shownToastCount() >= count);
    }

    private static JSONObject login(String email, String password) throws Exception {
        // This posts straight to the server and bypasses the UI, so its answer shows what was
        // actually stored.
        return TestServer.post("login.php", "email", email, "password", password);
    }

    /** A fresh logged-in user on the main screen, with the drawer item clicked. */
    private static MainActivity mainWith(JSONObject user, int drawerItem) throws Exception {
        TestServer.logIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing 0 means no drawer item is clicked, leaving MainActivity on its first screen.
        if (drawerItem != 0) {
            main.findViewById(drawerItem).performClick();
            idle();
        }
        return main;
    }

    @Test
    public void registerThenLogin() throws Exception {
        // nanoTime makes each run's address distinct, so the registration never reuses an earlier
        // address.
        String email = "reg" + System.nanoTime() + "@example.com";
        LoginRegisterActivity reg = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        reg.findViewById(R.id.txtGoRegister).performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.lnrRegister).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.lnrLogin).getVisibility());
        type(root(reg), R.id.edRegName, "Reg User");
        type(root(reg), R.id.edRegEmail, email);
        type(root(reg), R.id.edRegPhone, "5550199");
        type(root(reg), R.id.edRegPassword, "pass1");
        reg.findViewById(R.id.btnRegister).performClick();
        // Registration answers asynchronously, so the test waits until an activity start has been
        // recorded.
        TestServer.await(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        String id = prefs.getString(CommonKeys.PROFILEID, "");
        // The id saved on the device must match the one the server returns for the same
        // credentials.
        assertEquals(login(email, "pass1").getJSONObject("user").getString("id"), id);
        assertEquals("Reg User", prefs.getString(CommonKeys.PROFILENAME, ""));
        assertEquals("5550199", prefs.getString(CommonKeys.PROFILEPHONE, ""));

        // Login (not yet logged in: the form shows) stores the user again.
        prefs.edit().remove(CommonKeys.PROFILEID).remove(CommonKeys.PROFILEEMAIL).commit();
        LoginRegisterActivity log = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        type(root(log), R.id.edLoginEmail, email);
        type(root(log), R.id.edLoginPassword, "pass1");
        log.findViewById(R.id.btnLogin).performClick();
        TestServer.await(() -> shadowOf(log).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        assertTrue(log.isFinishing());
        assertEquals(id, prefs.getString(CommonKeys.PROFILEID, ""));
        assertEquals(email, prefs.getString(CommonKeys.PROFILEEMAIL, ""));
    }

    @Test
    public void loginRefusesEmptyFieldThenWrongPassword() throws Exception {
        String email = TestServer.newUser("Wrong Pass").getString("email");
        LoginRegisterActivity log = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        type(root(log), R.id.edLoginEmail, email);
        log.findViewById(R.id.btnLogin).performClick();
        // The refusal happens before anything is posted, so this alert is shown at once.
        assertEquals("All fields are compulsory", latestAlert());
        // Nothing posted: no progress dialog replaces the alert, no answer arrives.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("All fields are compulsory", latestAlert());
        assertEquals(0, ShadowToast.shownToastCount());

        type(root(log), R.id.edLoginPassword, "not-secret");
        log.findViewById(R.id.btnLogin).performClick();
        // With both fields filled, the login reaches the server and the refusal arrives as the
        // first toast.
        awaitToasts(1);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        // Neither an activity start nor finishing follows a refused login.
        assertNull(shadowOf(log).getNextStartedActivity());
        assertFalse(log.isFinishing());
    }

    @Test
    public void logoutReturnsToLoginForm() throws Exception {
        MainActivity main = mainWith(TestServer.newUser("Log Out"), R.id.lnrLogout);
        // The default true would make this check fail if the key were missing, so it passes only
        // when logout stored false.
        assertFalse(prefs.getBoolean(CommonKeys.ISLOGIN, true));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Building the login screen from the very intent MainActivity started shows that it opens
        // on the form and does not close itself.
        LoginRegisterActivity log = Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get();
        assertFalse(log.isFinishing());
        assertEquals(View.VISIBLE, log.findViewById(R.id.lnrLogin).getVisibility());
    }

    @Test
    public void editProfileSavedAndRoleKeptOnResubmit() throws Exception {
        JSONObject user = TestServer.newUser("Edit Me");
        MainActivity main = mainWith(user, R.id.lnrEditProfile);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof EditProfileFragment);
        View v = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        Button role = v.findViewById(R.id.profile_role);
        // A new user has no role yet, so submitting straight away must be refused.
        assertEquals("Select Role", role.getText().toString());
        v.findViewById(R.id.btn_submit).performClick();
        assertEquals("All fields are compulsory", latestAlert());

        role.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 1 of the role chooser is the one shown as Doctor.
        shadowOf(chooser).clickOnItem(1);
        assertEquals("Doctor", role.getText().toString());
        type(v, R.id.profile_name, "Edited Name");
        type(v, R.id.profile_territory, "North");
        v.findViewById(R.id.privacy_private).performClick();
        v.findViewById(R.id.btn_submit).performClick();
        awaitToasts(1);
        assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());
        // The direct login reads the stored row back with the password the test server's users are
        // given.
        JSONObject row = login(user.getString("email"), "secret").getJSONObject("user");
        assertEquals("Edited Name", row.getString("name"));
        assertEquals("Doctor", row.getString("role"));
        assertEquals("North", row.getString("territory"));
        assertEquals("private", row.getString("privacy"));
        assertEquals("Edited Name", prefs.getString(CommonKeys.PROFILENAME, ""));
        assertEquals("Doctor", prefs.getString(CommonKeys.PROFILEROLE, ""));
        assertEquals("North", prefs.getString(CommonKeys.PROFILETERRITORY, ""));

        // Reopened: prefilled from prefs; a resubmit keeps the stored role.
        main.findViewById(R.id.lnrEditProfile).performClick();
        idle();
        View again = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Doctor", ((Button) again.findViewById(R.id.profile_role)).getText().toString());
        assertEquals("Edited Name", ((EditText) again.findViewById(R.id.profile_name)).getText().toString());
        type(again, R.id.profile_territory, "South");
        again.findViewById(R.id.btn_submit).performClick();
        awaitToasts(2);
        row = login(user.getString("email"), "secret").getJSONObject("user");
        assertEquals("South", row.getString("territory"));
        // The role and privacy were not touched on this screen, so they must survive the resubmit
        // unchanged.
        assertEquals("Doctor", row.getString("role"));
        assertEquals("private", row.getString("privacy"));
    }

    @Test
    public void changePasswordRefusesMismatchThenChanges() throws Exception {
        JSONObject user = TestServer.newUser("Change Pass");
        MainActivity main = mainWith(user, R.id.lnrChangePassword);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ChangePasswordFragment);
        View v = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        type(v, R.id.edOldPassword, "secret");
        type(v, R.id.edNewPassword, "newpass");
        type(v, R.id.edRePassword, "newpasz");
        v.findViewById(R.id.btn_update).performClick();
        // The mismatch is caught locally, so this toast is already shown without waiting.
        assertEquals("Password mismatch", ShadowToast.getTextOfLatestToast());

        type(v, R.id.edRePassword, "newpass");
        v.findViewById(R.id.btn_update).performClick();
        // This waits for the second toast, the first being the mismatch message.
        awaitToasts(2);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // A successful change clears the old password field.
        assertEquals("", ((EditText) v.findViewById(R.id.edOldPassword)).getText().toString());
        // With this server a status of 1 means the login was refused and 0 means it was accepted,
        // so the old password fails and the new one works.
        assertEquals("1", login(user.getString("email"), "secret").getString("status"));
        assertEquals("0", login(user.getString("email"), "newpass").getString("status"));
    }

    @Test
    public void newTokenReachesServerAndMessageIsBroadcast() throws Exception {
        JSONObject owner = TestServer.newUser("Group Owner");
        JSONObject user = TestServer.newUser("Token User");
        // Putting the user into the owner's group makes the user's device token appear in the
        // owner's group listing.
        TestServer.upload("create_group.php", "groupimage", "userid", owner.getString("id"),
                "otherid", user.getString("id"), "groupname", "Token group");
        mainWith(user, 0);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The token is stored locally at once, while the server update runs in the background and
        // is awaited below.
        service.onNewToken("tok-123");
        assertEquals("tok-123", prefs.getString("fcm_token", ""));
        String ownerId = owner.getString("id");
        TestServer.await(() -> "tok-123".equals(memberToken(ownerId)));

        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("message", "hi").build());
        Intent shown = null;
        // The last matching broadcast is kept, and if none matches, shown stays null and the next
        // line fails.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.androidhive.pushnotifications.DISPLAY_MESSAGE".equals(i.getAction())) {
                shown = i;
            }
        }
        assertEquals("hi", shown.getStringExtra("message"));
        // The broadcast is limited to the app's own package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), shown.getPackage());
    }

    /** The device_token of the first member of the owner's first group, as the server shows it. */
    private static String memberToken(String ownerId) {
        try {
            // Only the group at index 0 and its member at index 0 are read, which the single group
            // created in the test makes well defined.
            return TestServer.post("getAllgroup.php", "userid", ownerId).getJSONArray("data").getJSONObject(0)
                    .getJSONArray("member_details").getJSONObject(0).getString("device_token");
        } catch (Exception e) {
            // Any failure is wrapped in an unchecked AssertionError so callers need not declare
            // it, and it fails the test with its cause attached.
            throw new AssertionError(e);
        }
    }
}
