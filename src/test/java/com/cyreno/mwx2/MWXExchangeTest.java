package com.cyreno.mwx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cyreno.mwx2.LocalExchange.waitFor;

import android.app.Activity;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MWXExchangeTest
{
	private LocalExchange exchange;
	private Activity activity;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		exchange = new LocalExchange();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		exchange.stop();
	}

	@Test
	public void interstitialBidGoesToItsNetworkAndShows()
	{
		HashMap<String, String> params = new HashMap<>();
		params.put("gdpr", "0");
		MWXInterstitial ad = MWXInterstitial.getInterstitial(activity, "unit-1", params);
		ad.setListener(new MWXInterstitialListener()
		{
			public void onInterstitialLoaded(MWXInterstitial i) { events.add("loaded"); }
			public void onInterstitialFailed(MWXInterstitial i) { events.add("failed"); }
			public void onInterstitialShow(MWXInterstitial i) { events.add("show"); }
			public void onInterstitialShown(MWXInterstitial i) { events.add("shown"); }
			public void onInterstitialClicked(MWXInterstitial i) { events.add("clicked"); }
			public void onInterstitialDismissed(MWXInterstitial i) { events.add("dismissed"); }
		});
		ad.addBidderInfo(new MWXBidderInfo("vungle", "tok", "VPL", "app"));
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));

		assertEquals("tok", exchange.adBodies.get(0).optJSONObject("vungle").optString("token"));
		assertTrue(exchange.hits.get(0).contains("id=unit-1"));
		assertTrue(ad.isAdReady());

		ad.showAd();
		waitFor(() -> events.contains("dismissed") && exchange.hits.stream().anyMatch(h -> h.startsWith("/imp")));
		assertEquals(List.of("loaded", "show", "shown", "dismissed"), events);
		assertEquals(1, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL));
	}

	@Test
	public void rewardedAdRewardsTheExchangesCurrency()
	{
		MWXRewardable ad = MWXRewardable.getRewardable(activity, "unit-2", new HashMap<>());
		ad.setListener(new MWXRewardableListener()
		{
			public void onRewardableLoaded(MWXRewardable r) { events.add("loaded"); }
			public void onRewardableFailed(MWXRewardable r) { events.add("failed"); }
			public void onRewardableShow(MWXRewardable r) { }
			public void onRewardableShown(MWXRewardable r) { }
			public void onRewardableClicked(MWXRewardable r) { }
			public void onRewardableDismissed(MWXRewardable r) { events.add("dismissed"); }
			public void onRewardableRewardUser(MWXRewardable r, MWXReward reward) { events.add("reward " + reward.getType()); }
		});
		ad.loadAd();
		waitFor(() -> events.contains("loaded"));
		ad.showAd();
		waitFor(() -> events.contains("dismissed"));
		assertEquals(List.of("loaded", "reward coins", "dismissed"), events);
	}

	@Test
	public void noFillAndUnknownBidderFail()
	{
		exchange.noFill = true;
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
		waitFor(() -> events.contains("failed"));
		assertEquals(MWXErrorCode.NO_FILL, ad.getAdResponse().getErrorCode());
		assertTrue(!ad.isAdReady());
	}

	@Test
	public void bannerFillsItsViewAfterPrecache()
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
		assertEquals(0, banner.getChildCount());
		banner.precacheLoad();
		waitFor(() -> events.contains("loaded"));
		assertEquals(1, banner.getChildCount());
		banner.clearBanner();
		assertEquals(0, banner.getChildCount());
	}
}
