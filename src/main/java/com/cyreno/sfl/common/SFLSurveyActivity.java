package com.cyreno.sfl.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the survey page given in the extra "SFLSurveyActivity.Url"; back goes back in the page
 * history, then closes.
 */
public class SFLSurveyActivity extends Activity
{
	public static final String EXTRA_URL = "SFLSurveyActivity.Url";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null)
		{
			finish();
			return;
		}
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
