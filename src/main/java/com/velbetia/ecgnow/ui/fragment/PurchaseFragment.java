/*
 * Shows the purchase layout, sets the host's title to the advance-version string, and hides the
 * soft keyboard. It reports a screen view each time it resumes.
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

public class PurchaseFragment extends Fragment {

    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    private boolean mSearchCheck;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_purchase, container, false);
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.advance_version));
        // Makes the inflated view fill its parent in both directions, whatever layout params it
        // had after inflation.
        inflatedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Util.hideSoftKeyboard(getActivity());
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Purchase screen");
    }
}
