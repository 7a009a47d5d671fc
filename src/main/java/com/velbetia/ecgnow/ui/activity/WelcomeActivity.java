/*
 * Runs a five-page intro that shows full-screen images in a swipeable pager, with a row of five
 * dots marking the current page. The first-run flag is set to false as soon as the screen is
 * created. Page-change callbacks do two jobs: they move the highlighted dot, and they switch the
 * text button between its skip label and its lets-go label on the last page. Tapping that button
 * opens the login/register screen and closes this one. Each resume switches the window into sticky
 * immersive mode if it is not already in it.
 */
package com.velbetia.ecgnow.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.R;

public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener {

    ViewPager mViewPager;
    TextView skipp;

    ImageView mImgView1;
    ImageView mImgView2;
    ImageView mImgView3;
    ImageView mImgView4;
    ImageView mImgView5;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;


    /**
     * Background drawables indexed by pager position. Its five entries must match the adapter's
     * count of 5 and the five indicator views.
     */
    Integer[] welcomebg ={

            R.drawable.welcome_screen1,
            R.drawable.welcome_screen2,
            R.drawable.welcome_screen3,
            R.drawable.welcome_screen4,
            R.drawable.welcome_screen5,
    };


    WelcomeInfoAdapter mInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        /**
         * Preferences mode is private
         * so that our data can only be accessed from within the application.
         */
        sharedPreferences = getSharedPreferences(CommonKeys.SHAREDPREF, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // commit writes synchronously, so the flag is stored as false before the user swipes,
        // whether or not they reach the last page or tap the button.
        editor.putBoolean(CommonKeys.ISFIRSTTIME,false).commit();



        mImgView1 = (ImageView) findViewById(R.id.imgView1);
        mImgView2 = (ImageView) findViewById(R.id.imgView2);
        mImgView3 = (ImageView) findViewById(R.id.imgView3);
        mImgView4 = (ImageView) findViewById(R.id.imgView4);
        mImgView5 = (ImageView) findViewById(R.id.imgView5);

        mInfoAdapter = new WelcomeInfoAdapter(WelcomeActivity.this);

        mViewPager = (ViewPager) findViewById(R.id.bgViewPager);
        skipp = (TextView) findViewById(R.id.txtSkipp);
        mViewPager.setAdapter(mInfoAdapter);
        // The page listener is not registered until after this call, so the first indicator state
        // is drawn by the direct call on the next line instead of by onPageSelected.
        mViewPager.setCurrentItem(0);
        updatePagerIndicator(0);
        // From here on, swipes drive updatePagerIndicator through onPageSelected and the button
        // label through onPageScrolled.
        mViewPager.setOnPageChangeListener(this);


        skipp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("WelcomeActivity","skipped");
                sharedPreferences = getSharedPreferences(CommonKeys.SHAREDPREF, MODE_PRIVATE);
                editor = sharedPreferences.edit();

                // finish removes this screen from the back stack, so Back from the login/register
                // screen does not return to the intro.
                startActivity(new Intent(WelcomeActivity.this, LoginRegisterActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // toggleHideyBar flips the bar flags rather than setting them, so it runs only while
        // immersive mode is off, and a later resume keeps the bars hidden.
        if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0) {
            toggleHideyBar();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sets the dot at POSITION to the black drawable and the other four to white. For example,
     * POSITION 2 makes the third dot black. Values outside 0 to 4 match no branch and leave all
     * five images as they were.
     */
    private void updatePagerIndicator(int POSITION){
        if(POSITION == 0) {
            mImgView1.setImageResource(R.drawable.splsh_info_black);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        }
        else if(POSITION == 1) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_black);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        }
        else  if(POSITION == 2) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_black);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        }
        else  if(POSITION == 3) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_black);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        }
        else if(POSITION == 4)
        {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_black);

        }
    }

    /**
     * Builds each page from the view_welcome_screen layout and reads its image from the outer
     * activity's welcomebg array.
     */
    public class WelcomeInfoAdapter extends PagerAdapter{

        Context context;
        LayoutInflater inflater;

        public WelcomeInfoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without attaching, because instantiateItem must add it to the
            // pager itself (done below) and return it as the page key.
            View pagerView = inflater.inflate(R.layout.view_welcome_screen, container, false);
            ImageView imgBackground = (ImageView)pagerView.findViewById(R.id.imgBackground);

            imgBackground.setImageResource(welcomebg[position]);

            ViewPager vp = (ViewPager) container;
            vp.addView(pagerView);
            return pagerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager vp = (ViewPager) container;
            // The page key is the inflated root view, so this cast requires the
            // view_welcome_screen root to be a LinearLayout, or a ClassCastException is thrown
            // here and in isViewFromObject.
            LinearLayout lay = (LinearLayout) object;
            vp.removeView(lay);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (LinearLayout) object;
        }

        @Override
        public int getCount() {
            // Fixed at 5. A larger count would make instantiateItem index past the end of
            // welcomebg and throw ArrayIndexOutOfBoundsException.
            return 5;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i("WelcomeActivity", "onPageScrolled>>>Position:" + position);

        // position is the leftmost page currently visible. While dragging from page 3 toward page
        // 4 it stays 3, so the label reads skip until page 4 fully settles. Dragging back from
        // page 4 drops it to 3 at once.
        if(position == 4)
        {
            skipp.setText(getResources().getString(R.string.lets_go)+" >>");

        }else {
                skipp.setText(getResources().getString(R.string.skip)+" >>");
        }

    }

    @Override
    public void onPageSelected(int position) {

        // Forwards positions 0 to 4 unchanged to the indicator. Any other position is ignored.
        switch (position) {

            case 0:
                updatePagerIndicator(0);

                break;
            case 1:
                updatePagerIndicator(1);

                break;
            case 2:
                updatePagerIndicator(2);

                break;
            case 3:
                updatePagerIndicator(3);

                break;
            case 4:
                updatePagerIndicator(4);

                break;

        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.i("WelcomeActivity", "onPageScrollStateChanged>>>State:" + state);

    }

    /**
     * Toggles hiding of the system bars on the screen.
     */
    public void toggleHideyBar() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // True when the sticky immersive bit is already set in the current flags. It only chooses
        // which message is logged.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("Welcome", "Turning immersive mode mode off. ");
        } else {
            Log.i("Welcome", "Turning immersive mode mode on.");
        }

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // XOR flips each flag instead of setting it. Starting from 0 on API 18 or higher, one
            // call turns on hide-navigation, fullscreen and immersive-sticky, and a second call
            // turns all three off.
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Applies the flipped flags to the decor view. The resulting state then becomes the input
        // for the next toggle.
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}
