/*
 * Maps an Android connection type to one of four kinds a request reports, and prints each kind as
 * its numeric id instead of its name.
 */
package com.cyreno.mwx2.internal;

import android.net.ConnectivityManager;

/**
 * The connection kind sent with a request, from a ConnectivityManager TYPE_* value (-1: none).
 */
public enum NetworkType
{
	UNKNOWN(0),
	ETHERNET(1),
	WIFI(2),
	MOBILE(3);

	private final int id;

	NetworkType(int id)
	{
		this.id = id;
	}

	public static NetworkType toNetworkType(int type)
	{
		switch (type)
		{
			case ConnectivityManager.TYPE_ETHERNET:
				return ETHERNET;
			case ConnectivityManager.TYPE_WIFI:
				return WIFI;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return MOBILE;
			// Any other type, including -1 for no connection, becomes UNKNOWN, which prints as
			// "0".
			default:
				return UNKNOWN;
		}
	}

	@Override
	public String toString()
	{
		// AdRequestUrlBuilder's "ct" parameter uses this, so ETHERNET is sent as "1", not
		// "ETHERNET".
		return Integer.toString(id);
	}
}
