/*
 * Posts an empty form to check_update.php through HttpRestClient, reads the version string from
 * the JSON reply and compares it with AboutusFragment.getAppVersion. Any difference opens a dialog
 * whose Update button starts the store page for this package. The reply arrives asynchronously, so
 * the activity is checked again before the dialog is built.
 */
package com.velbetia.ecgnow.Utile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.ui.fragment.AboutusFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest version name and offers the store page when it differs from the
 * installed one.
 */
public class CheckUpdate {

    public static void check(final Activity activity) {
        HttpRestClient.post("check_update.php", new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    // The "" prefix turns a null response into the text "null", which JSONObject
                    // rejects with a JSONException, so an empty reply or a reply without version
                    // ends in the catch.
                    String latest = new JSONObject("" + response).getString("version");
                    // A plain string comparison: "1.2" against "1.2.0", or an installed version
                    // newer than the server's, still counts as different and prompts.
                    if (!activity.isFinishing() && !latest.equals(AboutusFragment.getAppVersion(activity))) {
                        showUpdateDialog(activity, latest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d("CheckUpdate", "" + content);
                // A failed request is only logged; the user sees nothing.
                super.onFailure(error, content);
            }
        });
    }

    private static void showUpdateDialog(final Activity activity, String latest) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update available");
        builder.setMessage("Version " + latest + " of EcgNow is available.");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        builder.setNegativeButton("Later", null);
        builder.show();
    }
}
