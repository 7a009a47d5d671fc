/*
 * Shows a static help layout: onCreateView sets the toolbar title to the help string and calls
 * setVisibility with false and an empty label, then hides the soft keyboard. onResume records a
 * screen view under "Help screen" each time the fragment resumes.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.ui.activity.MainActivity;

public class HelpFragment extends Fragment {

    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    private boolean mSearchCheck;

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        //Set title tool bar..
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.help));
        MainActivity.mainActivity.setVisibility(false, "");

        // Makes the inflated root fill the parent in both directions, whatever layout parameters
        // the container would otherwise apply.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //Set Soft keybord hide..
        Util.hideSoftKeyboard(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Help screen");
    }
}
