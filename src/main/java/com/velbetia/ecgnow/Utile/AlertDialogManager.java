/*
 * Wraps AlertDialog.Builder so a screen can show a titled message with a single button in one
 * call.
 */
package com.velbetia.ecgnow.Utile;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogManager {

    /**
     * Shows a one-button dialog. status true shows the info icon, false the alert icon, null none.
     */
    public static void showAlertDialog(Context context, String button, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The Boolean is boxed on purpose, so null is a third choice that leaves the icon unset.
        if (status != null) {
            builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        }
        // A null listener means the button only closes the dialog.
        builder.setPositiveButton(button, null);
        builder.show();
    }
}
