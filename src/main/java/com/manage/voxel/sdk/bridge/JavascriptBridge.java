/*
 * A single process-wide bridge instance is created lazily and bound to one web view by attach().
 * Each event method builds a script call and posts it to the main thread. The latency query is a
 * round trip: getBestLatencyTestResult() keeps one pending listener and asks the page, and the
 * page's reply to onBestLatencyResult() hands the result to that listener once.
 */
package com.manage.voxel.sdk.bridge;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Talks to the session page's script. Native events are sent as calls of
 * window.voxel.&lt;event&gt;(args) in the attached web view; the page answers a latency request by
 * calling voxelNative.onBestLatencyResult(ms). With no page attached, events go nowhere and the
 * best latency reads 0 (unknown).
 */
public class JavascriptBridge {
    private static JavascriptBridge sInstance;

    public interface BestLatencyResultListener {
        void onBestLatencyResult(long result);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebView mWebView;
    private BestLatencyResultListener mLatencyListener;

    public static synchronized JavascriptBridge getInstance() {
        if (sInstance == null) {
            sInstance = new JavascriptBridge();
        }
        return sInstance;
    }

    /**
     * A later attach replaces the web view used for events. Both the interface and JavaScript are
     * enabled on the view passed in.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void attach(WebView webView) {
        mWebView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "voxelNative");
    }

    /**
     * With no page attached, the listener is answered at once with 0 on the caller's thread.
     * Otherwise a second request made before the page replies replaces the pending listener, so
     * the first one never hears back.
     */
    public void getBestLatencyTestResult(BestLatencyResultListener listener) {
        if (mWebView == null) {
            listener.onBestLatencyResult(0);
        } else {
            mLatencyListener = listener;
            call("getBestLatencyTestResult()");
        }
    }

    /**
     * Called by the page through the "voxelNative" interface, on the web view's script thread
     * rather than the main thread. The listener is cleared before it is called, so a duplicate or
     * unrequested reply is dropped.
     */
    @JavascriptInterface
    public void onBestLatencyResult(long result) {
        BestLatencyResultListener listener = mLatencyListener;
        mLatencyListener = null;
        if (listener != null) {
            listener.onBestLatencyResult(result);
        }
    }

    public void notifyFirstFrameReceived() {
        call("firstFrameReceived()");
    }

    public void notifyFirstFrameReceived(long latency) {
        call("firstFrameReceived(" + latency + ")");
    }

    public void notifyStartingAnim(String label) {
        call("animStarting(" + quote(label) + ")");
    }

    public void notifyAnimFinished(String label) {
        call("animFinished(" + quote(label) + ")");
    }

    public void stopSessionPlay() {
        call("stopSessionPlay()");
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled again; for example, it's becomes 'it\'s'.
     */
    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * The web view is read once, so the posted task uses the view attached when the call was made.
     * The "window.voxel &&" guard skips the call when the page has not defined voxel yet, instead
     * of raising a script error.
     */
    private void call(final String script) {
        final WebView webView = mWebView;
        if (webView != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript("window.voxel && voxel." + script, null);
                }
            });
        }
    }
}
