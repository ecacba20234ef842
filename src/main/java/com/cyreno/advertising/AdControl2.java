package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's ad control: interstitials through MWAdNetController, native ads through the
 * exchange. The remote config (AdParams2) gives the interstitial sources (section
 * "Interstitial"), the native ad unit (section "Native": "netid", "primaryhost"), the networks not
 * to use (param "Disable") and how many displayAd calls an ad waits for (param "AdFrequency").
 */
public class AdControl2 implements ParamListener, MWAdNetController.Listener {

	static final String INTERSTITIAL_SECTION = "Interstitial";
	static final String NATIVE_SECTION = "Native";
	private static final int MAX_LAST_NETS = 5;

	private final Activity activity;
	private final AdParams2 adParams;
	private final MWAdNetController controller;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;
	private int adFrequency = 3;
	private int callsSinceAd;
	private long lastAdTime;
	private final ArrayList<String> lastAdNets = new ArrayList<>();

	public AdControl2(Activity activity, AdParams2 adParams) {
		this.activity = activity;
		this.adParams = adParams;
		controller = new MWAdNetController(activity, false);
		controller.setListener(this);
		controller.subjectToGDPR = Shared.isCountryInEU(activity);
		if (adParams.ready)
			start();
		else
			adParams.addListener(this);
	}

	@Override
	public void paramsChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}

	/**
	 * Reads the config and starts the mediation, once.
	 */
	private void start() {
		if (started)
			return;
		started = true;
		adFrequency = Math.max(1, adParams.getInt("AdFrequency", adFrequency));
		MWAdNetController.logging = adParams.getBool("AdLogging", false);
		JSONArray sources = adParams.getSectionArray(INTERSTITIAL_SECTION);
		controller.start(sources, adParams.getArray("Disable"));
	}

	public MWAdNetController getController() {
		return controller;
	}

	/**
	 * Shows an interstitial when adFrequency calls have passed since the last one and an ad is
	 * ready. Returns whether an ad is now showing.
	 */
	public boolean displayAd() {
		if (controller.isDisplaying())
			return false;
		callsSinceAd++;
		if (callsSinceAd < adFrequency) {
			controller.request();
			return false;
		}
		if (!controller.display())
			return false;
		callsSinceAd = 0;
		return true;
	}

	public boolean isAdDisplaying() {
		return controller.isDisplaying();
	}

	/**
	 * True while an ad drawn inside the game's own window shows; the networks' ads all cover the
	 * window, so this is never the case here.
	 */
	public boolean getInternalAdShowing() {
		return false;
	}

	/**
	 * SystemClock.uptimeMillis() when the last ad was shown, 0 before the first.
	 */
	public long getLastAdTime() {
		return lastAdTime;
	}

	/**
	 * The networks of the last ads shown, newest first, comma separated.
	 */
	public String getLastAdNets() {
		StringBuilder sb = new StringBuilder();
		for (String net : lastAdNets) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(net);
		}
		return sb.toString();
	}

	/**
	 * The player agreed to ads chosen for them.
	 */
	public void allowDemographicAds() {
		controller.consentObtained = true;
		controller.consentDate = System.currentTimeMillis();
		activity.getSharedPreferences(MWAdNetController.PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("consent", true).putLong("consentDate", controller.consentDate).apply();
	}

	/**
	 * Loads a native ad for the request from the exchange unit in the config. The result comes
	 * through the request's nativeAdReady/nativeAdError. False when no native unit is configured.
	 */
	public boolean getNative(Activity activity, ACNativeAdRequest request) {
		JSONObject cfg = adParams.getSectionObject(NATIVE_SECTION);
		if (cfg == null || request == null)
			return false;
		String unitId = cfg.optString("netid", "");
		String host = cfg.optString("primaryhost", "");
		if (unitId.length() == 0 || host.length() == 0 || controller.isNetDisabled("MWX2"))
			return false;
		request.load(activity, unitId, host);
		return true;
	}

	// MWAdNetController.Listener

	@Override
	public void adShown(MWAdNetAdapter adapter) {
		lastAdTime = SystemClock.uptimeMillis();
		lastAdNets.add(0, adapter.netName);
		while (lastAdNets.size() > MAX_LAST_NETS)
			lastAdNets.remove(lastAdNets.size() - 1);
	}

	@Override
	public void adDismissed(MWAdNetAdapter adapter) {
		lastAdTime = SystemClock.uptimeMillis();
	}

	@Override
	public void adRewarded(MWAdNetAdapter adapter) {
	}
}
