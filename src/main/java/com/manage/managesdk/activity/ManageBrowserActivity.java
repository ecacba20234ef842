package com.manage.managesdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.manage.managesdk.view.AdWebView;

/**
 * The in-app browser an ad click opens: shows the url given as "mng_browser_url" and keeps the
 * links followed from it inside.
 */
public class ManageBrowserActivity extends Activity {
	public static final String APS_BROWSER_URL_KEY = "mng_browser_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(APS_BROWSER_URL_KEY);
		if (url == null || url.isEmpty()) {
			finish();
			return;
		}
		WebView webView = new AdWebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
	}
}
