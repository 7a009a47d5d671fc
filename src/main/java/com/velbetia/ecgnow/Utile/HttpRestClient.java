package com.velbetia.ecgnow.Utile;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;

/**
 * Posts forms to the app's server, whose address is the base_url string resource.
 */
public class HttpRestClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return MyApplication.getInstance().getString(R.string.base_url) + relativeUrl;
    }
}
