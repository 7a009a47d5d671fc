/*
 * Hosts the app's single fragment container and navigation drawer, swapping screens with replace
 * and labelling each fragment with a tag string. The tag of whatever fragment fills the container
 * is the shared state: onBackPressed and the toolbar image handlers read it to pick which
 * fragment's static instance to call, and setVisibility, given a tag, picks which toolbar layouts
 * show. onCreate sets the login flag, wires every drawer row and toolbar image, and builds a
 * receiver that onResume registers and onPause unregisters. While it is registered, a "refresh"
 * broadcast posts the saved profile id and token if a network is up.
 */
package com.velbetia.ecgnow.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.CheckUpdate;
import com.velbetia.ecgnow.Utile.DialogAppRater;
import com.velbetia.ecgnow.Utile.HttpRestClient;
import com.velbetia.ecgnow.permission.PermissionRequest;
import com.velbetia.ecgnow.ui.fragment.AboutusFragment;
import com.velbetia.ecgnow.ui.fragment.ChangePasswordFragment;
import com.velbetia.ecgnow.ui.fragment.CreateGroupFragment;
import com.velbetia.ecgnow.ui.fragment.EditGroupFragment;
import com.velbetia.ecgnow.ui.fragment.EditProfileFragment;
import com.velbetia.ecgnow.ui.fragment.GroupFragment;
import com.velbetia.ecgnow.ui.fragment.HelpFragment;
import com.velbetia.ecgnow.ui.fragment.HistoryFragment;
import com.velbetia.ecgnow.ui.fragment.HomeFragment;
import com.velbetia.ecgnow.ui.fragment.PatientDetailFragment;
import com.velbetia.ecgnow.ui.fragment.PurchaseFragment;
import com.velbetia.ecgnow.ui.fragment.TutorialFragment;

