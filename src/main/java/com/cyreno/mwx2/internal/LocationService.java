/*
 * Picks the newer of the GPS and network last-known fixes that the app's permissions allow, then
 * rounds its coordinates. It returns null when disabled, when there is no context or manager, or
 * when no fix is readable.
 */
package com.cyreno.mwx2.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The device's last known location for ad requests, when the setting allows it and the app holds
 * a location permission, rounded to the given number of decimal places.
 */
public class LocationService
{
	public static Location getLastKnownLocation(Context context, boolean enabled, int precision)
	{
		if (!enabled || context == null)
			return null;

		Location best = null;
		try
		{
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null)
				return null;
			// Fine permission alone reads the GPS fix; without it, best is still null when the
			// network check runs.
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				best = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// The network fix replaces the GPS one when there is no GPS fix or when it is
				// strictly newer. A null network fix never replaces a GPS fix.
				if (best == null || (network != null && network.getTime() > best.getTime()))
					best = network;
			}
		}
		catch (SecurityException e)
		{
			// A SecurityException from the manager yields no location at all, never a half-read
			// one.
			return null;
		}

		if (best != null && precision >= 0)
		{
			// HALF_DOWN rounds on the decimal form: 52.1234565 at precision 6 gives 52.123456. A
			// negative precision skips rounding entirely. The rounded values are written into the
			// returned Location object itself.
			best.setLatitude(BigDecimal.valueOf(best.getLatitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
			best.setLongitude(BigDecimal.valueOf(best.getLongitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
		}
		return best;
	}
}
