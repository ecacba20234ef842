/*
 * Tests InterstitialAd end to end against a loopback HTTP server. answers maps each request path
 * to the body served for it, requests logs every "path body" pair the server receives, and events
 * logs each listener callback. loadAd serves the bid JSON at /2/bid and waits for a cached or
 * failed event. The tests then present the ad, build the screen it started from the captured
 * Intent, and check the view it shows and the win, click and close reports. The settings manager
 * is pointed at this server in setUp, so every ad and latency request lands here.
 */
package com.manage.managesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.manage.managesdk.activity.InterstitialAdActivity;
import com.manage.managesdk.activity.VideoAdActivity;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.video.VideoCacheHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * InterstitialAd against an ad server on this machine: load, present in the matching screen, and
 * the reports of win, click and close.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private HttpServer server;
    private String base;
    /**
     * A path with no entry is served with an empty body, which goes out as a bodiless 200.
     */
    private final Map<String, byte[]> answers = new HashMap<String, byte[]>();
    /**
     * Filled from the server's handler thread, so the list is synchronized and requested() holds
     * its lock while iterating.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Callbacks in the form "cached", "failed", "appear", "reward" or "disappear <reason>", in the
     * order they arrive.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request body is kept with the path so tests can check the JSON the SDK posted,
            // such as its zone id.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path + " " + body);
            byte[] answer = answers.getOrDefault(path, new byte[0]);
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A plain Activity serves as the host that presentAd starts the ad screens from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManagerFactory.getPublicSettingsManager(activity).setAdServerUrl(base);
        SettingsManagerFactory.getPublicSettingsManager(activity).setLatencyCheckUrl(base + "/nl");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Registers the bid answer before creating the ad, then waits up to 10 s for either outcome.
     * The caller checks which one happened.
     */
    private InterstitialAd loadAd(String bidAnswer) {
        answers.put("/2/bid", bidAnswer.getBytes(StandardCharsets.UTF_8));
        InterstitialAd ad = new InterstitialAd(activity, "zone7");
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            public void didCacheInterstitial() { events.add("cached"); }
            public void willAppear() { events.add("appear"); }
            public void popoverDidFailToLoadWithError(Exception e) { events.add("failed"); }
            public void onRewardedAdFinished() { events.add("reward"); }
            public void willDisappear(DisappearReason reason) { events.add("disappear " + reason); }
        });
        ad.load();
        waitFor(() -> events.contains("cached") || events.contains("failed"));
        return ad;
    }

    /**
     * Gives up after 10 s without failing, so the caller's assert reports the timeout. Each round
     * runs 100 ms of main-looper tasks, then sleeps 20 ms of real time so the server and download
     * threads can progress. An interrupt ends the wait early.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Matches the path followed by a space, so "/win" does not also match a longer path such as
     * "/winner".
     */
    private boolean requested(String path) {
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(path + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void htmlAdIsShownAndItsWinClickAndCloseAreReported() {
        InterstitialAd ad = loadAd("{\"ad_type\":1,\"html\":\"<a href='https://shop.example/'>Play now</a>\","
                + "\"width\":320,\"height\":480,\"win_url\":\"" + base + "/win\",\"click_url\":\"" + base + "/click\","
                + "\"app_store_url\":\"https://play.google.com/store/apps/details?id=x\"}");
        assertTrue(events.toString(), ad.isReady());
        // The bid request's body carries the zone given to the ad as "zid".
        assertTrue(requested("/2/bid") && requests.toString().contains("\"zid\":\"zone7\""));

        ad.presentAd();
        assertTrue(events.contains("appear"));
        // presentAd does not show anything itself; it starts an activity from the host, and the
        // Intent is captured here to build that screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());

        InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        WebView webView = find(screen.findViewById(android.R.id.content), WebView.class);
        // The HTML reaches the WebView as Base64 load data, and flag 0 decodes it with
        // Base64.DEFAULT.
        String shown = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, 0), StandardCharsets.UTF_8);
        assertTrue(shown, shown.contains("Play now"));
        waitFor(() -> requested("/win"));
        assertTrue(requested("/win"));

        // Simulates a tap on the ad's link by passing its URL to the page's WebViewClient.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/");
        waitFor(() -> requested("/click"));
        assertTrue(requested("/click"));
        // A click reports UserClicked and closes the screen.
        assertTrue(events.contains("disappear UserClicked"));
        assertTrue(screen.isFinishing());

        // A second screen built from the same Intent checks that a back press reports UserClosed.
        InterstitialAdActivity again = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        again.onBackPressed();
        assertTrue(events.contains("disappear UserClosed"));
    }

    @Test
    public void videoAdIsCachedThenPlayedFromTheCache() throws Exception {
        // The video cache writes to external storage, which must be mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bytes only need to match after caching; nothing decodes them as video.
        byte[] video = "not really an mp4".getBytes(StandardCharsets.UTF_8);
        answers.put("/ad.mp4", video);
        InterstitialAd ad = loadAd("{\"ad_type\":2,\"html\":\"<p>video</p>\",\"orientation\":\"l\",\"win_url\":\"" + base + "/win\","
                + "\"external_args\":{\"vast_media_file\":\"" + base + "/ad.mp4\",\"vast_duration\":30}}");
        // For video ads, waits a second time until the download has finished and the ad reports
        // ready.
        waitFor(ad::isReady);
        assertTrue(events.toString(), ad.isReady());

        ad.presentAd();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
        VideoAdActivity screen = Robolectric.buildActivity(VideoAdActivity.class, intent).setup().get();
        // Lets the screen's posted work set the video URI before it is read.
        ShadowLooper.idleMainLooper();
        VideoView videoView = find(screen.findViewById(android.R.id.content), VideoView.class);
        String uri = shadowOf(videoView).getVideoURIString();
        assertNotNull(uri);
        // The VideoView's URI is a local file path whose contents equal the served bytes, so
        // playback reads from the cache, not from the network.
        assertArrayEquals(video, Files.readAllBytes(new File(uri).toPath()));
        waitFor(() -> requested("/win"));
        assertTrue(requested("/win"));
    }

    @Test
    public void videoPlaysOnAfterTheAppReturnsFromTheBackground() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answers.put("/ad.mp4", "not really an mp4".getBytes(StandardCharsets.UTF_8));
        InterstitialAd ad = loadAd("{\"ad_type\":2,\"html\":\"<p>video</p>\",\"external_args\":{\"vast_media_file\":\""
                + base + "/ad.mp4\",\"vast_duration\":30}}");
        waitFor(ad::isReady);
        ad.presentAd();
        ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        VideoView videoView = find(controller.get().findViewById(android.R.id.content), VideoView.class);

        // Pause then resume stands for the app leaving for and returning from the background.
        controller.pause().resume();
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void aVideoDownloadCutShortIsNotKeptAsTheCachedVideo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] video = "not really an mp4, cut short the first time".getBytes(StandardCharsets.UTF_8);
        AtomicInteger served = new AtomicInteger();
        // A more specific context than "/", so it serves only /cut.mp4. The first request sends 10
        // bytes of a chunked body (length 0) and then throws, cutting the connection. Every later
        // request sends the whole file.
        server.createContext("/cut.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(video, 0, served.getAndIncrement() == 0 ? 10 : video.length);
            if (served.get() == 1) {
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        VideoCacheHelper cache = new VideoCacheHelper(null);
        // The first call meets the cut connection and the second gets the full file.
        cache.handleFile(base + "/cut.mp4", false, true);
        cache.handleFile(base + "/cut.mp4", false, true);

        // Exactly one file may remain in the cache folder, and it must hold the full bytes, not
        // the 10-byte partial.
        File[] cached = new File(Environment.getExternalStorageDirectory(), "appsponsors").listFiles();
        assertEquals(1, cached.length);
        assertArrayEquals(video, Files.readAllBytes(cached[0].toPath()));
    }

    @Test
    public void emptyAnswerReportsNoAd() {
        // An empty bid answer is served as a 200 with no body.
        InterstitialAd ad = loadAd("");
        assertTrue(events.contains("failed"));
        assertFalse(events.contains("cached"));
        assertFalse(ad.isReady());
    }

    @Test
    public void unknownAdTypeFailsAndLetsTheAdLoadAgain() {
        InterstitialAd ad = loadAd("{\"ad_type\":3,\"html\":\"<p>ad</p>\"}");
        // ad_type 3 fails only on present; the ad then returns to MNGAdStateCreated so load can be
        // called again.
        ad.presentAd();

        assertTrue(events.toString(), events.contains("failed"));
        assertEquals(InterstitialAd.AdState.MNGAdStateCreated, ad.state);
    }

    @Test
    public void aDeviceWithoutWifiGetsItsAd() {
        // Clears the Wi-Fi network info to check that loading does not depend on it.
        shadowOf(activity.getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        InterstitialAd ad = loadAd("{\"ad_type\":1,\"html\":\"<p>ad</p>\",\"width\":320,\"height\":480}");
        assertTrue(events.toString(), ad.isReady());
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * match in child order, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
