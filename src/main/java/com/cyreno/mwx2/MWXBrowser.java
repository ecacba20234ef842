/*
 * open starts this activity with the URL as an intent extra, and onCreate loads that URL into a
 * full-screen WebView with JavaScript on.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser ad clicks open in: one WebView showing the URL, closed with Back.
 */
public class MWXBrowser extends Activity
{
	private static final String URL = "url";

	public static void open(Context context, String url)
	{
		Intent intent = new Intent(context, MWXBrowser.class);
		intent.putExtra(URL, url);
		// Starting an activity from a context that is not an activity needs the new-task flag.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(URL));
	}
}
