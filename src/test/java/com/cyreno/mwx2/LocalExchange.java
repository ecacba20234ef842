package com.cyreno.mwx2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * A local ad exchange for tests, on 127.0.0.1: /ad answers with a bid of network (Vungle unless
 * set) on placement VPL (or
 * no fill, 204, while noFill is set); /imp, /click, /fail are its trackers. It keeps each request
 * line and each ad request body. MWXSettings.serverUrl is pointed at it, and stays so after stop,
 * so that requests still running then go nowhere else. A {@literal @}Rule: it runs around each test.
 */
public class LocalExchange extends ExternalResource
{
	public final List<String> hits = new CopyOnWriteArrayList<>();
	public final List<JSONObject> adBodies = new CopyOnWriteArrayList<>();
	public volatile boolean noFill;
	/** The network its bids name (X-Custom-Event-Class-Name). */
	public volatile String network = "vungle";
	private HttpServer server;
	private String base;

	@Override
	protected void before() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
		MWXSettings.serverUrl = base + "/ad";
	}

	private void handle(HttpExchange ex) throws IOException
	{
		hits.add(ex.getRequestURI().toString());
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		if (!ex.getRequestURI().getPath().equals("/ad"))
		{
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		try
		{
			adBodies.add(new JSONObject(body.toString("utf-8")));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		if (noFill)
		{
			ex.sendResponseHeaders(204, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().add("X-Custom-Event-Class-Name", network);
		ex.getResponseHeaders().add("X-Custom-Event-Class-Data", "{\"placement\":\"VPL\"}");
		ex.getResponseHeaders().add("X-Imptracker", base + "/imp");
		ex.getResponseHeaders().add("X-Clickthrough", base + "/click?ad_domain=example.com");
		ex.getResponseHeaders().add("X-Failurl", base + "/fail");
		ex.getResponseHeaders().add("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"coins\",\"amount\":5}]}");
		byte[] payload = "vungle-bid-payload".getBytes("utf-8");
		ex.sendResponseHeaders(200, payload.length);
		OutputStream out = ex.getResponseBody();
		out.write(payload);
		out.close();
	}

	/** Runs the main looper until the condition holds (requests run on real background threads). */
	public static void waitFor(BooleanSupplier condition)
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertTrue(condition.getAsBoolean());
	}

	@Override
	protected void after()
	{
		server.stop(0);
	}
}
