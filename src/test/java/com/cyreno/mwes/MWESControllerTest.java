/*
 * Checks that MWESController.start fetches the country and the player id once, caches them and
 * reuses them. The requests go to a local com.sun HttpServer whose /geo and /mw-id handlers count
 * their calls; its URLs are written into the static GEO_URL and MWID_URL fields. The single test
 * runs in stages: a first start, a repeat that must not reach the server, an expired country cache
 * that forces a second geo call, and an id server answering 500 while the cached id is still
 * delivered. Requests finish off the main thread, so waitFor sleeps and pumps the main looper
 * between polls.
 */
package com.cyreno.mwes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwid.MWIDController;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MWESControllerTest
{
	/**
	 * The callbacks are expected to receive this id lowercased.
	 */
	private static final String SERVER_ID = "0A1B2C3D-0000-4000-8000-00000000ABCD";

	private HttpServer server;
	/**
	 * The counters are atomic and the request fields volatile because the handlers run on the
	 * server's own threads while the test thread reads them.
	 */
	private final AtomicInteger geoCalls = new AtomicInteger();
	private final AtomicInteger idCalls = new AtomicInteger();
	private volatile String idRequest;
	/**
	 * The test sets this to 500 later to make the id server fail while the reply body still
	 * carries the id.
	 */
	private volatile int idStatus = 200;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back below to build the base
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/geo", ex -> {
			geoCalls.incrementAndGet();
			reply(ex, 200, "{\"country\":{\"isoCode\":\"FR\"}}");
		});
		server.createContext("/mw-id", ex -> {
			idCalls.incrementAndGet();
			idRequest = read(ex.getRequestBody());
			reply(ex, idStatus, "{\"cyrenoId\":\"" + SERVER_ID + "\"}");
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The static URLs are redirected before any request is made, so every request in the test
		// reaches the local handlers.
		GeoController.GEO_URL = base + "/geo";
		MWIDController.MWID_URL = base + "/mw-id";
	}

	@After
	public void stopServer()
	{
		// stop(0) shuts the server down at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	@Test
	public void startFetchesCountryAndPlayerIdOnceAndReusesThem() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String[] received = new String[1];
		MWESController.start(context, callback(received));

		waitFor(() -> received[0] != null && "FR".equals(MWESController.getCountryISOCode(context)));
		assertEquals(SERVER_ID.toLowerCase(), received[0]);
		assertEquals(SERVER_ID.toLowerCase(), MWESController.getMWID());
		// The id request body must contain the device advertising id that the controller read.
		assertTrue(idRequest.contains(MWESController.deviceAdvertisingId));

		// a later start: the cached country and id are reused, the servers are not asked again
		String[] again = new String[1];
		MWESController.start(context, null);
		// A direct request after the second start must be answered from the cache; both call
		// counters stay at 1 below.
		new MWIDController(context, callback(again)).requestMWID(MWESController.deviceAdvertisingId, null, null);
		waitFor(() -> again[0] != null);
		assertEquals(SERVER_ID.toLowerCase(), again[0]);
		assertEquals(1, geoCalls.get());
		assertEquals(1, idCalls.get());

		// once the cached country is older than 7 days it is asked for again
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putLong("cachedCountryISOCodeDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit();
		// The backdated date was written with commit(), which stores it synchronously, so this
		// call sees it as expired.
		GeoController.requestGeoLocation(context);
		waitFor(() -> geoCalls.get() == 2);

		// the server fails on a changed advertising id: the cached id is still reported
		idStatus = 500;
		String[] failed = new String[1];
		// A different advertising id forces a new server request, so the count reaches 2. With the
		// 500 reply, the callback still receives the cached id.
		new MWIDController(context, callback(failed)).requestMWID("another-advertising-id", null, null);
		waitFor(() -> failed[0] != null);
		assertEquals(SERVER_ID.toLowerCase(), failed[0]);
		assertEquals(2, idCalls.get());
	}

	/**
	 * Stores the received id in element 0 of a one-element array, which the test polls; success
	 * and error are ignored.
	 */
	private static MWCallback callback(String[] into)
	{
		return new MWCallback()
		{
			@Override
			public void onMWIDReceived(String mwid)
			{
				into[0] = mwid;
			}

			@Override
			public void onSuccess()
			{
			}

			@Override
			public void onError()
			{
			}
		};
	}

	/**
	 * Polls up to 100 times. Each round sleeps 50 ms for the server threads, then runs up to 500
	 * ms of main-looper time for posted callbacks. The final assert makes a timeout fail with the
	 * condition still false.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the whole request body; it is decoded as UTF-8 to match the encoding used in
		// reply.
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		// The declared length is the byte count, not the character count, so multi-byte text is
		// framed correctly. The try block closes the body, which completes the exchange.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}
}
