/*
 * Wraps one shared AsyncHttpClient so every download goes through it and can be cancelled by
 * context. download starts a GET that reports to the handler; cancelAll cancels the requests tied
 * to that context and interrupts those already running.
 */
package com.fennolor.art.studio.download;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The one HTTP client of the downloads.
 */
public final class DownloadClient {
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    private DownloadClient() {
    }

    public static void download(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        CLIENT.get(context, url, params, handler);
    }

    public static void cancelAll(Context context) {
        CLIENT.cancelRequests(context, true);
    }
}
