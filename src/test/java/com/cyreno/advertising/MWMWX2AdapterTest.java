/*
 * Drives the MWX2 and FastAd exchange adapters through the mediation controller against
 * LocalExchange, a JUnit rule that runs a local HTTP exchange around each test. Requests run on
 * real background threads, so each step waits with LocalExchange.waitFor, which pumps the main
 * looper until its condition holds. One listener records shown, rewarded and dismissed events in
 * call order. The cases cover interstitial and rewarded display, a banner filling its view, a
 * no-fill reply, and the FastAd variant reloading after a show.
 */
package com.cyreno.advertising;

import static com.cyreno.mwx2.LocalExchange.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.cyreno.mwx2.LocalExchange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The exchange adapters run by the mediation controller, against a local exchange that bids for
 * Vungle.
 */
@RunWith(RobolectricTestRunner.class)
public class MWMWX2AdapterTest
{
	@Rule
	public final LocalExchange exchange = new LocalExchange();
	private Activity activity;
	/**
	 * Tests compare this log with an exact list, so an extra or reordered event fails them.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds a controller on the shared activity, rewarded or not, attaches the event-recording
	 * listener and starts it with a one-element array holding the given source. No looper is run
	 * here; callers wait for themselves.
	 */
	private MWAdNetController start(boolean rewarded, String source) throws Exception
	{
		MWAdNetController controller = new MWAdNetController(activity, rewarded);
		controller.setListener(new MWAdNetController.Listener()
		{
			public void adShown(MWAdNetAdapter a) { events.add("shown " + a.netName); }
			public void adDismissed(MWAdNetAdapter a) { events.add("dismissed"); }
			public void adRewarded(MWAdNetAdapter a) { events.add("rewarded"); }
		});
		controller.start(new JSONArray().put(new JSONObject(source)), null);
		return controller;
	}

	/**
	 * The placement "VPL" matches the placement that LocalExchange puts in the
	 * X-Custom-Event-Class-Data header of its bids.
	 */
	private static final String MWX2 = "{\"net\":\"MWX2\",\"netid\":\"00000000-0000-0000-0000-0000000000a1\",\"primaryhost\":\"exchange.example\",\"vungleappid\":\"VAPP\",\"vungleplacement\":\"VPL\"}";

	@Test
	public void interstitialAndRewardedAreLoadedAndShownThroughTheExchange() throws Exception
	{
		MWAdNetController controller = start(false, MWX2);
		waitFor(controller::isAdReady);
		// The first request body LocalExchange recorded must carry a non-empty token under its
		// "vungle" object.
		assertTrue(exchange.adBodies.get(0).getJSONObject("vungle").getString("token").length() > 0);
		assertTrue(controller.display());
		waitFor(() -> events.contains("dismissed"));
		assertEquals(List.of("shown MWX2", "dismissed"), events);

		// The log is cleared so the rewarded run's assertion sees only its own events. That run
		// expects "rewarded" between shown and dismissed.
		events.clear();
		controller = start(true, MWX2);
		waitFor(controller::isAdReady);
		assertTrue(controller.display());
		waitFor(() -> events.contains("dismissed"));
		assertEquals(List.of("shown MWX2", "rewarded", "dismissed"), events);
	}

	@Test
	public void bannerIsLoadedIntoItsView() throws Exception
	{
		MWAdNetController controller = start(false, MWX2);
		// With a single source, the only adapter sits at tier 0, index 0.
		MWAdNetAdapter adapter = controller.tiers.get(0).adapters.get(0);
		assertTrue(adapter.getBanner(activity));
		// getBanner returns at once; the banner counts as loaded once the adapter's info field is
		// set.
		waitFor(() -> adapter.info != null);
		ViewGroup view = (ViewGroup) adapter.getBannerView();
		assertEquals(1, view.getChildCount());
		// clearBanner must remove the child it added, leaving the same container empty.
		adapter.clearBanner();
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void noFillIsReportedToTheController() throws Exception
	{
		// LocalExchange now answers /ad with 204 and no body.
		exchange.noFill = true;
		MWAdNetController controller = start(false, MWX2);
		MWAdNetAdapter adapter = controller.tiers.get(0).adapters.get(0);
		// Waits for exactly one ad request and for the adapter to stop requesting, so the
		// not-ready checks below are not made while the reply is still in flight.
		waitFor(() -> exchange.adBodies.size() == 1 && !adapter.requestInProgress);
		assertFalse(controller.isAdReady());
		assertFalse(controller.display());
	}

	@Test
	public void fastAdShowsItsInterstitial() throws Exception
	{
		MWAdNetController controller = start(false, "{\"net\":\"FastAd\",\"fastad\":true,\"netid\":\"00000000-0000-0000-0000-0000000000a2\",\"primaryhost\":\"exchange.example\"}");
		waitFor(controller::isAdReady);
		// The first hit is the ad request URL. Its query must hold the URL-encoded text fca%3A1,
		// that is "fca:1" once the %3A is decoded.
		assertTrue(exchange.hits.get(0).contains("fca%3A1"));
		assertTrue(controller.display());
		waitFor(() -> events.contains("dismissed"));
		// A FastAd source still reports "MWX2" as its net name in the shown event.
		assertEquals(List.of("shown MWX2", "dismissed"), events);
		// After the dismissal the controller must become ready again, so a new ad is loaded after
		// one has been shown.
		waitFor(controller::isAdReady);
	}
}
