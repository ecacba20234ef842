// Stand-in for Google Play services' GoogleApiAvailability (only served as an AAR): services are
// always reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
}
