/*
 * Keeps the running Application in a static field so code without a Context, such as
 * HttpRestClient building URLs, can reach resources and the screen-view logger.
 */
package com.velbetia.ecgnow;

import android.app.Application;
import android.util.Log;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static MyApplication mInstance;

    public int tryCount;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Records a screen view. No analytics service is reached; the name is only logged.
     */
    public void trackScreenView(String screenName) {
        Log.i(TAG, "Screen view: " + screenName);
    }
}
