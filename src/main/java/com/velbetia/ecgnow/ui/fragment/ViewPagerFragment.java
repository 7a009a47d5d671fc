/*
 * Shows a tab strip above a swipeable pager of pages. onCreate fills the tab list, and
 * onViewCreated then builds the pager adapter from it and links the TabLayout to the pager so that
 * tabs and pages follow each other. onResume reports a screen view to the application's tracker.
 * The list must be filled before the view exists, because both the adapter and the off-screen page
 * limit read it at that point.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.adapter.TabPagerItem;
import com.velbetia.ecgnow.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerFragment extends Fragment {
    /**
     * Shared by onCreate and onViewCreated; its size also sets how many pages stay alive
     * off-screen.
     */
    private List<TabPagerItem> mTabs = new ArrayList<>();

    private void createTabPagerItem() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the list is ready when the adapter is built.
        createTabPagerItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpager, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Setting the limit to the tab count keeps each page's view alive while the user swipes to
        // other tabs.
        viewPager.setOffscreenPageLimit(mTabs.size());
        // The child fragment manager nests the page fragments in this fragment's lifecycle.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), mTabs));
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        // setElevation exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setElevation(15.0f);
        }
        // This is called after setAdapter so the tabs can take their titles from the adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("View pager screen");
    }
}
