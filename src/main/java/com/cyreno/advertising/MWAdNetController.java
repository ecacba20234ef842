package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mediation. The remote config lists the ad sources of one ad type as a JSON array; each
 * source names its network ("net", e.g. "AdMob" makes an MWAdMobAdapter), its placement ("netid"),
 * its price ("price", USD CPM) and optionally its tier ("tier"; sources without one get a tier of
 * their own). Tiers are asked highest price first: a tier asks its adapters in config order, and
 * when all of them fail the next tier is asked. A source with "fastad" true is kept apart as the
 * fast ad. displayAd shows the ready ad with the best price.
 */
public class MWAdNetController {

	private static final String TAG = "MWAdNet";
	static final String PREFS = "MWAds";

	public static boolean logging;
	public static boolean tablet;
	public static boolean dtInitialized;
	public static long startTime = System.currentTimeMillis();

	public Activity activity;
	public final boolean rewarded;

	// consent
	public boolean subjectToGDPR;
	public boolean consentObtained;
	public long consentDate;
	public String tcfString;
	public String ccpaPrivacyString;

	// network switches, read by the adapters
	public boolean sounds = true;
	public String FBToken;
	public boolean admobHybrid, admobBackgroundInit, admobInitialized, admobStarted, admobIntBlocked, admobRwdBlocked;
	public boolean digitalTurbineBidding, unityBidding, vungleBidding, googleBidding, ironSourceBidding;
	public boolean ismSegment;
	public boolean MoPubMOAT, MoPubAVID, unity;
	public int winloss;
	public double highestAdPrice, secondHighestAdPrice;
	public int bannerRefreshTime;
	public boolean noStartStop;

	// the waterfall
	public ArrayList<MWAdNetTier> tiers;
	public MWAdNetTier bidderTier;
	public MWAdNetAdapter fastAd;
	public MWBelowFloorModule belowFloorModule;
	private final ArrayList<MWAdNetAdapter> adapters = new ArrayList<>();
	private final ArrayList<String> disabledNets = new ArrayList<>();
	private int requestTier = -1;		// tier being asked, -1 when no request runs

	// display
	private MWAdNetAdapter displayingAdapter;
	private int adsShown;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;

	/**
	 * What the owner hears of shown ads.
	 */
	public interface Listener {
		void adShown(MWAdNetAdapter adapter);
		void adDismissed(MWAdNetAdapter adapter);
		void adRewarded(MWAdNetAdapter adapter);
	}

