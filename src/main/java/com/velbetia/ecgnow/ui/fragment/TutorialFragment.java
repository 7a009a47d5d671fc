/*
 * Shows a five-page tutorial in a ViewPager, with one page for each drawable in welcomebg. The
 * five ImageViews act as page dots: onPageSelected passes the new index to updatePagerIndicator,
 * which marks that dot black and the others white. The Previous and Next labels move the pager by
 * one page, and onPageScrolled hides Previous on the first page and Next on the last. The indices
 * 0 to 4 are written into welcomebg, updatePagerIndicator, onPageScrolled and onPageSelected, so
 * adding or removing a page means changing all four.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.ui.activity.MainActivity;

public class TutorialFragment extends Fragment implements
        ViewPager.OnPageChangeListener {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    TextView txtPrevious, txtNext;

    ImageView mImgView1, mImgView2, mImgView3, mImgView4, mImgView5;
    ViewPager mViewPager;
    WelcomeInfoAdapter mInfoAdapter;

    /**
     * Returns a new fragment with no arguments; it is equivalent to calling the empty constructor.
     */
    public static TutorialFragment newInstance() {
        TutorialFragment fragment = new TutorialFragment();
        return fragment;
    }

    public TutorialFragment() {
        // Required empty public constructor
    }

    /**
     * The order of this array is the page order, and its length sets getCount.
     */
    Integer[] welcomebg = {R.drawable.welcome_screen1,
            R.drawable.welcome_screen2, R.drawable.welcome_screen3,
            R.drawable.welcome_screen4, R.drawable.welcome_screen5};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial, container,
                false);

        MainActivity.mainActivity.setFragmentTitle("Tutorial");
        MainActivity.mainActivity.setVisibility(false, "");

        sharedPreferences = getActivity().getSharedPreferences(
                CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // ===================image initialization===================//

        mImgView1 = (ImageView) view.findViewById(R.id.imgView1);
        mImgView2 = (ImageView) view.findViewById(R.id.imgView2);
        mImgView3 = (ImageView) view.findViewById(R.id.imgView3);
        mImgView4 = (ImageView) view.findViewById(R.id.imgView4);
        mImgView5 = (ImageView) view.findViewById(R.id.imgView5);

        mInfoAdapter = new WelcomeInfoAdapter(getActivity());
        mViewPager = (ViewPager) view.findViewById(R.id.bgViewPager);
        txtPrevious = (TextView) view.findViewById(R.id.txtPrevious);
        txtNext = (TextView) view.findViewById(R.id.txtNext);

        mViewPager.setAdapter(mInfoAdapter);
        // The listener is attached after these calls, so the first dot is painted directly instead
        // of through onPageSelected.
        mViewPager.setCurrentItem(0);
        updatePagerIndicator(0);
        mViewPager.setOnPageChangeListener(this);

        txtPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Tutorial", "Previous Clicked");
                // On the first page this asks for page -1; ViewPager limits the index to its page
                // range, so the pager stays on page 0.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });
        txtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Tutorial", "Next Clicked");
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
        return view;
    }

    /**
     * Marks exactly one of the five dots black for positions 0 to 4; any other position leaves
     * every dot unchanged.
     */
    private void updatePagerIndicator(int position) {
        if (position == 0) {
            mImgView1.setImageResource(R.drawable.splsh_info_black);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        } else if (position == 1) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_black);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        } else if (position == 2) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_black);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        } else if (position == 3) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_black);
            mImgView5.setImageResource(R.drawable.splsh_info_white);
        } else if (position == 4) {
            mImgView1.setImageResource(R.drawable.splsh_info_white);
            mImgView2.setImageResource(R.drawable.splsh_info_white);
            mImgView3.setImageResource(R.drawable.splsh_info_white);
            mImgView4.setImageResource(R.drawable.splsh_info_white);
            mImgView5.setImageResource(R.drawable.splsh_info_black);
        }
    }

    public class WelcomeInfoAdapter extends PagerAdapter {

        LayoutInflater inflater;
        Context context;

        public WelcomeInfoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The inflater is looked up from the stored context each time a page is created.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = inflater.inflate(R.layout.view_welcome_screen,
                    container, false);

            ImageView imgView = (ImageView) itemView
                    .findViewById(R.id.imgBackground);

            // ViewPager only asks for positions below getCount, so the index stays inside
            // welcomebg.
            imgView.setImageResource(welcomebg[position]);

            ((ViewPager) container).addView(itemView);

            // The page view itself is returned as the key that isViewFromObject and destroyItem
            // receive later.
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches its key only when both are the same view object.
            return view == ((LinearLayout) object);
        }

        @Override
        public int getCount() {
            return welcomebg.length;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Only logs the scroll state; nothing depends on it.
        Log.i("WelcomeActivity", "onPageScrollStateChanged>>>State:" + arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        Log.i("WelcomeActivity", "onPageScrolled>>>Position:" + arg0);
        // ViewPager passes the index of the leftmost visible page, so during a swipe from page 4
        // back to page 3 it reports 3 and both labels are shown.
        if (arg0 == 0) {
            txtPrevious.setVisibility(View.GONE);
            txtNext.setVisibility(View.VISIBLE);
        } else if (arg0 == 4) {
            txtPrevious.setVisibility(View.VISIBLE);
            txtNext.setVisibility(View.GONE);
        } else {
            txtPrevious.setVisibility(View.VISIBLE);
            txtNext.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onPageSelected(int arg0) {
        // Each case passes its own index through unchanged; any index outside 0 to 4 falls to
        // default and changes nothing.
        switch (arg0) {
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

            default:
                break;
        }
    }
}
