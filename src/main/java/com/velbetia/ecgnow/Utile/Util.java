/*
 * Static helpers for screens; this one closes the soft keyboard and is called by
 * LoginRegisterActivity on every click and by HistoryFragment when its view is built.
 */
package com.velbetia.ecgnow.Utile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Util {

    /**
     * Hides the soft keyboard of the focused view; with no focused view there is nothing to hide.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard however it was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
