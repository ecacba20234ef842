package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the ad network adapters. MWAdNetController creates one adapter per configured source,
 * fills the fields below from the source's config, calls adapterInit and startNet once, and then
 * preRequest/display as its tiers need. The adapter reports back through requestSuccess,
 * requestError, reportClick, adDismissed, adRewarded and adExpired.
 */
public abstract class MWAdNetAdapter {

	// config
	public String netName;			// network name, set by adapterInit
	public String netID;			// the source's placement / ad unit id ("netid")
	public String sourceName;		// the source's name in the config ("source")
	public String zoneID;			// "zoneid"
	public String tdPlacementID;	// placement id for event reports
	public String keywords;			// "keywords"
	public double priceFloor;		// the source's price ("price"), USD CPM
	public int attempts = 3;		// failures tolerated ("attempts")
	public int refreshOpt;			// "refresh"
	public int postBidDelay;		// "postbiddelay"
	public int postBidMargin;		// "postbidmargin", percent
	public boolean rewarded;		// the source serves rewarded ads
	public boolean banners;			// the source serves banners
	public boolean bidder;			// the source bids ("bidder")

	// state
	public MWAdNetController controller;
	public Activity activity;
	public MWAdNetTier activeTier;
	public MWMoPubAdInfo info;
	public String adID;
	public String requestMsg;
	public boolean unusable;
	public boolean enabled = true;
	public boolean requestInProgress;
	public boolean clicked;
	public boolean dismissed;
	public boolean belowFloor;
	public boolean refreshing;
	public boolean swRefresh;
	public double swAdRequestFloor;
	public double swRefreshOldPrice;
	public long displayTime, dismissTime;
	public long requestStartTime, responseTime;
	public long sdkInitTime, sdkStartTime;

	// read the source's config; set netName
	public abstract void adapterInit(JSONObject config);

	public abstract String getSDKVersion();

	// start the network's SDK; false if the adapter can't be used
	public abstract boolean startNet();

	// ask the network for an ad; the answer comes through requestSuccess/requestError
	public abstract boolean request();

	public abstract boolean isAdReady();

	// show the loaded ad; its close comes through adDismissed
	public abstract boolean display();

	public void addInfoToEvent(HashMap<String,Object> eventMap) {}

	public void addInfoToSWEvent(HashMap<String,Object> eventMap) {}

	public String getAdResponseInfo() {
		return null;
	}

	public String bidderName() {
		return null;
	}

	public String addomain() {
		return null;
	}

	public void readCreativeId(String creativeId) {}

	// price the network reported for the loaded ad, 0 if none
	public double getRealPrice() {
		return 0;
	}

	// price used to rank a ready ad: the configured price of the source
	public double getAdPrice() {
		return priceFloor;
	}

	public boolean doesNotifyOfReward() {
		return false;
	}

	public boolean preemptDeadman() {
		return false;
	}

	public void onPause() {}

	public void onResume() {}

	public void revokeConsent() {}

	public boolean supportsBidder() {
		return false;
	}

	public int supportsRVBidder() {
		return 0;
	}

	public void refresh() {}

	// banners

	public boolean supportsBanners() {
		return false;
	}

	public boolean supportsBannerPrecache() {
		return false;
	}

	// start loading a banner; the answer comes through activeTier.bannerLoaded/bannerLoadFailed
	public boolean getBanner(Activity activity) {
		return false;
	}

	public View getBannerView() {
		return null;
	}

	public void clearBanner() {}

	public double getBannerPrice() {
		return getAdPrice();
	}

	public void startBannerPrecache() {}

	public void stopBannerPrecache() {}

	public double getPrecachePrice() {
		return 0;
	}

	// helpers for the subclasses

	protected void log(String msg) {
		if (MWAdNetController.logging)
			Log.d("MWAdNet", netName + "(" + sourceName + "): " + msg);
	}

	/**
	 * Starts a request for the tier that asks (null keeps the current one).
	 */
	protected boolean preRequest(MWAdNetTier tier) {
		if (tier != null)
			activeTier = tier;
		requestMsg = null;
		requestInProgress = true;
		requestStartTime = System.currentTimeMillis();
		boolean started;
		try {
			started = request();
		}
		catch (Throwable t) {
			controller.logCriticalError("* exception in request for " + netName, t);
			started = false;
		}
		if (!started)
			requestInProgress = false;
		return started;
	}

	protected void requestSuccess() {
		requestInProgress = false;
		responseTime = System.currentTimeMillis() - requestStartTime;
		controller.addSWRequestEvent(false, adType(), this);
		controller.adapterLoaded(this);
	}

	protected void requestError() {
		requestInProgress = false;
		responseTime = System.currentTimeMillis() - requestStartTime;
		controller.addSWRequestEvent(true, adType(), this);
		controller.adapterFailed(this);
	}

	protected void reportClick() {
		if (!clicked)
			controller.addSWClickEvent(adType(), this);
		clicked = true;
	}

	protected void adDismissed() {
		dismissed = true;
		dismissTime = System.currentTimeMillis();
		controller.adDismissed(this);
	}

	protected void adRewarded() {
		controller.adRewarded(this);
	}

	protected void adExpired() {
		controller.adExpired(this);
	}

	protected void disableAdapter() {
		log("disabled");
		enabled = false;
	}

	// Unity banners are told of MoPub banner results only when the Unity bridge is running
	protected void checkUnity() {
		controller.unity = (UnityAdControl.instance != null);
	}

	String adType() {
		if (banners)
			return "banner";
		return rewarded ? "rewarded" : "interstitial";
	}
}
