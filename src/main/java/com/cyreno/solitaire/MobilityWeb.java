package com.cyreno.solitaire;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the intent extra "website" (FAQ, privacy policy, home page).
 */
public class MobilityWeb extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mobility_web);

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links stay inside this screen.
		webView.setWebViewClient(new WebViewClient());

		String website = getIntent().getStringExtra("website");
		if (website != null)
		{
			webView.loadUrl(website);
		}

		findViewById(R.id.webDone).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
