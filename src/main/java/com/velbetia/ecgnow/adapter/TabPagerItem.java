/*
 * Immutable pair read by ViewPagerAdapter: getItem returns the fragment and getPageTitle the title
 * for the same list position.
 */
package com.velbetia.ecgnow.adapter;

import androidx.fragment.app.Fragment;

/**
 * A tab of ViewPagerFragment: its title and its page.
 */
public class TabPagerItem {
    private final CharSequence mTitle;
    /**
     * The same instance is returned on every call, so each tab has one page object.
     */
    private final Fragment mFragment;

    public TabPagerItem(CharSequence title, Fragment fragment) {
        this.mTitle = title;
        this.mFragment = fragment;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public CharSequence getTitle() {
        return mTitle;
    }
}