	public MWAdNetController(Activity activity, boolean rewarded) {
		this.activity = activity;
		this.rewarded = rewarded;
		tablet = (activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		consentObtained = prefs.getBoolean("consent", false);
		consentDate = prefs.getLong("consentDate", 0);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Makes the adapters of the configured sources, starts their networks and asks for the first
	 * ad. disabled lists network names not to use.
	 */
	public void start(JSONArray sources, ArrayList<String> disabled) {
		if (disabled != null)
			disabledNets.addAll(disabled);
		tiers = new ArrayList<>();
		belowFloorModule = new MWBelowFloorModule();
		setup(belowFloorModule, "BelowFloor", null);
		HashMap<String, MWAdNetTier> named = new HashMap<>();
		for (int i = 0; sources != null && i < sources.length(); i++) {
			JSONObject src = sources.optJSONObject(i);
			if (src == null)
				continue;
			MWAdNetAdapter a = makeAdapter(src);
			if (a == null)
				continue;
			if (src.optBoolean("fastad", false)) {
				fastAd = a;
				continue;
			}
			MWAdNetTier tier;
			if (a.bidder) {
				if (bidderTier == null)
					bidderTier = new MWAdNetTier(this, a.priceFloor, false);
				tier = bidderTier;
			}
			else {
				String key = src.has("tier") ? src.optString("tier") : "#" + i;
				tier = named.get(key);
				if (tier == null) {
					tier = new MWAdNetTier(this, a.priceFloor, true);
					named.put(key, tier);
					tiers.add(tier);
				}
			}
			tier.adapters.add(a);
		}
		if (bidderTier != null)
			tiers.add(bidderTier);
		// highest price first; a sort keeps config order among equal prices
		Collections.sort(tiers, (t1, t2) -> Double.compare(t2.price, t1.price));
		if (fastAd != null)
			fastAd.preRequest(null);
		request();
	}

	private MWAdNetAdapter makeAdapter(JSONObject src) {
		String net = src.optString("net", "");
		MWAdNetAdapter a;
		try {
			a = (MWAdNetAdapter) Class.forName("com.cyreno.advertising.MW" + net + "Adapter").getDeclaredConstructor().newInstance();
		}
		catch (Throwable t) {
			logConfigError("unknown net " + net);
			return null;
		}
		a.netID = src.optString("netid", "");
		a.zoneID = src.has("zoneid") ? src.optString("zoneid") : null;
		a.keywords = src.has("keywords") ? src.optString("keywords") : null;
		a.priceFloor = src.optDouble("price", 0);
		a.attempts = src.optInt("attempts", a.attempts);
		a.refreshOpt = src.optInt("refresh", 0);
		a.postBidDelay = src.optInt("postbiddelay", 0);
		a.postBidMargin = src.optInt("postbidmargin", 0);
		a.bidder = src.optBoolean("bidder", false);
		a.banners = src.optBoolean("banners", false);
		a.rewarded = rewarded;
		if (!setup(a, src.optString("source", net), src))
			return null;
		return a;
	}

	private boolean setup(MWAdNetAdapter a, String sourceName, JSONObject config) {
		a.sourceName = sourceName;
		a.controller = this;
		a.activity = activity;
		try {
			a.adapterInit(config != null ? config : new JSONObject());
			if (a.unusable || isNetDisabled(a.netName))
				return false;
			a.sdkStartTime = System.currentTimeMillis();
			if (!a.startNet())
				return false;
		}
		catch (Throwable t) {
			logCriticalError("* exception starting " + a.netName, t);
			return false;
		}
		adapters.add(a);
		return true;
	}

	// requests

	/**
	 * Asks the tiers for an ad, highest price first, unless an ad is ready or a request runs.
	 */
	public void request() {
		if (requestTier >= 0 || tiers == null || getReadyAdapter() != null)
			return;
		requestTier = -1;
		requestNextTier();
	}

	private void requestNextTier() {
		while (++requestTier < tiers.size()) {
			if (tiers.get(requestTier).request())
				return;
		}
		log("no ad from any tier");
		requestTier = -1;
	}

	void adapterLoaded(MWAdNetAdapter adapter) {
		log(adapter.netName + " loaded");
		if (adapter.activeTier != null)
			adapter.activeTier.adapterLoaded(adapter);
		if (requestTier >= 0 && tiers.get(requestTier) == adapter.activeTier)
			requestTier = -1;
	}

	void adapterFailed(MWAdNetAdapter adapter) {
		log(adapter.netName + " failed " + (adapter.requestMsg != null ? adapter.requestMsg : ""));
		if (adapter.activeTier != null)
			adapter.activeTier.adapterFailed(adapter);
	}

	/**
	 * All adapters of the tier being asked failed: ask the next tier.
	 */
	void tierFailed(MWAdNetTier tier) {
		if (requestTier >= 0 && tiers.get(requestTier) == tier)
			requestNextTier();
	}

	public boolean isAdReady() {
		return getReadyAdapter() != null;
	}

	/**
	 * The ready adapter with the best price: tiers in order, then the fast ad.
	 */
	MWAdNetAdapter getReadyAdapter() {
		MWAdNetAdapter best = null;
		if (tiers != null)
			for (MWAdNetTier tier : tiers) {
				MWAdNetAdapter a = tier.getReadyAdapter();
				if (a != null && (best == null || a.getAdPrice() > best.getAdPrice()))
					best = a;
			}
		if (fastAd != null && fastAd.enabled && fastAd.isAdReady() && (best == null || fastAd.getAdPrice() > best.getAdPrice()))
			best = fastAd;
		return best;
	}

	// display

	/**
	 * Shows the best ready ad. Without one, a request is started and false returned.
	 */
	public boolean display() {
		if (displayingAdapter != null)
			return false;
		MWAdNetAdapter a = getReadyAdapter();
		if (a == null) {
			request();
			return false;
		}
		refreshBidderPrices();
		if (belowFloorModule != null)
			belowFloorModule.clear();
		a.dismissed = false;
		a.clicked = false;
		displayingAdapter = a;
		boolean shown;
		try {
			shown = a.display();
		}
		catch (Throwable t) {
			logCriticalError("* exception in display for " + a.netName, t);
			shown = false;
		}
		if (!shown) {
			displayingAdapter = null;
			addSWDisplayErrorEvent(a.adType(), a, "display failed");
			request();
			return false;
		}
		a.displayTime = System.currentTimeMillis();
		adsShown++;
		addSWImpressionEvent(a.adType(), a);
		if (listener != null)
			listener.adShown(a);
		return true;
	}

	public boolean isDisplaying() {
		return displayingAdapter != null;
	}

	public MWAdNetAdapter getDisplayingAdapter() {
		return displayingAdapter;
	}

	void adDismissed(MWAdNetAdapter adapter) {
		if (adapter != displayingAdapter)
			return;
		displayingAdapter = null;
		noStartStop = false;
		adDisplayEvent(adapter);
		if (listener != null)
			listener.adDismissed(adapter);
		if (adapter == fastAd)
			handler.post(() -> fastAd.preRequest(null));
		request();
	}

	void adRewarded(MWAdNetAdapter adapter) {
		log(adapter.netName + " rewarded");
		if (listener != null)
			listener.adRewarded(adapter);
	}

	void adExpired(MWAdNetAdapter adapter) {
		log(adapter.netName + " expired");
		if (adapter == fastAd && adapter != displayingAdapter)
			fastAd.preRequest(null);
		if (adapter != displayingAdapter)
			request();
	}

	// what the adapters ask

	public static String getISAQID(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("ac2id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("ac2id", id).apply();
		}
		return id;
	}

	public Handler getHandler() {
		return handler;
	}

	public String getCCPAPrivacyString() {
		return ccpaPrivacyString;
	}

	public int getAdsShown() {
		return adsShown;
	}

	public boolean isNetDisabled(String net) {
		return net != null && disabledNets.contains(net);
	}

	public boolean isTablet() {
		return tablet;
	}

	public double getBidPrice() {
		return bidderTier != null ? bidderTier.getActiveAdPrice() : 0;
	}

	public long getTotalDiskSpace() {
		StatFs fs = new StatFs(activity.getFilesDir().getPath());
		return fs.getTotalBytes();
	}

	public long getAvailableDiskSpace() {
		StatFs fs = new StatFs(activity.getFilesDir().getPath());
		return fs.getAvailableBytes();
	}

	public String getFBToken() {
		return FBToken;
	}

	/**
	 * The two best prices among the ready ads, for the bidders' win and loss notices.
	 */
	public void refreshBidderPrices() {
		highestAdPrice = 0;
		secondHighestAdPrice = 0;
		if (tiers == null)
			return;
		for (MWAdNetTier tier : tiers) {
			double p = tier.getActiveAdPrice();
			if (p > highestAdPrice) {
				secondHighestAdPrice = highestAdPrice;
				highestAdPrice = p;
			}
			else if (p > secondHighestAdPrice)
				secondHighestAdPrice = p;
		}
	}

	/**
	 * Ads play sound only when the media volume is up.
	 */
	public void updateSounds() {
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		sounds = am == null || am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
	}

	/**
	 * The coming pause and resume belong to the ad, not to the player leaving.
	 */
	public void setNoStartStop() {
		noStartStop = true;
	}

	public void setBannerRefreshTime(int seconds) {
		bannerRefreshTime = seconds;
	}

	public void silenceForDSP(String net, String reason) {
		log("silence for " + net);
	}

	// reports

	public void logConfigError(String msg) {
		Log.w(TAG, "config: " + msg);
	}

	public void logCriticalError(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	void log(String msg) {
		if (logging)
			Log.d(TAG, msg);
	}

	private HashMap<String, Object> event(String type, MWAdNetAdapter a) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("type", type);
		map.put("net", a.netName);
		map.put("source", a.sourceName);
		if (a.tdPlacementID != null)
			map.put("placement", a.tdPlacementID);
		a.addInfoToSWEvent(map);
		return map;
	}

	public void adDisplayEvent(MWAdNetAdapter a) {
		HashMap<String, Object> map = event(a.adType(), a);
		a.addInfoToEvent(map);
		map.put("duration", a.dismissTime - a.displayTime);
		log("display " + map);
	}

	public void addSWClickEvent(String type, MWAdNetAdapter a) {
		log("click " + event(type, a));
	}

	public void addSWImpressionEvent(String type, MWAdNetAdapter a) {
		log("impression " + event(type, a));
	}

	public void addSWDisplayErrorEvent(String type, MWAdNetAdapter a, String error) {
		HashMap<String, Object> map = event(type, a);
		map.put("error", error);
		log("display error " + map);
	}

	public void addSWRequestEvent(boolean failed, String type, MWAdNetAdapter a) {
		HashMap<String, Object> map = event(type, a);
		map.put("fill", failed ? 0 : 1);
		map.put("time", a.responseTime);
		log("request " + map);
	}

	public void addSWSDKInitEvent(MWAdNetAdapter a, String error, String net, String version) {
		log("sdk init " + net + " " + version + (error != null ? " " + error : ""));
	}
}
