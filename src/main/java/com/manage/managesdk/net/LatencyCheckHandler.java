/*
 * Measures the download time of a small test file to decide whether the network is fast enough for
 * video, reusing a stored measurement for up to half an hour. checkVideoLatency either starts a
 * background download, whose elapsed time is compared with a 200 ms limit and saved with its check
 * time in private settings, or reads the saved latency. In precache mode the listener is notified
 * after either path. As a Handler it can repeat the check every ten minutes while a weakly held
 * InterstitialAd is still alive; release stops that loop.
 */
package com.manage.managesdk.net;

import tracking.AdTrackingHelper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.manage.managesdk.InterstitialAd;
import com.manage.managesdk.settings.PrivateSettingsManager;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LatencyCheckHandler extends Handler {
    private final AdCacheListener listener;
    /**
     * Held weakly so the handler does not keep the ad alive. Once the ad is collected, the
     * periodic loop stops.
     */
    private WeakReference<InterstitialAd> interstitialAdRef;

    public interface AdCacheListener {
        void adHasBeenCached();
    }

    private static final String TAG = "ADSDK." + LatencyCheckHandler.class.getSimpleName();

    /**
     * Milliseconds. A latency counts as okay only when it is strictly below this value.
     */
    private static final int APS_LATENCY_TIME_LIMITATION = 200;
    private static final String APS_CHECK_LATENCY_URL = "https://cdn.example/js/nl/nl_5k.jpg";
    private static final int APS_LATENCY_CHECK_TIMEOUT = 2 * 1000;
    private static final int APS_CHECK_INTERVAL_MILLISEC = 10 * 60 * 1000;
    private static final long APS_HALF_HOUR = 30 * 60 * 1000;

    private boolean isPrecache;
    /**
     * Written on the background thread by the latency task and read by callers through
     * isVideoLatencyCheckOkay.
     */
    private boolean isVideoLatencyCheckOkay = false;
    private Activity activity;

    public LatencyCheckHandler(Activity activity, AdCacheListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Each message triggers one check, and handleMessage reschedules the next one, giving a
     * 10-minute loop.
     */
    public void startCheckInterval() {
        sendEmptyMessageDelayed(0, APS_CHECK_INTERVAL_MILLISEC);
    }

    public boolean isVideoLatencyCheckOkay() {
        return isVideoLatencyCheckOkay;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The loop continues only while an ad is set and still reachable. If setInterstitialAd was
        // never called, the first message does nothing and no further message is scheduled.
        if (interstitialAdRef != null && interstitialAdRef.get() != null) {
            checkVideoLatency(isPrecache);
            startCheckInterval();
        }

    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAdRef = new WeakReference<InterstitialAd>(interstitialAd);
    }

    public void setPrecache(boolean isPrecache) {
        this.isPrecache = isPrecache;
    }

    /**
     * Removes pending what-0 messages and drops the ad reference, so a message that still arrives
     * does not reschedule.
     */
    public void release() {
        removeMessages(0);
        this.interstitialAdRef = null;
    }

    public void checkVideoLatency(boolean isPrecache) {
        long lastCheckTime = SettingsManagerFactory.getPrivateSettingsManager(activity).getCheckTime();
        long now = System.currentTimeMillis();

        // With a 30-minute window, a check 20 minutes ago reuses the stored latency, and a check
        // 40 minutes ago starts a new download. With a fresh download, the flag is only updated
        // later on the background thread, so a caller reading it right away sees the previous
        // value.
        if (lastCheckTime == 0 || ((now - lastCheckTime) > APS_HALF_HOUR))  {
            new LatencyCheckAsyncTask().execute(isPrecache);
        } else {
            // For example, a stored latency of 150 ms sets the flag to true, and 250 ms sets it to
            // false.
            isVideoLatencyCheckOkay = SettingsManagerFactory.getPrivateSettingsManager(activity).getLatency() < APS_LATENCY_TIME_LIMITATION;
            if (isPrecache) {
                listener.adHasBeenCached();
            }
        }
    }

    /**
     * The precache flag is passed as the task parameter. onPostExecute runs on the main thread and
     * notifies the listener whether the download succeeded or not.
     */
    private class LatencyCheckAsyncTask extends AsyncTask<Boolean, Integer, String> {
        private boolean isPrecache = false;

        @Override
        protected String doInBackground(Boolean... params) {
            long startTimeMs = System.currentTimeMillis();
            isPrecache = params[0];
            HttpURLConnection urlConnection = null;
            InputStream input = null;

            try {
                URL url = new URL(SettingsManagerFactory.getPublicSettingsManager(activity).getLatencyCheckUrl(APS_CHECK_LATENCY_URL));
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setConnectTimeout(APS_LATENCY_CHECK_TIMEOUT);
                urlConnection.setReadTimeout(APS_LATENCY_CHECK_TIMEOUT);
                urlConnection.connect();
                // A non-200 response stores nothing and leaves the flag unchanged. Because the
                // check time is not saved, the next call downloads again.
                if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                    input = urlConnection.getInputStream();
                    setupLatency(startTimeMs, input);
                }
            } catch (Exception e) {
                AdTrackingHelper.isAdTrackingLimited();
                // A failed download marks the network as not okay, but it saves no check time, so
                // the next check retries.
                isVideoLatencyCheckOkay = false;
            } finally {
                IOUtils.closeQuietly(input);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (isPrecache) {
                listener.adHasBeenCached();
            }
        }
    }

    /**
     * Elapsed time runs from before connecting until the body is fully read. For example, 180 ms
     * sets the flag to true and stores 180 along with the current time as the check time.
     */
    private void setupLatency(long startTimeMs, InputStream input) throws IOException {
        byte[] buffer = new byte[1024 * 32];
        // drain the whole response so the measured time covers the download
        while (input.read(buffer) != -1) {

        }
        long t = System.currentTimeMillis() - startTimeMs;
        AdTrackingHelper.isAdTrackingLimited();
        isVideoLatencyCheckOkay = t < APS_LATENCY_TIME_LIMITATION;
        PrivateSettingsManager settingsManager = SettingsManagerFactory.getPrivateSettingsManager(activity);
        settingsManager.setCheckTime(System.currentTimeMillis());
        settingsManager.setLatency(t);
    }

    public long getLatencyTime() {
        PrivateSettingsManager settingsManager = SettingsManagerFactory.getPrivateSettingsManager(activity);
        long lastCheckTime = settingsManager.getCheckTime();
        long latency = settingsManager.getLatency();
        // Returns 0 when no measurement has been stored yet or when the stored latency is 0.
        return (latency > 0 && lastCheckTime > 0) ? latency : 0;
    }
}
