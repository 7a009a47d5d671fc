/*
 * Every request in the app goes through post, which prefixes the relative path with the base_url
 * resource and hands it to one shared AsyncHttpClient. The static block installs a ten-thread pool
 * whose submit keeps each request in the running set until a main-thread message removes it.
 */
package com.velbetia.ecgnow.Utile;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Posts forms to the app's server, whose address is the base_url string resource.
 */
public class HttpRestClient {

    /**
     * One client for the whole process, so all requests share its pool and settings.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * loopj holds a response handler only weakly once its request has run, so the garbage
     * collector could take the handler, and the answer with it, before the main thread handles
     * the answer. Each request, which holds its handler, stays here until the main thread has
     * handled all that the request sent it.
     */
    private static final Set<Runnable> running = Collections.synchronizedSet(new HashSet<Runnable>());

    static {
        // the same ten threads as loopj's own pool
        client.setThreadPool(new ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            public Future<?> submit(final Runnable request) {
                // Added before the request is queued, so it is held even while it waits for a free
                // thread.
                running.add(request);
                return super.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The finally makes sure the request leaves the set even when it throws.
                        try {
                            request.run();
                        } finally {
                            // Posted rather than removed here, so the removal waits in the main
                            // looper behind the result messages the request already posted.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    running.remove(request);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // The path is appended as given, so base_url must end where the path begins, for example
        // with a slash; needs MyApplication.onCreate to have run.
        return MyApplication.getInstance().getString(R.string.base_url) + relativeUrl;
    }
}
