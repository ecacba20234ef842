/*
 * Serves a parameter file from a local HTTP server, then checks that AdParams2 reads it from the
 * server with status "Web" and parses the typed values. After the server stops, it checks that a
 * fresh instance returns the same values from its cache, with status "Cache" once it resumes.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdParams2Test
{
	@Test
	public void readsParamsFromServerAndKeepsTheCachedCopyWhenServerIsGone() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/adparams/solitaire.json", ex -> {
			byte[] body = "{\"Params\":{\"DCC_EventID\":\"winter\",\"DCC_PriorDays\":\"4\"}}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		AdParams2.SERVER_ADDR = base + "/adparams";
		AdParams2.WEB_ADDR = base + "/fallback/";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AdParams2 params = new AdParams2(activity, "solitaire", true);
		CountDownLatch changed = new CountDownLatch(1);
		// The latch opens on the first change notice; the await allows up to 10 seconds for the
		// fetch.
		params.addListener(changed::countDown);
		params.start();
		assertTrue(changed.await(10, TimeUnit.SECONDS));
		assertEquals("Web", params.status);
		assertEquals("winter", params.getString("DCC_EventID", ""));
		// The value "4" is parsed as an int, so the default 2 is not used.
		assertEquals(4, params.getInt("DCC_PriorDays", 2));

		server.stop(0);
		AdParams2 offline = new AdParams2(activity, "solitaire", true);
		// The cached value is there as soon as the instance is built, before onResume.
		assertEquals("winter", offline.getString("DCC_EventID", ""));
		// With the server gone, resuming still marks the parameters ready, served from the cache.
		offline.onResume();
		assertTrue(offline.ready);
		assertEquals("Cache", offline.status);
		assertEquals(4, offline.getInt("DCC_PriorDays", 2));
	}
}
