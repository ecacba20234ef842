// STAND-IN for the MRAID ad container (a renderer: mraid.js bridge, states, resize/expand).
package com.manage.managesdk.mraid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.manage.managesdk.model.MraidAdActivityEntity;
import com.manage.managesdk.view.AdWebView;
import com.manage.managesdk.view.CloseButton;

/**
 * STAND-IN for the MRAID ad container (a renderer: mraid.js bridge, states, resize/expand). It shows
 * the creative's markup in a web view with a close button, reports loaded, shown and hidden, and
 * hands a followed link to the native feature listener as "open browser". No mraid.js is served.
 */
public class MraidInterstitial {
    private final Activity activity;
    private final MraidAdActivityEntity entity;
    private final MraidInterstitialListener listener;
    private final MraidNativeFeatureListener nativeFeatureListener;

    public MraidInterstitial(Activity activity, MraidAdActivityEntity entity,
            MraidInterstitialListener listener, MraidNativeFeatureListener nativeFeatureListener) {
        this.activity = activity;
        this.entity = entity;
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MraidInterstitial.this.listener.mraidInterstitialLoaded(MraidInterstitial.this);
            }
        });
    }

    public void show() {
        FrameLayout frame = new FrameLayout(activity);
        WebView webView = new AdWebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                return true;
            }
        });
        webView.loadDataWithBaseURL(entity.getBaseUrl(), entity.getContent(), "text/html", "UTF-8", null);
        frame.addView(webView);
        CloseButton close = new CloseButton(activity);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mraidInterstitialHide(MraidInterstitial.this);
            }
        });
        frame.addView(close);
        activity.setContentView(frame);
        listener.mraidInterstitialShow(this);
    }
}
