package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdControl2Test
{
	private static final String CONFIG = "{\"Params\":{\"AdFrequency\":\"2\"},\"Interstitial\":["
			+ "{\"source\":\"admob\",\"net\":\"AdMob\",\"netid\":\"ca-app-pub-0000000000000000/0000000001\",\"price\":2}]}";

	@Test
	public void everySecondCallShowsTheConfiguredAdAndNamesItsNetwork() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/adparams/solitaire.json", ex -> {
			byte[] body = CONFIG.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AdParams2.SERVER_ADDR = base + "/adparams";
			AdParams2.WEB_ADDR = base + "/fallback/";
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			AdParams2 params = new AdParams2(activity, "solitaire", true);
			AdControl2 adControl = new AdControl2(activity, params);
			params.start();
			for (int i = 0; i < 100 && !adControl.getController().isAdReady(); i++)
			{
				Thread.sleep(50);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}

			assertFalse(adControl.displayAd());
			assertEquals("", adControl.getLastAdNets());
			assertTrue(adControl.displayAd());
			assertTrue(adControl.isAdDisplaying());
			assertEquals("AdMob", adControl.getLastAdNets());
			assertTrue(adControl.getLastAdTime() > 0);
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertFalse(adControl.isAdDisplaying());
		}
		finally
		{
			server.stop(0);
		}
	}
}
