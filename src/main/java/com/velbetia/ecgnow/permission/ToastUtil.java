/*
 * Shows a message as a SuperToast in bold Roboto, black text on white, with medium size and
 * duration and a fly-in animation. Any exception is caught and printed, so display failures never
 * reach the caller.
 */
package com.velbetia.ecgnow.permission;

import android.content.Context;
import android.graphics.Typeface;

import com.github.johnpersano.supertoasts.SuperToast;

public class ToastUtil {

    public static final String ROBOTO_BOLD_TTF = "Roboto-Bold.ttf";
    private static Typeface mTypeFace;
    public static final boolean isToast = true;

    public static void show(Context context, String msg) {
        try {
            // The font is read from assets again on every call and stored in the shared static
            // field. A missing asset throws here, and that exception is caught below.
            mTypeFace = Typeface.createFromAsset(context.getAssets(), ROBOTO_BOLD_TTF);



            SuperToast mSuperToast = new SuperToast(context);

            // The toast is created just above, so it is checked right after it is built.
            if (!mSuperToast.isShowing()) {
                mSuperToast.setText(msg);
                mSuperToast.setTextSize(SuperToast.TextSize.MEDIUM);
                mSuperToast.getTextView().setTypeface(mTypeFace);
                mSuperToast.setTextColor(context.getResources().getColor(android.R.color.black));
                mSuperToast.setBackground(SuperToast.Background.WHITE);
                mSuperToast.setDuration(SuperToast.Duration.MEDIUM);
                mSuperToast.setAnimations(SuperToast.Animations.FLYIN);
                mSuperToast.show();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
