package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;

/**
 * Builds the exchange's ad request URL: the ad address, then the ad unit, the user and device
 * fields and the caller's keywords as query parameters. The address is MWXSettings.serverUrl when
 * that is set, else the host the caller gives.
 */
public class AdRequestUrlBuilder
{
	private final Context context;
	private final String host;
	private final String unitId;
	private final String params;

	public AdRequestUrlBuilder(Context context, String host, String unitId, String params)
	{
		this.context = context;
		this.host = host;
		this.unitId = unitId;
		this.params = params;
	}

	/** Runs on the request's worker thread: reading the user id may block. */
	public String getAdRequestUrl()
	{
		String address = MWXSettings.serverUrl != null ? MWXSettings.serverUrl : host;
		if (address == null)
			return null;

		RequestData data = RequestData.getInstance(context);
		Uri.Builder b = Uri.parse(address).buildUpon();
		b.appendQueryParameter("id", unitId);
		b.appendQueryParameter("nv", MWXSettings.getSDKVersion());
		put(b, "udid", data.getUserIdentifier());
		b.appendQueryParameter("dnt", data.isDoNotTrack() ? "1" : "0");
		put(b, "mwid", MWXSettings.mwid);
		put(b, "q", params);
		b.appendQueryParameter("o", data.getOrientation());
		b.appendQueryParameter("w", String.valueOf(data.getScreenWidth()));
		b.appendQueryParameter("h", String.valueOf(data.getScreenHeight()));
		b.appendQueryParameter("sc", String.valueOf(data.getDensity()));
		b.appendQueryParameter("z", data.getTimeZone());
		put(b, "ll", data.getLocation());
		put(b, "mcc", data.getNetworkOperator());
		put(b, "cn", data.getNetworkOperatorName());
		put(b, "iso", data.getIsoCountryCode());
		b.appendQueryParameter("ct", data.getNetworkType().toString());
		put(b, "bundle", data.getPackageName());
		put(b, "av", data.getAppVersion());
		put(b, "make", data.getDeviceManufacturer());
		put(b, "model", data.getDeviceModel());
		return b.build().toString();
	}

	private static void put(Uri.Builder b, String key, String value)
	{
		if (value != null && value.length() > 0)
			b.appendQueryParameter(key, value);
	}
}
