package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * What the exchange answered to one ad request: the body, the reply headers that came with it
 * and, when the request failed, an error code. For a bid won by an SDK network the headers name
 * the network (X-Custom-Event-Class-Name), X-Custom-Event-Class-Data is a JSON object holding the
 * network's "placement", and the body is the bid payload the network's SDK loads.
 */
public interface AdResponse
{
	/** Null when the request succeeded. */
	MWXErrorCode getErrorCode();

	Exception getException();

	String getUrl();

	/** The body, trimmed. */
	String getResponse();

	String getAdType();

	boolean isRewardedVideo();

	String getCustomData();

	String getCreativeId();

	String getClickTrackingUrl();

	String getImpressionTrackingUrl();

	String getMWX2TrackerUrl();

	String getMWX2FailUrl();

	/** How long a loaded ad stays usable, in ms; 0 when the exchange set no limit. */
	long getMWX2AdTimeout();

	String getRewardedCurrencyData();

	String getMWXNativeBrowserClick();

	String getlurl();

	String getnurl();

	String getMTW();

	boolean isBelowFloor();

	boolean isFANAd();

	boolean isUnityAd();

	boolean isVungleAd();

	boolean isIronSourceAd();

	boolean isGoogleAd();
}
