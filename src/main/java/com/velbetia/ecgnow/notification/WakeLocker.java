/*
 * Keeps at most one wake lock at a time in a static field that the acquire and release calls
 * share.
 */
package com.velbetia.ecgnow.notification;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // An earlier lock is let go first so repeated calls do not leave it held.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "WakeLock");
        // Taken with no timeout, so it stays held until release runs.
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        // Clearing the field turns a second release into a no-op.
        wakeLock = null;
    }
}
