/*
 * Issues HTTP GET requests through one shared AsyncHttpClient, held by a lazily created singleton.
 * getMethod hands the status code and body text of a successful reply to the caller's GetResponse.
 * A failed request is only logged, and the callback is not called for it.
 */
package com.ixdavel.android.e12remote.utility;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class GetLoopjResponse {
    private static final String TAG = "GetLoopjResponse";
    private static GetLoopjResponse instance;
    private final AsyncHttpClient client = new AsyncHttpClient();

    {
        // URLs are sent as the callers build them, with their query values already encoded
        client.setURLEncodingEnabled(false);
    }

    public interface GetResponse {
        void onResponse(int statusCode, String response);
    }

    /**
     * Synchronized so that threads calling it at the same time still get one instance, and so one
     * client, for the whole process.
     */
    public static synchronized GetLoopjResponse getInstance() {
        if (instance == null) {
            instance = new GetLoopjResponse();
        }
        return instance;
    }

    public void getMethod(Context context, final String url, final GetResponse getResponse) {
        client.get(context, url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                getResponse.onResponse(statusCode, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "GET failed (" + statusCode + ")", throwable);
            }
        });
    }
}
