package com.cyreno.solitaire;

import com.cyreno.advertising.AdParams2;
import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWEventService;
import com.cyreno.mwes.mwid.MWIDController;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Starts an HTTP server on this machine and points every server address the game reads (settings,
 * geo, player id, events) at it, so no test reaches the network. Stop it with stop(0). As a
 * {@literal @}Rule, a server that answers nothing runs around each test.
 */
final class LocalServers extends ExternalResource
{
	private HttpServer server;

	@Override
	protected void before() throws IOException
	{
		server = start();
	}

	@Override
	protected void after()
	{
		server.stop(0);
	}

	/** A server that answers nothing (404 to every request). */
	static HttpServer start() throws IOException
	{
		return start(null);
	}

	/** A server whose every request goes to the given handler (none: 404). */
	static HttpServer start(HttpHandler handler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		if (handler != null)
			server.createContext("/", handler);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		AdParams2.SERVER_ADDR = base;
		AdParams2.WEB_ADDR = base + "/";
		AdParams.WEB_ADDR = base + "/";
		GeoController.GEO_URL = base + "/geo";
		MWIDController.MWID_URL = base + "/mw-id";
		MWEventService.EVENTS_URL = base + "/events";
		return server;
	}
}
