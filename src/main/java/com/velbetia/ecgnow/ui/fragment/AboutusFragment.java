/*
 * Fills the About screen. It sets the host activity's title, calls its setVisibility with false
 * and an empty string, shows the installed version name prefixed with "v", and opens a privacy
 * policy page in an external viewer when its text is tapped. Each resume reports a screen view to
 * the application-wide tracker.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.ui.activity.MainActivity;

public class AboutusFragment extends Fragment {

    private TextView txtAppVersion,txtPrivacyPolicy;
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    private boolean mSearchCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_about_us, container, false);

        // The title goes through the static MainActivity.mainActivity reference, so that activity
        // must exist before this view is created.
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.about_us));
        MainActivity.mainActivity.setVisibility(false, "");
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Util.hideSoftKeyboard(getActivity());

        txtAppVersion = (TextView) v.findViewById(R.id.txtAppVersion);
        txtPrivacyPolicy = (TextView) v.findViewById(R.id.txtPrivacyPolicy);
        // getAppVersion returns an empty string when the package lookup fails, in which case the
        // label reads just "v".
        txtAppVersion.setText("v"+getAppVersion(getActivity()));

        txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the address to whatever installed app handles that scheme. If
                // none does, startActivity throws ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/PrivacyPolicy.html"));
                startActivity(i);
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("AboutUs Screen");
    }

    /**
     * Static and context-only, so it can be called without a fragment. It reads this package's
     * versionName with no flags.
     */
    public static String getAppVersion(Context context) {
        String result = "";

        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.i("version", "" + result);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
}
