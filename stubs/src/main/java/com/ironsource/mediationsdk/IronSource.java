// Stand-in for ironSource's IronSource (com.ironsource.mediationsdk): the SDK's static entry points.
// Demand-only loads report loaded on the main looper (load failed when no instance id is given); a show reports
// opened, the impression, a reward for rewarded video, then closed SHOW_MILLIS later. Nothing is fetched.
// The mediation (non demand-only) API has no loads of its own, so it reports nothing ready.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Simulated entry point: readiness lives in two static sets of instance ids, added by a load and
 * removed by the next show, so each load backs one show. Consent, metadata, network data,
 * mediation type and the debug flag are only stored, and only the segment's "slot" value is read,
 * as the impression's segment name.
 */
public class IronSource
{
	public static final long SHOW_MILLIS = 1000;

	public enum AD_UNIT
	{
		REWARDED_VIDEO("rewardedVideo"), INTERSTITIAL("interstitial"), BANNER("banner");

		private final String name;

		AD_UNIT(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ISDemandOnlyInterstitialListener interstitialListener;
	private static ISDemandOnlyRewardedVideoListener rewardedListener;
	private static final List<ImpressionDataListener> impressionListeners = new ArrayList<>();
	private static final Set<String> readyInterstitials = new HashSet<>();
	private static final Set<String> readyRewarded = new HashSet<>();
	private static final Map<String, JSONObject> networkData = new HashMap<>();
	private static final Map<String, String> metaData = new HashMap<>();
	private static Boolean consent;
	private static IronSourceSegment segment;
	private static String mediationType;
	private static boolean adaptersDebug;

	public static void init(Activity activity, String appKey, final InitializationListener listener)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onInitializationComplete();
			}
		});
	}

	/**
	 * Does nothing here, unlike the SDK, which initialises the listed ad units.
	 */
	public static void initISDemandOnly(Context context, String appKey, AD_UNIT... units)
	{
	}

	public static void setConsent(boolean value)
	{
		consent = value;
	}

	public static void setMetaData(String key, String value)
	{
		metaData.put(key, value);
	}

	public static void setAdaptersDebug(boolean on)
	{
		adaptersDebug = on;
	}

	public static void setMediationType(String type)
	{
		mediationType = type;
	}

	public static void setSegment(IronSourceSegment s)
	{
		segment = s;
	}

	public static void setNetworkData(String network, JSONObject data)
	{
		networkData.put(network, data);
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	/**
	 * A random UUID on each call, not the SDK's encoded bidding token.
	 */
	public static String getISDemandOnlyBiddingData(Activity activity)
	{
		return UUID.randomUUID().toString();
	}

	public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener)
	{
		interstitialListener = listener;
	}

	public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener)
	{
		rewardedListener = listener;
	}

	public static void addImpressionDataListener(ImpressionDataListener listener)
	{
		if (!impressionListeners.contains(listener))
			impressionListeners.add(listener);
	}

	public static boolean isInterstitialReady()
	{
		return false;
	}

	public static boolean isRewardedVideoAvailable()
	{
		return false;
	}

	private static boolean hasAd(String instanceId)
	{
		return instanceId != null && instanceId.length() > 0;
	}

	private static IronSourceError noFill()
	{
		return new IronSourceError(509, "No ads to show");
	}

	private static void impression(AD_UNIT unit, String instanceId)
	{
		String segmentName = (segment != null) ? segment.custom.get("slot") : null;
		ImpressionData data = new ImpressionData(unit.toString().equals("rewardedVideo") ? "rewarded_video" : unit.toString(), instanceId, segmentName);
		for (ImpressionDataListener l : new ArrayList<>(impressionListeners))
			l.onImpressionSuccess(data);
	}

	// Interstitial

	public static boolean isISDemandOnlyInterstitialReady(String instanceId)
	{
		return readyInterstitials.contains(instanceId);
	}

	public static void loadISDemandOnlyInterstitial(Activity activity, final String instanceId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!hasAd(instanceId)) {
					if (interstitialListener != null)
						interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill());
					return;
				}
				readyInterstitials.add(instanceId);
				if (interstitialListener != null)
					interstitialListener.onInterstitialAdReady(instanceId);
			}
		});
	}

	public static void showISDemandOnlyInterstitial(final String instanceId)
	{
		final boolean ready = readyInterstitials.remove(instanceId);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (interstitialListener == null)
					return;
				if (!ready) {
					interstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
					return;
				}
				interstitialListener.onInterstitialAdOpened(instanceId);
				impression(AD_UNIT.INTERSTITIAL, instanceId);
			}
		});
		if (ready)
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (interstitialListener != null)
						interstitialListener.onInterstitialAdClosed(instanceId);
				}
			}, SHOW_MILLIS);
	}

	// Rewarded video

	public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId)
	{
		return readyRewarded.contains(instanceId);
	}

	public static void loadISDemandOnlyRewardedVideo(Activity activity, final String instanceId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!hasAd(instanceId)) {
					if (rewardedListener != null)
						rewardedListener.onRewardedVideoAdLoadFailed(instanceId, noFill());
					return;
				}
				readyRewarded.add(instanceId);
				if (rewardedListener != null)
					rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
			}
		});
	}

	public static void showISDemandOnlyRewardedVideo(final String instanceId)
	{
		final boolean ready = readyRewarded.remove(instanceId);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (rewardedListener == null)
					return;
				if (!ready) {
					rewardedListener.onRewardedVideoAdShowFailed(instanceId, noFill());
					return;
				}
				rewardedListener.onRewardedVideoAdOpened(instanceId);
				impression(AD_UNIT.REWARDED_VIDEO, instanceId);
			}
		});
		if (ready)
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (rewardedListener != null) {
						rewardedListener.onRewardedVideoAdRewarded(instanceId);
						rewardedListener.onRewardedVideoAdClosed(instanceId);
					}
				}
			}, SHOW_MILLIS);
	}

	// Banner

	public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size)
	{
		return new ISDemandOnlyBannerLayout(activity, size);
	}

	public static void loadISDemandOnlyBanner(Activity activity, final ISDemandOnlyBannerLayout banner, final String instanceId)
	{
		banner.setPlacementName(instanceId);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ISDemandOnlyBannerListener l = banner.getBannerDemandOnlyListener();
				if (!hasAd(instanceId)) {
					if (l != null)
						l.onBannerAdLoadFailed(instanceId, noFill());
					return;
				}
				// The stub paints a light grey block sized from the dp height, e.g. 50 dp at
				// density 2.0 gives 100 px, and fetches no creative.
				banner.setBackgroundColor(Color.LTGRAY);
				float density = banner.getResources().getDisplayMetrics().density;
				banner.setMinimumHeight(Math.round(banner.getSize().getHeight() * density));
				if (l != null) {
					// Shown follows loaded at once, with an impression after it and no visibility
					// check.
					l.onBannerAdLoaded(instanceId);
					l.onBannerAdShown(instanceId);
				}
				impression(AD_UNIT.BANNER, instanceId);
			}
		});
	}

	/**
	 * Does nothing here; the SDK's call releases the banner.
	 */
	public static void destroyISDemandOnlyBanner(String instanceId)
	{
	}
}
