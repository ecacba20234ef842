/*
 * Tests two branches of the exchange client directly, without the mediation adapters, against the
 * LocalExchange rule. One is a bid naming a network that has no renderer; the other is a banner
 * that is precached and then loaded. Each test logs listener calls into events and uses
 * LocalExchange.waitFor to pump the main looper while requests run on background threads.
 */
package com.cyreno.mwx2;

import static com.cyreno.mwx2.LocalExchange.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The exchange client's own branches that the adapters rely on (the adapters themselves are tested
 * in com.cyreno.advertising.MWMWX2AdapterTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MWXExchangeTest
{
	@Rule
	public final LocalExchange exchange = new LocalExchange();
	private Activity activity;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bidOfANetworkWithNoRendererFailsAndTellsTheExchange()
	{
		// LocalExchange will name "unity" in the X-Custom-Event-Class-Name header of its bid; the
		// client is expected to find no renderer for it.
		exchange.network = "unity";
		MWXInterstitial ad = MWXInterstitial.getInterstitial(activity, "unit-3", null);
		ad.setListener(new MWXInterstitialListener()
		{
			public void onInterstitialLoaded(MWXInterstitial i) { events.add("loaded"); }
			public void onInterstitialFailed(MWXInterstitial i) { events.add("failed"); }
			public void onInterstitialShow(MWXInterstitial i) { }
			public void onInterstitialShown(MWXInterstitial i) { }
			public void onInterstitialClicked(MWXInterstitial i) { }
			public void onInterstitialDismissed(MWXInterstitial i) { }
		});
		ad.loadAd();
		// Waits for both the failed callback and a hit on /fail, the tracker URL LocalExchange
		// sent in its X-Failurl header, so the exchange is told of the failure.
		waitFor(() -> events.contains("failed") && exchange.hits.contains("/fail"));
		// Only "failed" may be logged: no loaded event comes before it.
		assertEquals(List.of("failed"), events);
		assertFalse(ad.isAdReady());
	}

	@Test
	public void precachedBannerFillsItsViewOnlyWhenLoaded()
	{
		MWXBanner banner = MWXBanner.getBanner(activity, "unit-4", 320, new HashMap<>());
		banner.setListener(new MWXBannerListener()
		{
			public void onPrecacheLoaded(MWXBanner b) { events.add("precached"); }
			public void onPrecacheFailed(MWXBanner b) { events.add("precache failed"); }
			public void onBannerLoaded(MWXBanner b) { events.add("loaded"); }
			public void onBannerFailed(MWXBanner b) { events.add("failed"); }
			public void onBannerClicked(MWXBanner b) { }
			public void onBannerExpanded(MWXBanner b) { }
			public void onBannerCollapsed(MWXBanner b) { }
		});
		banner.precacheAd();
		waitFor(() -> events.contains("precached"));
		// Precaching must not add the ad view; the banner stays empty until precacheLoad.
		assertEquals(0, banner.getChildCount());
		banner.precacheLoad();
		waitFor(() -> events.contains("loaded"));
		// After precacheLoad, the cached ad is the banner's single child.
		assertEquals(1, banner.getChildCount());
	}
}