/**
 * Each drawer row gets its own anonymous listener, while the toolbar images share the activity's
 * onClick, which branches on view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Its start-edge drawer holds the navigation rows; each row's listener closes it before
     * swapping the fragment.
     */
    private DrawerLayout drawerLayout;
    /**
     * The five lnr_overflow_* layouts are toolbar groups that setVisibility shows or hides
     * together, so only the set chosen for the current tag is on screen.
     */
    private LinearLayout lnr_overflow_menu, lnr_overflow_menu_group, lnrHome, lnrAboutus, lnrHelp
            , lnrEditProfile, lnrGroup, lnrAdvanceVersion,
            lnrLogout, lnrTutorial, lnrHistory, lnrChangePassword,
            lnr_overflow_menu_group_new, lnr_overflow_menu_group_delete,lnr_overflow_back_group_images;
    private static String TAG = "MainActivity";
    /**
     * imgAdd toggles the drawer; the rest route through onClick and act on the current container
     * fragment.
     */
    private ImageView imgAdd, imgBlackout, imgEdit, imgBack, imgNewGroup, imgDeleteGroup, imgBackGroup,imgBackGroupImages;
    /**
     * Set in onCreate to the newest instance; hideIme and the quit dialog reach the activity
     * through it.
     */
    public static MainActivity mainActivity;
    private TextView txt_fragment_title;
    private AdView mAdView;
    /**
     * Holds this activity so hasConnection, called from the receiver, can get the connectivity
     * service.
     */
    private Context context;
    /**
     * Opened in onCreate; the receiver reads PROFILEID and "fcm_token" from it, and the login and
     * logout paths write ISLOGIN through editor.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The soft input mode is set before super.onCreate and setContentView, so it is already on
        // the window when the layout is attached.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context=this;
// Only builds the receiver object; nothing is registered until onResume, which also ensures
// sharedPreferences below is assigned before onReceive can read it.
callBroadcast();
            sharedPreferences = getSharedPreferences(CommonKeys.SHAREDPREF, MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // commit writes synchronously, so the flag is stored before anything else in onCreate
            // runs.
            editor.putBoolean(CommonKeys.ISLOGIN, true);
            editor.commit();

        mainActivity = this;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        imgAdd = (ImageView) findViewById(R.id.imgAdd);
        imgBlackout = (ImageView) findViewById(R.id.imgBlackout);
        imgEdit = (ImageView) findViewById(R.id.imgEdit);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgNewGroup = (ImageView) findViewById(R.id.imgNewGroup);
        imgDeleteGroup = (ImageView) findViewById(R.id.imgDeleteGroup);
        imgBackGroupImages = (ImageView) findViewById(R.id.imgBackGroupImages);
        lnrHome = (LinearLayout) findViewById(R.id.lnrHome);
        lnrAboutus = (LinearLayout) findViewById(R.id.lnrAboutus);
        lnrHelp = (LinearLayout) findViewById(R.id.lnrHelp);
        lnrEditProfile = (LinearLayout) findViewById(R.id.lnrEditProfile);
        lnrAdvanceVersion = (LinearLayout) findViewById(R.id.lnrAdvanceVersion);
        lnrGroup = (LinearLayout) findViewById(R.id.lnrGroup);
        lnr_overflow_menu = (LinearLayout) findViewById(R.id.lnr_overflow_menu);
        lnr_overflow_menu_group_new = (LinearLayout) findViewById(R.id.lnr_overflow_menu_group_new);
        lnr_overflow_menu_group_delete = (LinearLayout) findViewById(R.id.lnr_overflow_menu_group_delete);
        lnr_overflow_menu_group = (LinearLayout) findViewById(R.id.lnr_overflow_menu_group);
        lnr_overflow_back_group_images = (LinearLayout) findViewById(R.id.lnr_overflow_back_group_images);
        lnrLogout = (LinearLayout) findViewById(R.id.lnrLogout);
        lnrTutorial = (LinearLayout) findViewById(R.id.lnrTutorial);
        lnrHistory = (LinearLayout) findViewById(R.id.lnrHistory);
        lnrChangePassword = (LinearLayout) findViewById(R.id.lnrChangePassword);
        txt_fragment_title = (TextView) findViewById(R.id.txt_fragment_title);
        imgBackGroup = (ImageView) findViewById(R.id.imgBackGroup);

        getSupportActionBar().hide();
        // Runs on every onCreate, including recreation with saved state, so the container always
        // starts on a new HomeFragment tagged with the home string.
        getSupportFragmentManager().
                beginTransaction()
                .replace(R.id.fragment_container, new HomeFragment(),getString(R.string.home))
                .commit();
        loadAds();
        // Both helpers are called on each creation of this activity, after the layout and first
        // fragment are in place.
        DialogAppRater.app_launched(this);
        CheckUpdate.check(this);
        // The row is hidden here, so its listener below only fires if something later makes the
        // row visible again.
        lnrAdvanceVersion.setVisibility(View.GONE);

        // Toggles rather than only opens: a tap while the start drawer is open closes it.
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);

                }
            }
        });

        imgBlackout.setOnClickListener(this);
        imgEdit.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        imgNewGroup.setOnClickListener(this);
        imgDeleteGroup.setOnClickListener(this);
        imgBackGroup.setOnClickListener(this);
        imgBackGroupImages.setOnClickListener(this);

        lnrHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new HomeFragment(),
                                getString(R.string.home))
                        .commit();

            }
        });
        lnrAboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container,
                                new AboutusFragment(),
                                getString(R.string.about_us))
                        .commit();
            }
        });
        lnrHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new HelpFragment(),
                                getString(R.string.help))
                        .commit();
            }
        });
        lnrEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new EditProfileFragment(),
                                getString(R.string.edit_profile))
                        .commit();
            }
        });
        lnrAdvanceVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new PurchaseFragment(),
                                getString(R.string.advance_version))
                        .commit();
            }
        });
        lnrGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new GroupFragment(),
                                getString(R.string.group))
                        .commit();
            }
        });
        // History, Tutorial and ChangePassword use literal tags instead of string resources;
        // onBackPressed matches "History" by the same literal, so the two must stay in step.
        lnrHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new HistoryFragment(),
                                "History")
                        .commit();

            }
        });
        lnrTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container,
                                new TutorialFragment(),
                                "Tutorial")
                        .commit();

            }
        });
        lnrChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new ChangePasswordFragment(),
                                "ChangePassword")
                        .commit();

            }
        });
        // Clears the login flag synchronously before starting the login screen, then finishes this
        // activity so back does not return here.
        lnrLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                editor.putBoolean(CommonKeys.ISLOGIN, false);
                editor.commit();
                startActivity(new Intent(MainActivity.this, LoginRegisterActivity.class));
                finish();
            }
        });
    }

    /**
     * Builds the ad request with one registered test device and loads it into the ad_view from the
     * layout.
     */
    private void loadAds() {
        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mAdView.loadAd(adRequest);
    }


    @Override
    public void onBackPressed() {
        // Reads the current fragment's tag and dispatches on it; branches are checked in order and
        // only the first match runs. For example, a tag of "History" calls HistoryFragment's
        // static instance, while an unmatched tag such as "Tutorial" falls to the last branch and
        // replaces the container with Home.
        String tag = getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag();
        // Create group, edit group and group each hand back handling to that fragment's static
        // instance instead of popping anything.
        if (tag.equals(getString(R.string.create_group))) {
            CreateGroupFragment.createGroupFragment.setLayoutVisibility();
        } else if (tag.equals(getString(R.string.edit_group))) {
            EditGroupFragment.editGroupFragment.setLayoutVisibility();
        } else if (tag.equals(getString(R.string.group))) {
            GroupFragment.groupFragment.setLayoutVisibility();
        } else if (tag.equals("History")) {
            HistoryFragment.history.setBackPressed();
        } else if(tag.equals(getString(R.string.home))){
            // The dialog is built on mainActivity, the static instance, not on a local reference.
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage("Quit App?");
            // Add the buttons
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked Yes button
                            finish();
                        }
                    });
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            // Cancelable, so back or a tap outside dismisses it the same as No.
            dialog.setCancelable(true);
            dialog.show();

        }else {
            getSupportFragmentManager().
                    beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment(),
                            getString(R.string.home))
                    .commit();
        }


        // Runs after every branch, so the keyboard is hidden whatever the tag was.
        hideIme();
    }

    /**
     * Chooses one toolbar arrangement from the tag; each branch sets all six views so no state
     * from an earlier screen is left over. visible false always falls to the last branch whatever
     * the tag. For example, (true, "Group Image") shows only lnr_overflow_back_group_images and
     * hides imgAdd, while (false, any tag) shows imgAdd and hides every overflow layout.
     */
    public void setVisibility(Boolean visible, String Tag) {

        // visible is a boxed Boolean, so it is unboxed in each condition; the tag is compared with
        // equals, so Tag must be non-null.
        if (visible && Tag.equals(getString(R.string.home))) {
            imgAdd.setVisibility(View.VISIBLE);
            lnr_overflow_menu_group.setVisibility(View.GONE);
            lnr_overflow_menu.setVisibility(View.VISIBLE);
            lnr_overflow_menu_group_new.setVisibility(View.GONE);
            lnr_overflow_menu_group_delete.setVisibility(View.GONE);
            lnr_overflow_back_group_images.setVisibility(View.GONE);
        } else if (visible && Tag.equals(getString(R.string.group))) {
            imgAdd.setVisibility(View.VISIBLE);
            lnr_overflow_menu_group.setVisibility(View.GONE);
            lnr_overflow_menu.setVisibility(View.GONE);
            lnr_overflow_menu_group_new.setVisibility(View.VISIBLE);
            lnr_overflow_menu_group_delete.setVisibility(View.GONE);
            lnr_overflow_back_group_images.setVisibility(View.GONE);
        }
        else if (visible && Tag.equals(getString(R.string.edit_group))) {
            imgAdd.setVisibility(View.GONE);
            lnr_overflow_menu_group.setVisibility(View.VISIBLE);
            lnr_overflow_menu.setVisibility(View.GONE);
            lnr_overflow_menu_group_new.setVisibility(View.GONE);
            lnr_overflow_menu_group_delete.setVisibility(View.VISIBLE);
            lnr_overflow_back_group_images.setVisibility(View.GONE);
        }

        else if (visible && Tag.equals(getString(R.string.create_group))) {
            imgAdd.setVisibility(View.GONE);
            lnr_overflow_menu_group.setVisibility(View.VISIBLE);
            lnr_overflow_menu.setVisibility(View.GONE);
            lnr_overflow_menu_group_new.setVisibility(View.GONE);
            lnr_overflow_menu_group_delete.setVisibility(View.GONE);
            lnr_overflow_back_group_images.setVisibility(View.GONE);
        }else if (visible &&Tag.equals("Group Image")) {
            imgAdd.setVisibility(View.GONE);
            lnr_overflow_menu_group.setVisibility(View.GONE);
            lnr_overflow_menu.setVisibility(View.GONE);
            lnr_overflow_menu_group_new.setVisibility(View.GONE);
            lnr_overflow_menu_group_delete.setVisibility(View.GONE);
            lnr_overflow_back_group_images.setVisibility(View.VISIBLE);
        } else {
            imgAdd.setVisibility(View.VISIBLE);
            lnr_overflow_menu_group.setVisibility(View.GONE);
            lnr_overflow_menu.setVisibility(View.GONE);
            lnr_overflow_menu_group_new.setVisibility(View.GONE);
            lnr_overflow_menu_group_delete.setVisibility(View.GONE);
            lnr_overflow_back_group_images.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the shared title text view; callers supply the text for each screen.
     */
    public void setFragmentTitle(String title) {
        txt_fragment_title.setText(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBlackout:
                // Delegates to HomeFragment's static instance, so a Home instance must have been
                // created for this to work.
                HomeFragment.homeFragment.setVisibility();
                break;
            case R.id.imgEdit:
                // mergeImage runs on the Home instance before it is replaced, and the detail
                // fragment takes the home tag, so back and setVisibility treat it as Home.
                HomeFragment.homeFragment.mergeImage();
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new PatientDetailFragment(),
                                getString(R.string.home))
                        .commit();
                break;
            case R.id.imgBack:
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new HomeFragment(),
                                getString(R.string.home))
                        .commit();
                // Hides the keyboard after returning to Home, matching onBackPressed.
                hideIme();
                break;
            case R.id.imgNewGroup:
                getSupportFragmentManager().
                        beginTransaction()
                        .replace(R.id.fragment_container, new CreateGroupFragment(),
                                getString(R.string.create_group))
                        .commit();
                break;
            case R.id.imgDeleteGroup:
                EditGroupFragment.editGroupFragment.deleteGroupAlert();
                break;
            // Routes to create group when that is the current tag and to edit group for any other
            // tag, so pressing it on another screen still calls EditGroupFragment.
            case R.id.imgBackGroup:
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag()
                        .equals(getString(R.string.create_group))) {
                    CreateGroupFragment.createGroupFragment.setLayoutVisibility();
                } else {
                    EditGroupFragment.editGroupFragment.setLayoutVisibility();
                }
                hideIme();
                break;
            case R.id.imgBackGroupImages:
                // Acts only when the group fragment is current; otherwise the tap does nothing.
                if(getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag().equals(getString(R.string.group))){
                    GroupFragment.groupFragment.setLayoutVisibility();
                }
                break;

        }
    }

    /**
     * Hides the soft keyboard from whichever view has focus; with no focused view there is no
     * window token to pass, so nothing is done.
     */
    public void hideIme() {
        InputMethodManager imm = (InputMethodManager) mainActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = mainActivity.getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(
                    v.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the fragment in the container so that screen can act on it; if
        // the container is empty the result goes no further.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f != null) {
            Log.i(TAG, "onRequestPermissionsResult: in...side..." + f.getTag());
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Created once in onCreate and reused for every register and unregister pair, so the same
     * instance is added and removed.
     */
    BroadcastReceiver mbBroadcastReceiver;

    private void callBroadcast() {
        mbBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Acts only on the "refresh" action, compared without case; with no connection the
                // broadcast is dropped, not retried.
                if (intent != null && intent.getAction().equalsIgnoreCase("refresh")) {
                    if (hasConnection()) {

                        Log.e("++++", "PROFILEID" + sharedPreferences.getString(CommonKeys.PROFILEID, ""));
                        Log.e("++++", "fcm_token" + sharedPreferences.getString("fcm_token", ""));
                        // Both values fall back to an empty string when the key has never been
                        // stored.
                        refreshFCM(sharedPreferences.getString(CommonKeys.PROFILEID, ""), sharedPreferences.getString("fcm_token", ""));
                    }

                }
            }
        };
    }


    /**
     * Checks Wi-Fi, then mobile, then the active network, and returns true at the first connected
     * one; false only if all three are missing or not connected.
     */
    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Posts id and device_token to update_fcm.php; the result is only logged, and nothing is
     * retried on failure.
     */
    private void refreshFCM(String ProfileId, String fcm_id) {

        RequestParams requestParams = new RequestParams();
        // Concatenating with "" makes each value a String before it goes into the parameters.
        requestParams.put("id", "" + ProfileId);
        requestParams.put("device_token", "" + fcm_id);

        HttpRestClient.post("update_fcm.php", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.i("Response", "" + s);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d("CCC", "inChangePrivacy" + content);
                super.onFailure(error, content);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new PermissionRequest is constructed on every resume and the reference is not kept.
        new PermissionRequest();
        // Registered through the local broadcast manager only while resumed, so "refresh"
        // broadcasts sent while paused are not received.
        if(mbBroadcastReceiver!=null){
            LocalBroadcastManager.getInstance(this).registerReceiver((mbBroadcastReceiver),
                    new IntentFilter("refresh"));
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        if(mbBroadcastReceiver!=null){
            // Mirrors onResume, so each resume adds the receiver once and each pause removes it.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mbBroadcastReceiver);
        }
    }

}
