// Stand-in for the Helpshift support SDK's Support entry point (an outside support service that
// is not rebuilt): showFAQs opens a plain help dialog in place of the service's FAQ screens.
package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;

public class Support
{
	public static ApiConfig lastConfig;

	public static void showFAQs(Activity activity, ApiConfig config)
	{
		lastConfig = config;
		new AlertDialog.Builder(activity)
			.setTitle("Help & FAQ")
			.setMessage("The support service is not available in this build.")
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
