/*
 * Fetches the body of a win URL on a background thread. doInBackground returns the body as a
 * string for an HTTP 200 response. For a null or empty URL, any other status or any exception it
 * returns a fixed placeholder message instead. The stream is closed before the connection is
 * dropped in finally. onPostExecute only logs and does not use the result.
 */
package com.manage.managesdk.net;

import tracking.AdTrackingHelper;

import android.os.AsyncTask;

import com.manage.managesdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WinURLPageTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "MANAGE."
            + WinURLPageTask.class.getSimpleName();

    @Override
    protected String doInBackground(String... args) {

        final String requestUrl = args[0];
        HttpURLConnection urlConnection = null;
        InputStream responseStream = null;
        // This default is returned unchanged unless a 200 response body is read.
        String response = "Win url response body not found";

        try {
            if (requestUrl == null || requestUrl.isEmpty()) {
                return response;
            }

            URL requestWinUrl = new URL(requestUrl);
            urlConnection = (HttpURLConnection) requestWinUrl.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();

            int codeReturned = urlConnection.getResponseCode();
            // Only status 200 is read; any other code, including other 2xx codes, leaves the
            // placeholder.
            if (codeReturned == HttpURLConnection.HTTP_OK) {
                responseStream = urlConnection.getInputStream();
                response = IOUtils.toString(responseStream);
            }

            AdTrackingHelper.log();
        } catch (IOException e) {
            String errorMessage = String.format(
                    "IOException ocurred while executing request with url '%s'",
                    requestUrl);
            AdTrackingHelper.log();
        } catch (Exception e) {
            AdTrackingHelper.log();
        } finally {
            IOUtils.closeQuietly(responseStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        AdTrackingHelper.log();
    }
}
