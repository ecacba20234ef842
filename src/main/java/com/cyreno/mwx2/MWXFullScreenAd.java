/*
 * Drives one full-screen ad through request, load and show. loadAd sends a request whose answer
 * arrives at processResponse or processError; processResponse picks the renderer for the winning
 * bidder and starts its load, and the renderer reports back through the Owner methods.
 * bidderLoaded marks the ad ready and stamps the load time; showAd checks readiness and the time
 * limit, displays once, then fires the impression trackers. ready, bidder and adResponse are the
 * shared state, and failures reach the subclass through notifyFailed.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.AdResponseHandler;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.MWXFullScreenBidder;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * What MWXInterstitial and MWXRewardable share: the ad request to the exchange, the renderer the
 * answer names, the show and the trackers. Subclasses tell their own listener.
 */
abstract class MWXFullScreenAd implements AdResponseHandler, MWXFullScreenBidder.Owner
{
	public Activity unityActivity;
	/**
	 * FCA and fcaStartTime are copied onto each request in loadAd; when FCA is set,
	 * processResponse logs the milliseconds since fcaStartTime.
	 */
	public boolean FCA;
	public long fcaStartTime;

	protected final Activity activity;
	private final String unitId;
	private final Map<String, String> params;
	private final MWXContextualParamsUtil.AdType adType;
	private final boolean rewarded;
	private final ArrayList<MWXBidderInfo> bidderInfo = new ArrayList<>();
	private String hostname;
	private JSONObject postbidInfo;
	/**
	 * Kept after a failure, so the fail, click and reward paths and getAdResponse can still read
	 * it; loadAd clears it.
	 */
	private AdResponse adResponse;
	private MWXFullScreenBidder bidder;
	private DefaultRequestHandler request;
	/**
	 * True only from bidderLoaded until the ad is shown, dropped or expires; loadTime is when it
	 * became true.
	 */
	private boolean ready;
	private long loadTime;

	MWXFullScreenAd(Activity activity, String unitId, Map<String, String> params, boolean rewarded)
	{
		this.activity = activity;
		this.unitId = unitId;
		this.params = params;
		this.rewarded = rewarded;
		// Chooses which impression-depth and click counters in MWXContextualParamsUtil this ad
		// updates.
		adType = rewarded ? MWXContextualParamsUtil.AdType.MWX_REWARDED : MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL;
	}

	abstract void notifyLoaded();

	abstract void notifyFailed();

	abstract void notifyShow();

	abstract void notifyShown();

	abstract void notifyClicked();

	abstract void notifyDismissed();

	abstract void notifyReward(MWXReward reward);

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public void setPostbidInfo(JSONObject postbidInfo)
	{
		this.postbidInfo = postbidInfo;
	}

	public void addBidderInfo(MWXBidderInfo info)
	{
		bidderInfo.add(info);
	}

	/** Asks the exchange for an ad; the listener hears loaded or failed. */
	public void loadAd()
	{
		// The earlier request and any loaded renderer are dropped first, so ready stays false
		// until the new answer loads.
		if (request != null)
			request.cancel(false);
		dropBidder();
		adResponse = null;
		request = new DefaultRequestHandler(new AdRequestUrlBuilder(activity, hostname, unitId, keywords(params)), this, adType);
		request.setBidderInfo(bidderInfo);
		request.setPostbidInfo(postbidInfo);
		request.FCA = FCA;
		request.fcaStartTime = fcaStartTime;
		request.execute(RequestData.getInstance(activity));
	}

	/** loadAd on the activity's main thread. */
	public void loadAdFromActivity(Activity from)
	{
		// runOnUiThread runs loadAd at once when already on the main thread, and otherwise posts
		// it there.
		from.runOnUiThread(new Runnable()
		{
			public void run()
			{
				loadAd();
			}
		});
	}

