/*
 * app_launched is meant to run once per launch. It returns at once after No thanks; otherwise it
 * bumps the stored count, records the first-launch time on the first call and, when both
 * thresholds are met, shows the dialog before committing. The same Editor is handed to the dialog,
 * whose No thanks button writes the opt-out later.
 */
package com.velbetia.ecgnow.Utile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and the first launch date in its own preferences, and asks for a rating once
 * both the launch count and the days since the first launch are reached.
 */
public class DialogAppRater {

    private static final String PREF_NAME = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count rises on every call, even after the prompt has shown, so once both thresholds
        // are met the dialog returns on every later launch until No thanks.
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launchCount);

        // 0 doubles as "not yet recorded"; the first call stores the current time instead.
        long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong(DATE_FIRST_LAUNCH, dateFirstLaunch);
        }

        // Example: first launch at day 0; the fifth launch at day 2 fails the time test; the sixth
        // launch after 3 days (259200000 ms, computed in long because of 24L) shows the dialog.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, editor);
        }
        // Runs whether or not the dialog showed; show does not block, so count and date are
        // written before the user answers.
        editor.commit();
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate EcgNow");
        builder.setMessage("If you enjoy using EcgNow, please take a moment to rate it. Thanks for your support!");
        builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Writes through the Editor app_launched created and commits again, so the flag
                // that app_launched checks first is persisted.
                editor.putBoolean(DONT_SHOW_AGAIN, true);
                editor.commit();
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
