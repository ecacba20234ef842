/*
 * Exercises the mediation controller under Robolectric by feeding it a JSON array of priced ad
 * sources and checking which network ends up displaying. Every test goes through start, which
 * builds an activity, starts a non-rewarded controller and runs the main looper so the loads
 * settle before any assertion. The cases cover price order, a dearer source with no ad falling
 * through to a cheaper one, a source whose SDK start fails, and two ISM sources sharing one loaded
 * banner.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MWAdNetControllerTest {

	/**
	 * Runs 3 seconds of simulated main-looper time after start, so queued loads finish before the
	 * caller asserts. The sources use single-quoted keys, which the org.json parser accepts.
	 */
	private MWAdNetController start(String sources) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MWAdNetController controller = new MWAdNetController(activity, false);
		controller.start(new JSONArray(sources), null);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return controller;
	}

	@Test
	public void firstTierFailingNextTierServesAndCloses() throws Exception {
		// the dearer AdMob source has no ad for its empty unit id; the ironSource one serves
		MWAdNetController c = start("[{source:'is',net:'ISM',appid:'app1',netid:'inst1',price:1},"
				+ "{source:'admob',net:'AdMob',netid:'',price:5}]");
		assertTrue(c.isAdReady());
		assertTrue(c.display());
		assertEquals("ISM", c.getDisplayingAdapter().netName);
		// Two more seconds of looper time are expected to end the display; the controller then
		// reports no ad displaying and one ad shown.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(c.isDisplaying());
		assertEquals(1, c.getAdsShown());
	}

	@Test
	public void dearerTierServesFirst() throws Exception {
		// The AdMob source is priced 5 and the MoPub one 1. Display is expected to pick AdMob, so
		// when both have an ad the higher price serves first.
		MWAdNetController c = start("[{source:'mopub',net:'MoPub',netid:'0123456789abcdef0123456789abcdef',price:1},"
				+ "{source:'admob',net:'AdMob',netid:'ca-app-pub-0000000000000000/0000000000',price:5}]");
		assertTrue(c.display());
		assertEquals("AdMob", c.getDisplayingAdapter().netName);
	}

	@Test
	public void sourceWhoseSdkFailedToStartFailsAndNextTierServes() throws Exception {
		// an empty app id makes the Digital Turbine start fail
		MWAdNetController.dtInitialized = false;
		MWAdNetController c = start("[{source:'dt',net:'DigitalTurbine',netid:'',zoneid:'z1',price:5},"
				+ "{source:'is',net:'ISM',appid:'app1',netid:'inst1',price:1}]");
		assertTrue(c.display());
		assertEquals("ISM", c.getDisplayingAdapter().netName);
	}

	@Test
	public void secondIronSourceSourceAskingForABannerGetsTheOneAlreadyLoaded() throws Exception {
		MWAdNetController c = start("[{source:'is',net:'ISM',appid:'app1',netid:'inst1',price:5},"
				+ "{source:'is',net:'ISM',appid:'app1',netid:'inst2',price:1}]");
		// Tier 0 holds the price-5 source and tier 1 the price-1 source, each with one adapter.
		MWAdNetAdapter first = c.tiers.get(0).adapters.get(0);
		MWAdNetAdapter second = c.tiers.get(1).adapters.get(0);
		// Each getBanner call is followed by an idle, so work queued on the main looper finishes
		// before the view is read.
		first.getBanner(c.activity);
		ShadowLooper.idleMainLooper();
		assertNotNull(first.getBannerView());
		second.getBanner(c.activity);
		ShadowLooper.idleMainLooper();
		// assertSame: the second source must hand back the very view instance the first one
		// loaded, not a second banner.
		assertSame(first.getBannerView(), second.getBannerView());
	}
}
