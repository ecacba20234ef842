package com.cyreno.advertising;

import org.json.JSONObject;

/**
 * Takes the ads that an exchange adapter won below the floor it asked for. The ad is not shown
 * from here; its price counts toward the next bid floor until another ad is displayed.
 */
public class MWBelowFloorModule extends MWAdNetAdapter {

	private Object heldAd;
	private double heldPrice;

	@Override
	public void adapterInit(JSONObject config) {
		netName = "BelowFloor";
	}

	@Override
	public String getSDKVersion() {
		return "";
	}

	@Override
	public boolean startNet() {
		return true;
	}

	@Override
	public boolean request() {
		return false;
	}

	@Override
	public boolean isAdReady() {
		return false;
	}

	@Override
	public boolean display() {
		return false;
	}

	@Override
	public double getAdPrice() {
		return (heldAd != null) ? heldPrice : 0;
	}

	public void handOffAd(MWAdNetAdapter source, Object ad, MWMoPubAdInfo adInfo) {
		heldAd = ad;
		heldPrice = 0;
		info = adInfo;
		sourceName = (source != null) ? source.sourceName : null;
		try {
			if (adInfo != null && adInfo.chargePrice != null)
				heldPrice = Double.parseDouble(adInfo.chargePrice);
		}
		catch (Throwable t) {
			heldPrice = 0;
		}
	}

	void clear() {
		heldAd = null;
		heldPrice = 0;
		info = null;
	}
}
