/*
 * Holds one exchange reply as plain mutable fields: setters fill it and the AdResponse getters
 * read it back, with no checks except in setMWX2AdTimeout. Most setters store their value
 * unchanged. setMWX2AdTimeout alone converts its input, turning the header's seconds into
 * milliseconds and picking a default from the ad type when the header gives no usable value.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * The AdResponse DefaultRequestHandler fills from the exchange's reply.
 */
public class DefaultAdResponse implements AdResponse
{
	/** A full-screen ad with no X-AdTimeout stays usable for an hour after it loaded. */
	private static final long FULL_SCREEN_TIMEOUT = 60 * 60 * 1000;

	/**
	 * Null on success; AdResponseHandler's split between processResponse and processError rests on
	 * this field.
	 */
	private MWXErrorCode errorCode;
	private Exception exception;
	private String url;
	private String response;
	private String adType;
	private boolean rewardedVideo;
	private String customData;
	private String creativeId;
	private String clickTrackingUrl;
	private String impressionTrackingUrl;
	private String mwx2TrackerUrl;
	private String mwx2FailUrl;
	/**
	 * Milliseconds, written only by setMWX2AdTimeout; 0 means the ad has no expiry.
	 */
	private long adTimeout;
	private String rewardedCurrencyData;
	private String mwxNativeBrowserClick;
	private String mwx2EnableOMViewability;
	private String mwx2OMVendorValues;
	private String lurl;
	private String nurl;
	private String mtw;
	private boolean belowFloor;
	private boolean omEnabled;
	private String omVendorValues;
	private boolean precacheRequired;
	private boolean vastVideoPlayer;
	/**
	 * MWXFullScreenBidder.bidderName checks these in the order googleAd, fanAd, vungleAd,
	 * ironSourceAd, unityAd, so when more than one is set, the first in that order decides the
	 * renderer.
	 */
	private boolean fanAd, unityAd, vungleAd, ironSourceAd, googleAd;

	public MWXErrorCode getErrorCode() { return errorCode; }
	public void setErrorCode(MWXErrorCode errorCode) { this.errorCode = errorCode; }

	public Exception getException() { return exception; }
	public void setException(Exception exception) { this.exception = exception; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getResponse() { return response; }
	public void setResponse(String response) { this.response = response; }

	public String getAdType() { return adType; }
	public void setAdType(String adType) { this.adType = adType; }

	public boolean isRewardedVideo() { return rewardedVideo; }
	public void setRewardedVideo(boolean rewardedVideo) { this.rewardedVideo = rewardedVideo; }

	/**
	 * Raw JSON text that MWXFullScreenBidder parses for "bidder" and "placement"; it treats null
	 * or malformed text as an empty object, which yields null for both.
	 */
	public String getCustomData() { return customData; }
	public void setCustomData(String customData) { this.customData = customData; }

	public String getCreativeId() { return creativeId; }
	public void setCreativeId(String creativeId) { this.creativeId = creativeId; }

	public String getClickTrackingUrl() { return clickTrackingUrl; }
	public void setClickTrackingUrl(String url) { clickTrackingUrl = url; }

	public String getImpressionTrackingUrl() { return impressionTrackingUrl; }
	public void setImpressionTrackingUrl(String url) { impressionTrackingUrl = url; }

	public String getMWX2TrackerUrl() { return mwx2TrackerUrl; }
	public void setMWX2TrackerUrl(String url) { mwx2TrackerUrl = url; }

	public String getMWX2FailUrl() { return mwx2FailUrl; }
	public void setMWX2FailUrl(String url) { mwx2FailUrl = url; }

	/**
	 * Already in milliseconds, as converted by setMWX2AdTimeout.
	 */
	public long getMWX2AdTimeout() { return adTimeout; }

	/**
	 * The header gives seconds. Without a usable value, interstitials and rewarded ads get the
	 * one-hour default; banners and native ads get no limit.
	 */
	public void setMWX2AdTimeout(String seconds, MWXContextualParamsUtil.AdType type)
	{
		// Reset first so that a null or unparsable header cannot leave a value from an earlier
		// call.
		adTimeout = 0;
		try
		{
			// A null header skips parsing, and trim lets " 30 " parse, giving 30000 ms.
			if (seconds != null)
				adTimeout = Long.parseLong(seconds.trim()) * 1000;
		}
		catch (NumberFormatException ignored) { }
		// Zero, negative, missing or unparsable values all end up here, as does a product that
		// overflows to a negative. For example, "0" on MWX_REWARDED gives 3600000 ms, while "abc"
		// on a banner type gives 0.
		if (adTimeout <= 0)
			adTimeout = (type == MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL || type == MWXContextualParamsUtil.AdType.MWX_REWARDED) ? FULL_SCREEN_TIMEOUT : 0;
	}

	/**
	 * Kept as unparsed header text; MWXReward reads either a {"rewards":[{"name":…}]} object or a
	 * plain name from it.
	 */
	public String getRewardedCurrencyData() { return rewardedCurrencyData; }
	public void setRewardedCurrencyData(String data) { rewardedCurrencyData = data; }

	public String getMWXNativeBrowserClick() { return mwxNativeBrowserClick; }
	public void setMWXNativeBrowserClick(String value) { mwxNativeBrowserClick = value; }

	public void setMWX2EnableOMViewability(String value) { mwx2EnableOMViewability = value; }
	public void setMWX2OMVendorValues(String value) { mwx2OMVendorValues = value; }
	public void setOMEnabled(boolean value) { omEnabled = value; }
	public void setOMVendorValues(String value) { omVendorValues = value; }
	public void setPrecacheRequired(boolean value) { precacheRequired = value; }
	public void setVASTVideoPlayer(boolean value) { vastVideoPlayer = value; }

	public String getlurl() { return lurl; }
	public void setlurl(String lurl) { this.lurl = lurl; }

	public String getnurl() { return nurl; }
	public void setnurl(String nurl) { this.nurl = nurl; }

	public String getMTW() { return mtw; }
	public void setMTW(String mtw) { this.mtw = mtw; }

	public boolean isBelowFloor() { return belowFloor; }
	public void setBelowFloor(boolean belowFloor) { this.belowFloor = belowFloor; }

	public boolean isFANAd() { return fanAd; }
	public void setFANAd(boolean value) { fanAd = value; }

	public boolean isUnityAd() { return unityAd; }
	public void setUnityAd(boolean value) { unityAd = value; }

	public boolean isVungleAd() { return vungleAd; }
	public void setVungleAd(boolean value) { vungleAd = value; }

	public boolean isIronSourceAd() { return ironSourceAd; }
	public void setIronSourceAd(boolean value) { ironSourceAd = value; }

	public boolean isGoogleAd() { return googleAd; }
	public void setGoogleAd(boolean value) { googleAd = value; }
}
