/*
 * Firebase calls onNewToken when the device's push token changes and onMessageReceived for each
 * delivered message. A message is shown through CommonUtilities.displayMessage with a wake lock
 * held only around that call.
 */
package com.velbetia.ecgnow.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbetia.ecgnow.CommonKeys;

/**
 * Receives the push token and pushed messages. A new token is stored as fcm_token and announced
 * with the local "refresh" broadcast, on which MainActivity sends it to the server.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "Refreshed token: " + token);
        // commit writes synchronously, so the token is already stored when the broadcast makes
        // MainActivity read it.
        getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE).edit()
                .putString("fcm_token", token).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The data payload under EXTRA_MESSAGE wins; the notification body is the fallback, and
        // message stays null when neither is present.
        String message = remoteMessage.getData().get(CommonUtilities.EXTRA_MESSAGE);
        if (message == null && remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();
        }
        Log.i(TAG, "Message: " + message);
        // Acquire and release bracket the display call, so the lock is held only while it runs.
        WakeLocker.acquire(getApplicationContext());
        CommonUtilities.displayMessage(getApplicationContext(), message);
        WakeLocker.release();
    }
}
