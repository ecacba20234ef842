/*
 * Robolectric tests that serve ad configuration, native ad JSON and an icon from a local HTTP
 * server on a free port. serve() points the static addresses in AdParams2 and MWXSettings at that
 * server. The handler reads nativeAd and icon on each request, so a test can set them after
 * serve() but before the request goes out. waitFor polls while advancing the main looper, so
 * callbacks posted there get to run.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.solitaire.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdControl2Test
{
	private HttpServer server;
	private String base;

	private String nativeAd;
	private byte[] icon = new byte[0];

	private void serve(String config) throws Exception
	{
		// Port 0 makes the system choose a free port; it is read back afterwards to build the base
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The ad path answers only once nativeAd is set. Any path with no content, such as the
			// click and tracker URLs, gets an empty body.
			byte[] body = path.equals("/adparams/solitaire.json") ? config.getBytes("UTF-8")
					: path.equals("/ad") && nativeAd != null ? nativeAd.getBytes("UTF-8")
					: path.equals("/icon.png") ? icon : new byte[0];
			ex.getRequestBody().readAllBytes();
			// An empty body is sent as 204 with length -1, which tells HttpServer there is no body
			// at all.
			ex.sendResponseHeaders(body.length > 0 ? 200 : 204, body.length > 0 ? body.length : -1);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// These addresses are static and shared by all tests; tearDown resets only serverUrl, and
		// the next serve() overwrites the other two.
		AdParams2.SERVER_ADDR = base + "/adparams";
		AdParams2.WEB_ADDR = base + "/fallback/";
		MWXSettings.serverUrl = base + "/ad";
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
		MWXSettings.serverUrl = null;
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception
	{
		// Up to 100 rounds of a 50ms sleep plus 100ms of main-looper time. It returns quietly on
		// timeout, so the asserts that follow report the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * AdFrequency "2" with a single interstitial entry, so the test expects an ad on every second
	 * display call.
	 */
	private static final String CONFIG = "{\"Params\":{\"AdFrequency\":\"2\"},\"Interstitial\":["
			+ "{\"source\":\"admob\",\"net\":\"AdMob\",\"netid\":\"ca-app-pub-0000000000000000/0000000001\",\"price\":2}]}";

	@Test
	public void everySecondCallShowsTheConfiguredAdAndNamesItsNetwork() throws Exception
	{
		serve(CONFIG);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdParams2 params = new AdParams2(activity, "solitaire", true);
		AdControl2 adControl = new AdControl2(activity, params);
		params.start();
		waitFor(adControl.getController()::isAdReady);

		// The first call shows nothing and leaves the network list empty; the second shows the ad
		// and names its configured network.
		assertFalse(adControl.displayAd());
		assertEquals("", adControl.getLastAdNets());
		assertTrue(adControl.displayAd());
		assertTrue(adControl.isAdDisplaying());
		assertEquals("AdMob", adControl.getLastAdNets());
		assertTrue(adControl.getLastAdTime() > 0);
		// After two seconds of main-looper time the ad must report that it is no longer showing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(adControl.isAdDisplaying());
	}

	@Test
	public void nativeAdFromTheExchangeFillsTheRequestedViews() throws Exception
	{
		serve("{\"Native\":{\"netid\":\"native-unit\",\"primaryhost\":\"exchange.example\"}}");
		// The click and tracker URLs point at the local server, which answers 204, and the icon
		// URL returns the PNG built below.
		nativeAd = "{\"title\":\"Local Title\",\"text\":\"t\",\"ctatext\":\"Go\",\"clk\":\"" + base + "/click\","
				+ "\"clktracker\":\"" + base + "/c\",\"imptracker\":[\"" + base + "/i\"],\"iconimage\":\"" + base + "/icon.png\"}";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a 4x4 bitmap, so the icon request returns an image that can be decoded.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		icon = png.toByteArray();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdParams2 params = new AdParams2(activity, "solitaire", true);
		params.start();
		waitFor(() -> params.ready);
		// The control is built only after the parameters are ready, so it sees the Native entry.
		AdControl2 adControl = new AdControl2(activity, params);
		final boolean[] ready = new boolean[1];
		ACNativeAdRequest request = new ACNativeAdRequest(R.layout.native_ad, R.id.native_title, 0, R.id.native_cta, 0,
				R.id.native_icon_image, R.id.native_privacy_information_icon_image)
		{
			@Override
			public void nativeAdReady()
			{
				// super runs first, so the request has its data before the flag lets the test go
				// on.
				super.nativeAdReady();
				ready[0] = true;
			}
		};
		assertTrue(adControl.getNative(activity, request));
		waitFor(() -> ready[0]);
		View view = request.getViewForDisplay(new AbsoluteLayout(activity));
		assertEquals("Local Title", ((TextView) view.findViewById(R.id.native_title)).getText().toString());
		assertEquals("Go", ((TextView) view.findViewById(R.id.native_cta)).getText().toString());
		assertTrue(((ImageView) view.findViewById(R.id.native_icon_image)).getDrawable() != null);
	}

	@Test
	public void nativeAdTextLongerThanOneReadKeepsItsMultiByteCharacters() throws Exception
	{
		serve("{}");
		// U+20AC is three bytes in UTF-8, so the title is 12001 bytes and is read in several
		// chunks. A character split across a chunk boundary must still come out whole.
		String title = "x" + "\u20ac".repeat(4000);
		nativeAd = "{\"title\":\"" + title + "\",\"text\":\"t\",\"ctatext\":\"Go\",\"clk\":\"c\",\"clktracker\":\"c\","
				+ "\"imptracker\":[],\"iconimage\":\"" + base + "/icon.png\"}";
		final boolean[] done = new boolean[1];
		com.cyreno.mwx2.internal.Native ad = new com.cyreno.mwx2.internal.Native(Robolectric.buildActivity(Activity.class).setup().get(),
				"native-unit", new com.cyreno.mwx2.internal.Native.NativeAdListener()
		{
			// Both outcomes end the wait; the assertion that follows tells a load from an error.
			public void nativeAdLoaded() { done[0] = true; }
			public void nativeAdError() { done[0] = true; }
		});
		ad.loadAd();
		waitFor(() -> done[0]);
		assertEquals(title, ad.getTitleText());
	}
}
