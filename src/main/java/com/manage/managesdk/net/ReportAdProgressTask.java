/*
 * Sends a GET request to a tracking URL, given as the first argument, on a background thread and
 * ignores the response. A URL that URLUtil.isValidUrl rejects is dropped without any request, and
 * every failure is only logged.
 */
package com.manage.managesdk.net;

import tracking.AdTrackingHelper;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class ReportAdProgressTask extends AsyncTask<String, Integer, Void> {

    private static final String TAG = "MANAGE."
            + ReportAdProgressTask.class.getSimpleName();

    @Override
    protected Void doInBackground(String... url) {
        String postUrl = url[0];

        HttpURLConnection connection = null;
        try {
            if (!URLUtil.isValidUrl(postUrl)) {
                return null;
            }
            URL trackingUrl = new URL(postUrl);
            connection = (HttpURLConnection) trackingUrl.openConnection();
            connection.setReadTimeout(10000);
            connection.connect();
            // The response code is read only so that the request completes; its value is
            // discarded.
            connection.getResponseCode();
        } catch (Exception e) {
            AdTrackingHelper.log();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
