package com.velbetia.ecgnow.notification;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    static final String TAG = "AndroidHive GCM";

    // give your server registration url here
    public static final String SERVER_URL = "";

    // Google project id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text from EXTRA_MESSAGE.
        // Changing either constant breaks that match.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Only this app's own receivers get the message.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
