/*
 * Stores one summary per ad unit of the exchange's latest answer, keyed by the URL's "id"
 * parameter, for getResponse to look up by that id; both methods lock the class so the shared map
 * is read and written under one lock.
 */
package com.cyreno.advertising;

import android.net.Uri;

import com.cyreno.mwx2.internal.AdResponse;

import java.util.HashMap;

/**
 * Keeps what the exchange answered for each ad unit, so the adapters can read the info of the ad
 * they just loaded.
 */
public class MWAdTrackMoPub {

	private static final HashMap<String, MWMoPubAdInfo> responses = new HashMap<>();

	public static synchronized void trackResponse(AdResponse response) {
		if (response == null || response.getUrl() == null)
			return;
		String unitId;
		try {
			// A URL that can't be parsed drops the response; a URL without an "id" parameter is
			// dropped at the null check below.
			unitId = Uri.parse(response.getUrl()).getQueryParameter("id");
		}
		catch (Throwable t) {
			return;
		}
		if (unitId == null)
			return;
		MWMoPubAdInfo info = new MWMoPubAdInfo();
		info.adType = response.getAdType();
		info.fullAdType = response.getAdType();
		if (response.isFANAd())
			info.networkType = "facebook";
		else if (response.isUnityAd())
			info.networkType = "unity";
		else if (response.isVungleAd())
			info.networkType = "vungle";
		else if (response.isIronSourceAd())
			info.networkType = "ironsource";
		else if (response.isGoogleAd())
			info.networkType = "google";
		// When none of the five network checks matches, networkType stays null and the bidder name
		// falls back to "mwx".
		info.bidderName = (info.networkType != null) ? info.networkType : "mwx";
		// A later answer for the same unit id replaces the earlier one.
		responses.put(unitId, info);
	}

	public static synchronized MWMoPubAdInfo getResponse(String netID) {
		return responses.get(netID);
	}
}
