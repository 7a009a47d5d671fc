/*
 * Walks the app's start-up path under Robolectric against the local server. Each screen is built
 * from the intent the previous one started, and the test checks where that intent points. The
 * first launch runs on the fresh preferences Robolectric gives each test. The second launch
 * differs only by the login flag, which is written directly into shared preferences. The steps
 * depend on one another, so their order must be kept.
 */
package com.velbetia.ecgnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velbetia.ecgnow.ui.activity.LoginRegisterActivity;
import com.velbetia.ecgnow.ui.activity.MainActivity;
import com.velbetia.ecgnow.ui.activity.WelcomeActivity;
import com.velbetia.ecgnow.ui.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher activity routes a first run to the welcome pages, then to its login
 * screen, and a logged-in user to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // start() returns at once after the first call, so calling it before every test only
        // starts one server.
        TestServer.start();
    }

    @Test
    public void launcherRoutesFirstRunThenLoginThenMain() {
        LoginRegisterActivity first = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        // The started intent is captured and passed to the next build, so each screen receives
        // exactly what its predecessor sent.
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Finishing shows the launcher removes itself rather than staying under the welcome
        // screen.
        assertTrue(first.isFinishing());
        System.out.println("Launcher started: " + next.getComponent().getShortClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        welcome.findViewById(R.id.txtSkipp).performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());

        // Built from the welcome screen's intent, the launcher must stay open and show its login
        // layout instead of redirecting again.
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get();
        assertTrue(!login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.lnrLogin).getVisibility());

        // Only the login flag is written, not the profile fields that TestServer.logIn stores, so
        // this branch is tested on the flag alone.
        RuntimeEnvironment.getApplication().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE)
                .edit().putBoolean(CommonKeys.ISLOGIN, true).commit();
        // Built without an intent, as a fresh launch from the home screen.
        LoginRegisterActivity again = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertEquals("Home", ((TextView) main.findViewById(R.id.txt_fragment_title)).getText().toString());
    }
}