	/** The request's keywords: the ad object's parameters as "key:value" pairs, comma separated. */
	static String keywords(Map<String, String> params)
	{
		if (params == null)
			return null;
		StringBuilder b = new StringBuilder();
		// The TreeMap sorts the pairs by key, so the same parameters always give the same string;
		// e.g. {b=2, a=1} gives "a:1,b:2", while an empty map gives "".
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet())
		{
			if (b.length() > 0)
				b.append(',');
			b.append(e.getKey()).append(':').append(e.getValue());
		}
		return b.toString();
	}

	/** Loaded, not yet shown, and within the response's time limit. */
	public boolean isAdReady()
	{
		if (!ready || bidder == null)
			return false;
		// A timeout of 0 or less means no limit; e.g. with 3600000 ms, an ad loaded more than an
		// hour ago is no longer ready.
		long timeout = adResponse.getMWX2AdTimeout();
		return timeout <= 0 || System.currentTimeMillis() - loadTime < timeout;
	}

	public void showAd()
	{
		if (!isAdReady())
		{
			notifyFailed();
			return;
		}
		// Cleared before display, so the same ad can't be shown twice even when display fails.
		ready = false;
		notifyShow();
		if (!bidder.display())
		{
			notifyFailed();
			return;
		}
		// Counts one more show for this ad type and marks that this show has not been clicked yet;
		// bidderClicked sets that mark to 1.
		MWXContextualParamsUtil.setImpDepth(adType, MWXContextualParamsUtil.getImpDepth(adType) + 1);
		MWXContextualParamsUtil.setLastClick(adType, 0);
		track(activity, adResponse.getImpressionTrackingUrl());
		track(activity, adResponse.getMWX2TrackerUrl());
		notifyShown();
	}

	/** Drops the request's answer and the renderer; a pending answer is ignored. */
	public void cleanup()
	{
		if (request != null)
			request.cancel(false);
		request = null;
		dropBidder();
	}

	private void dropBidder()
	{
		ready = false;
		if (bidder != null)
			bidder.cleanup();
		bidder = null;
	}

	public AdResponse getAdResponse()
	{
		return adResponse;
	}

	/** Fires a tracking URL of the exchange's answer; a failure is only logged. */
	static void track(Context context, String url)
	{
		// Null or empty tracker URLs are skipped, so trackers the answer lacks send nothing.
		if (url == null || url.length() == 0)
			return;
		TrackerRequestHandler.track(url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler()
		{
			public void processTrackerResponse(String response)
			{
			}

			public void processTrackerError(Throwable throwable)
			{
				Log.d("MWX2", "tracker failed: " + throwable);
			}
		});
	}

	// AdResponseHandler

	public void processResponse(AdResponse response)
	{
		adResponse = response;
		if (FCA)
			Log.i("MWX2", "FCA response after " + (System.currentTimeMillis() - fcaStartTime) + " ms");
		// A null renderer means the bidder named in the answer has none here, which is handled as
		// a load failure and also fires the fail tracker.
		bidder = MWXFullScreenBidder.forResponse(response);
		if (bidder == null)
		{
			Log.e("MWX2", "no renderer for bidder " + MWXFullScreenBidder.bidderName(response));
			bidderFailed(null);
			return;
		}
		// A false return means the renderer could not start its load, and it is handled like a
		// load that failed later.
		if (!bidder.load(this, activity, response, rewarded))
			bidderFailed(null);
	}

	public void processError(AdResponse response)
	{
		adResponse = response;
		Log.i("MWX2", "ad request failed: " + response.getErrorCode().getDescription());
		notifyFailed();
	}

	// MWXFullScreenBidder.Owner

	public void bidderLoaded()
	{
		ready = true;
		loadTime = System.currentTimeMillis();
		notifyLoaded();
	}

	public void bidderFailed(String message)
	{
		Log.e("MWX2", "bidder load failed: " + message);
		dropBidder();
		// adResponse was set in processResponse before any renderer existed, so the fail tracker
		// can be read here.
		track(activity, adResponse.getMWX2FailUrl());
		notifyFailed();
	}

	public void bidderClicked()
	{
		MWXContextualParamsUtil.incClick(adType);
		MWXContextualParamsUtil.setLastClick(adType, 1);
		track(activity, adResponse.getClickTrackingUrl());
		notifyClicked();
	}

	public void bidderDismissed()
	{
		notifyDismissed();
	}

	public void bidderRewarded()
	{
		// The reward is built from the currency data in the exchange's answer.
		notifyReward(new MWXReward(adResponse.getRewardedCurrencyData()));
	}

	/**
	 * Expiry reported by the renderer drops it and reports a failure, so the owner has to load
	 * again.
	 */
	public void bidderExpired()
	{
		dropBidder();
		notifyFailed();
	}

	public void bidderDisplayError(String message)
	{
		Log.e("MWX2", "display failed: " + message);
		notifyFailed();
	}
}
