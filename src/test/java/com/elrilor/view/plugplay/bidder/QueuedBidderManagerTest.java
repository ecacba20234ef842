/*
 * Starts an HTTP server on a free loopback port and points a QueuedBidderManager at it. Each test
 * sets the status and body the server will answer, asks for one bid, and checks how the manager
 * turns that answer into a BidderResponseContainer. The server's handler thread records every
 * request URI, and the test reads that list to check the query the manager sent.
 */
package com.elrilor.view.plugplay.bidder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bids asked through QueuedBidderManager from a bid server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuedBidderManagerTest {
    private HttpServer server;
    private String domain;
    /**
     * Each test sets status and answer before bid() and the server's handler reads them; by
     * default it answers 200 with no body.
     */
    private int status = 200;
    private String answer = "";
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which domain then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer there is no body, so an empty answer goes out as a bare
            // status.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a fresh manager for each call, starts it, and idles the Robolectric main looper in
     * 100 ms steps until it holds a bid or 10 s pass. The bid is then dequeued.
     */
    private BidderResponseContainer bid() {
        AdCallParams params = new AdCallParams();
        params.setFlexAdSize("320x50");
        QueuedBidderManager manager = new QueuedBidderManager(domain, "unit9", params, 1);
        manager.start();
        long end = System.currentTimeMillis() + 10000;
        while (manager.count() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return manager.dequeueAd();
    }

    @Test
    public void returnsTheBidTheServerGives() {
        answer = "{\"revenue\":\"150\",\"html\":\"<div>bid ad</div>\",\"width\":320,\"height\":50,"
                + "\"impressionUrl\":\"" + domain + "/imp\",\"transactionState\":\"tx1\","
                + "\"transactionURL\":\"" + domain + "/t?rtype={rtype}\"}";
        BidderResponseContainer bid = bid();

        assertNotNull(bid);
        assertEquals(150, bid.preBidValue);
        assertTrue(bid.adHTML, bid.adHTML.endsWith("<div>bid ad</div>"));
        assertEquals(320, bid.width);
        // The {rtype} slot in transactionURL is filled with ri for the impression URL and with rc
        // for the click URL.
        assertEquals(domain + "/t?rtype=ri", bid.impressionURL);
        assertEquals(domain + "/t?rtype=rc", bid.clickURL);
        // Keywords pair the revenue (150) with the transactionState (tx1).
        assertEquals("m_ox:150,m_cache_key:tx1", bid.keywords);
        String request = requests.get(0);
        // The bid request goes to /bid and carries the ad unit and the size set in the params.
        assertTrue(request, request.startsWith("/bid?auid=unit9") && request.contains("aus=320x50"));
    }

    @Test
    public void serverErrorTakesTheSlotAsAFailedBid() {
        status = 500;
        BidderResponseContainer bid = bid();

        assertNotNull(bid);
        // A 500 answer still fills the queue slot, but the bid carries a preBidValue of -1.
        assertEquals(-1, bid.preBidValue);
    }
}
