package com.manage.managesdk.net;

import tracking.AdTrackingHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportAdClickedTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "MANAGE."
            + ReportAdClickedTask.class.getSimpleName();

    public static final String GOOGLE_PLAY_STRING = "https://play.google.com/store/apps/";
    public static final String GOOGLE_MARKET_STRING = "market://";

    private Activity activity;
    private ProgressDialog adProgress;
    private String adUrl;

    public ReportAdClickedTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        adProgress = setupAdProgressDialog();
        adProgress.show();
    }

    private ProgressDialog setupAdProgressDialog() {
        ProgressDialog adProgress = new ProgressDialog(activity, 0);
        adProgress.setCancelable(false);
        adProgress.setMessage("Loading...");
        return adProgress;
    }

    @Override
    protected String doInBackground(String... args) {
        if (args.length > 0) {
            postData(args[0]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached, for example after the activity was torn down, so the throw is caught here and
        // the intent is still launched.
        try {
        if (adProgress != null && adProgress.isShowing()) {
            adProgress.dismiss();
            adProgress = null;
        }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        startActivity(adUrl);
        activity.finish();
    }

    private void startActivity(String adUrl) {
        adUrl = convertLinkForMarket(adUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
        // FLAG_ACTIVITY_NEW_TASK starts the target in its own task, so it is not tied to the
        // activity that is finished right after.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private String convertLinkForMarket(String adUrl) {
        if (adUrl.startsWith(GOOGLE_PLAY_STRING)) {
            adUrl = adUrl.replace(GOOGLE_PLAY_STRING, GOOGLE_MARKET_STRING);
        }
        return adUrl;
    }

    private void postData(String adUrl) {
        if (!adUrl.startsWith(GOOGLE_MARKET_STRING)) {
            adUrl = requestUrlString(adUrl);
        }
        this.adUrl = adUrl;
    }

    // Follows a single redirect and returns its target, or the given url otherwise.
    private String requestUrlString(String adUrl) {
        String resultUrl = adUrl;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(adUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);

            // getResponseCode sends the request. HttpURLConnection follows same-protocol redirects
            // on its own, so a 301, 302 or 303 shows up here only when the hop was not followed,
            // such as a change of protocol. Its Location header is then taken as the final URL.
            int statusCode = connection.getResponseCode();
            boolean isHttpRedirect = statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER;
            if (isHttpRedirect) {
                // If the response has no Location header, the result becomes null.
                String newUrl = connection.getHeaderField("Location");
                resultUrl = newUrl;
            }
        } catch (IOException e) {
            AdTrackingHelper.log();
        } catch (Exception e) {
            AdTrackingHelper.log();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resultUrl;
    }
}
