/*
 * Exercises MainActivity's history, tutorial, drawer, about, help, back and logout paths,
 * WelcomeActivity's pager, and the static helpers DialogAppRater, CheckUpdate, ToastUtil and
 * WakeLocker, all under Robolectric. Clicks that change fragments or press dialog buttons post
 * their work to the main looper, so tests call idle() after them; answers from the server are
 * waited for with TestServer.await. Shared helpers read the fragment in fragment_container and the
 * title text, find which of the five page dots is black, and flatten a view tree into "text|"
 * pieces so a whole list row can be compared as one string.
 */
package com.velbetia.ecgnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;
import com.velbetia.ecgnow.Utile.CheckUpdate;
import com.velbetia.ecgnow.Utile.DialogAppRater;
import com.velbetia.ecgnow.notification.WakeLocker;
import com.velbetia.ecgnow.permission.ToastUtil;
import com.velbetia.ecgnow.ui.activity.LoginRegisterActivity;
import com.velbetia.ecgnow.ui.activity.MainActivity;
import com.velbetia.ecgnow.ui.activity.WelcomeActivity;
import com.velbetia.ecgnow.ui.fragment.HistoryFragment;
import com.velbetia.ecgnow.ui.fragment.HomeFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashSet;

/** History, welcome, tutorial, drawer, about, help, back, and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    // Counts CheckUpdate's answers: its onSuccess asks isFinishing() first.
    public static class Probe extends Activity {
        /**
         * Also counts calls made by the activity lifecycle, so the test reads it before check()
         * and waits for a rise.
         */
        int asked;

        @Override
        public boolean isFinishing() {
            asked++;
            return super.isFinishing();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void historyListsSentEcgsOpensOneAndBackClosesIt() throws Exception {
        // Robolectric does not start manifest providers on its own; history rows load pictures
        // through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        JSONObject user = TestServer.newUser("History Owner");
        TestServer.logIn(user);
        // Two ECGs with different patients and codes; every other field is fixed in submit, so
        // each row's text is known in advance.
        submit(user.getString("id"), "Ann Patient", "61", "HAAAA");
        submit(user.getString("id"), "Bob Patient", "47", "HBBBB");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.lnrHistory).performClick();
        idle();
        assertEquals("History", title(main));
        ListView list = main.findViewById(R.id.lstHistory);
        // Waits until both rows exist as children; a set comparison follows because the row order
        // is not fixed.
        TestServer.await(() -> list.getChildCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList(
                        "Ann Patient|Age: 61|BP: 120/80|HR: 72|Pain score: 4|Code: HAAAA|",
                        "Bob Patient|Age: 47|BP: 120/80|HR: 72|Pain score: 4|Code: HBBBB|")),
                new HashSet<>(Arrays.asList(texts(list.getChildAt(0)), texts(list.getChildAt(1)))));

        View picture = main.findViewById(R.id.rltHistoryImage);
        // Clicking a row opens its picture panel on top of the list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The first back only closes the picture and stays on History; the second returns to the
        // Home fragment, tagged "Home".
        main.onBackPressed();
        assertEquals(View.GONE, picture.getVisibility());
        assertTrue(fragment(main) instanceof HistoryFragment);
        main.onBackPressed();
        idle();
        assertTrue(fragment(main) instanceof HomeFragment);
        assertEquals("Home", fragment(main).getTag());

        // Recreated on this screen: the restored one, which the new Home replaces, asks again.
        main.findViewById(R.id.lnrHistory).performClick();
        idle();
        // Recreated while on History; the sleep then idle lets a late answer from the server
        // arrive and run, and the test passes if nothing fails on that way.
        controller.recreate();
        Thread.sleep(500);
        idle();
    }

    @Test
    public void welcomeDotsFollowThePageAndTheLabelLeadsToLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.bgViewPager);
        TextView label = welcome.findViewById(R.id.txtSkipp);
        // Five pages, matching the five dots that blackDot checks.
        assertEquals(5, pager.getAdapter().getCount());
        View root = welcome.getWindow().getDecorView();
        assertEquals(0, blackDot(root));
        // Pages are visited forward, then back to 0, then straight to 4, so the dot and label must
        // follow jumps both ways; only the last page, index 4, reads "let's go >>".
        for (int page : new int[] {1, 2, 3, 4, 0, 4}) {
            pager.setCurrentItem(page, false);
            idle();
            assertEquals(page, blackDot(root));
            assertEquals(page == 4 ? "let's go >>" : "skip >>", label.getText().toString());
        }
        // The label starts the login screen and finishes the welcome activity.
        label.performClick();
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void tutorialNextAndPreviousTurnThePage() {
        MainActivity main = start();
        main.findViewById(R.id.lnrTutorial).performClick();
        idle();
        assertEquals("Tutorial", title(main));
        ViewPager pager = main.findViewById(R.id.bgViewPager);
        // The dots are looked up inside the fragment container, where the tutorial pager lives.
        View page = main.findViewById(R.id.fragment_container);
        // Next turns to page 1 and moves the black dot with it; Previous turns back to 0.
        main.findViewById(R.id.txtNext).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, blackDot(page));
        main.findViewById(R.id.txtPrevious).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, blackDot(page));
    }

    @Test
    public void drawerOpensAboutAndHelpBackGoesHomeLogoutLeaves() {
        MainActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // This image opens the navigation drawer from the start edge.
        main.findViewById(R.id.imgAdd).performClick();
        TestServer.await(() -> { // the slide moves in computeScroll, a drawing step Robolectric skips
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // The advance version entry stays hidden in the drawer.
        assertEquals(View.GONE, main.findViewById(R.id.lnrAdvanceVersion).getVisibility());

        main.findViewById(R.id.lnrAboutus).performClick();
        idle();
        assertEquals("About us", title(main));
        assertEquals("v1.0", ((TextView) main.findViewById(R.id.txtAppVersion)).getText().toString());
        main.findViewById(R.id.txtPrivacyPolicy).performClick();
        // The privacy policy text opens a browser intent for the policy page.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://vendor.example/PrivacyPolicy.html", web.getDataString());

        main.findViewById(R.id.lnrHelp).performClick();
        idle();
        assertEquals("Help", title(main));
        // Back from Help returns to the Home fragment rather than leaving the app.
        main.onBackPressed();
        idle();
        assertEquals("Home", fragment(main).getTag());

        // Logout starts the login screen, finishes MainActivity and writes ISLOGIN as false; the
        // read defaults to true, so false proves the value was written.
        main.findViewById(R.id.lnrLogout).performClick();
        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(main.getSharedPreferences(CommonKeys.SHAREDPREF, 0).getBoolean(CommonKeys.ISLOGIN, true));
    }

    @Test
    public void backOnHomeAsksToQuit() {
        MainActivity main = start();
        main.onBackPressed();
        // Back on Home asks before quitting; the negative button only closes the dialog, and the
        // positive one finishes the activity.
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit App?", shadowOf(quit).getMessage().toString());
        click(quit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void raterAsksAfterFiveLaunchesAndThreeDaysUntilNoThanks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The preferences file DialogAppRater reads its first-launch date from.
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        // The first launch records the date, which is then moved ten days back; after the loop
        // there are four launches, too few even though ten days have passed.
        DialogAppRater.app_launched(activity);
        firstLaunchDaysAgo(prefs, 10);
        for (int i = 2; i <= 4; i++) {
            DialogAppRater.app_launched(activity);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // too few launches
        // A fifth launch with the first one only two days back is still too early; moving it to
        // four days back makes the sixth launch ask.
        firstLaunchDaysAgo(prefs, 2);
        DialogAppRater.app_launched(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // fifth launch, too early
        firstLaunchDaysAgo(prefs, 4);
        DialogAppRater.app_launched(activity);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate EcgNow", shadowOf(rate).getTitle().toString());

        // Later closes the dialog without stopping future prompts, so the next launch shows a new
        // dialog.
        click(rate, AlertDialog.BUTTON_NEUTRAL); // Later: asked again next launch
        DialogAppRater.app_launched(activity);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(rate, again);
        click(again, AlertDialog.BUTTON_NEGATIVE); // No thanks: never again
        DialogAppRater.app_launched(activity);
        DialogAppRater.app_launched(activity);
        // After No thanks two more launches show no new dialog: the latest is still the dismissed
        // one.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.isShowing());
    }

    @Test
    public void updateDialogOnlyWhenTheServerVersionDiffers() throws Exception {
        Probe activity = Robolectric.buildActivity(Probe.class).setup().get();
        // Baseline taken after setup, since setup itself may call isFinishing.
        int asked = activity.asked;
        CheckUpdate.check(activity); // server "1.0", installed "1.0"
        TestServer.await(() -> activity.asked > asked);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The installed version now differs from the server's, so the next check must show the
        // update dialog.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .versionName = "0.9";
        CheckUpdate.check(activity);
        // The answer waits for the main thread while the garbage collector runs: it still comes.
        Thread.sleep(1000);
        System.gc();
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(update).getTitle().toString());
        // Accepting the update opens the app's store page through a view intent.
        click(update, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velbetia.ecgnow", store.getDataString());
    }

    @Test
    public void toastUtilShowsTheMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtil.show(activity, "Saved to history");
        idle();
        // Toasts are drawn in windows the window manager holds, so their text is read from every
        // view it has added.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        StringBuilder shown = new StringBuilder();
        for (View view : windows.getViews()) {
            shown.append(texts(view));
        }
        // The message carries all shown text, so a failure shows what was drawn instead.
        assertTrue(shown.toString(), shown.toString().contains("Saved to history|"));
    }

    @Test
    public void wakeLockerHoldsOneLockAtATime() {
        Context app = RuntimeEnvironment.getApplication();
        // A second acquire releases the first lock and holds a new one, so at most one is held;
        // release drops it.
        WakeLocker.acquire(app);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        WakeLocker.acquire(app);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertFalse(first.isHeld());
        assertTrue(second.isHeld());
        WakeLocker.release();
        assertFalse(second.isHeld());
        WakeLocker.release(); // nothing held: no error
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the Home fragment is in place before the test starts clicking.
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's work is posted, so the looper is run before the dialog's effects are
        // checked.
        idle();
    }

    private static Fragment fragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txt_fragment_title)).getText().toString();
    }

    private static void firstLaunchDaysAgo(SharedPreferences prefs, int days) {
        // The long literal keeps the product long; as int it would overflow from 25 days on. Four
        // days gives 345,600,000 ms back. commit() writes at once, so the next app_launched sees
        // the date.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - days * 86400000L).commit();
    }

    /** The index of the one black dot; the other four must be white. */
    private static int blackDot(View root) {
        int[] dots = {R.id.imgView1, R.id.imgView2, R.id.imgView3, R.id.imgView4, R.id.imgView5};
        int black = -1;
        for (int i = 0; i < dots.length; i++) {
            // The resource the dot's drawable was made from, read through its shadow, tells black
            // from white.
            int drawn = shadowOf(((ImageView) root.findViewById(dots[i])).getDrawable()).getCreatedFromResId();
            if (drawn == R.drawable.splsh_info_black) {
                // A second black dot fails here, since black is then no longer -1; with no black
                // dot the method returns -1, which never equals a page.
                assertEquals(-1, black);
                black = i;
            } else {
                assertEquals(R.drawable.splsh_info_white, drawn);
            }
        }
        return black;
    }

    /** Every TextView's text in the tree, each followed by "|". */
    private static String texts(View view) {
        // Buttons and edit texts are TextViews too, so their text is taken and their children are
        // not walked.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test in the condition makes a view that is neither a TextView nor a group
        // give an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Sends an ECG for the user through submit.php. */
    private static void submit(String userId, String patient, String age, String code) throws Exception {
        // The upload must answer status "0", the value taken as accepted; groupId is empty so the
        // ECG belongs to no group, and the other vitals are fixed so the history rows have known
        // text.
        assertEquals("0", TestServer.upload("submit.php", "uploadedfile", "userid", userId, "incident_Id", patient,
                "age", age, "bp", "120/80", "hr", "72", "pain_score", "4", "regular", "1", "central", "0",
                "code", code, "groupId", "", "paid", "0").getString("status"));
    }
}
