/*
 * Drives the game activity against a local HTTP server that answers every request with the given
 * ad configuration JSON, then checks ads through the deal dialog opened from the toolbar. open
 * starts the server and the activity and waits for Solitaire.adParams.ready. stop shuts the server
 * after each test, so each test has to call open first.
 */
package com.cyreno.solitaire;

import static com.cyreno.sfl.common.TestViews.findText;
import static com.cyreno.solitaire.GameDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

/** Ads as a new player meets them: interstitials between deals, a native ad in the deal dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class AdsInGameTest
{
	private HttpServer server;
	private Solitaire solitaire;

	/** Starts the game with its settings server on this machine answering the given config. */
	private void open(String config) throws Exception
	{
		// Each request gets the same body with status 200; the length header is the UTF-8 byte
		// count, which differs from the string length for non-ASCII text.
		server = LocalServers.start(ex -> {
			byte[] body = config.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		solitaire = Robolectric.buildActivity(Solitaire.class).setup().get();
		// The config loads off the main thread: up to 100 rounds of 50 ms sleep plus 100 ms of
		// looper time, then a final 10-second idle.
		for (int i = 0; i < 100 && !Solitaire.adParams.ready; i++)
		{
			Thread.sleep(50);
			idle(100);
		}
		idle(10000);
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	/** Opens the deal dialog with the toolbar's Play button. */
	private AlertDialog play()
	{
		GameDriver.toolbar(solitaire, R.string.menu_play, 500);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void chooseDeal(AlertDialog dialog)
	{
		GameDriver.choose(dialog, solitaire.getString(R.string.menu_deal));
	}

	@Test
	public void afterAFewGamesAnInterstitialShowsClosesAndTheDealGoesOn() throws Exception
	{
		// A single interstitial entry, whose net id is later read back from getLastAdNets.
		open("{\"Interstitial\":[{\"source\":\"is\",\"net\":\"ISM\",\"appid\":\"app\",\"netid\":\"inst-game\",\"price\":1}]}");
		ViewGroup main = (ViewGroup) solitaire.findViewById(R.id.main_view);
		int views = main.getChildCount();
		int deals = 0;
		// Deals until an interstitial shows, at most six times; while none shows, ten seconds are
		// idled so each deal completes.
		while (!solitaire.adControl.isAdDisplaying() && deals < 6)
		{
			chooseDeal(play());
			deals++;
			if (!solitaire.adControl.isAdDisplaying())
				idle(10000);
		}
		assertTrue(solitaire.adControl.isAdDisplaying());
		// More than one deal was needed, so the very first deal does not bring the interstitial.
		assertTrue(deals > 1);
		idle(600);
		assertTrue(solitaire.adControl.isAdDisplaying());
		// The extra child added to the main view during the ad goes away again once the ad closes.
		assertEquals(views + 1, main.getChildCount());		// touches go to the input blocker

		idle(10000);
		assertFalse(solitaire.adControl.isAdDisplaying());
		assertEquals(views, main.getChildCount());
		assertEquals("ISM", solitaire.adControl.getLastAdNets());
		// 24 cards in the stock and 7 in the last tableau are a fresh Klondike layout, so the deal
		// went on after the ad.
		assertEquals(24, Solitaire.mwview.getStock().size());
		assertEquals(7, Solitaire.mwview.getTableaus()[6].size());
	}

	@Test
	public void dealDialogShowsTheNativeAdTitle() throws Exception
	{
		// With an empty config, the first dialog opens before any ad has loaded and shows no ad
		// title. After a deal and ten seconds, the next dialog shows it.
		open("{}");
		AlertDialog dialog = play();
		assertNull(findText(dialog.getWindow().getDecorView(), "Stand-in Ad"));
		chooseDeal(dialog);
		idle(10000);
		dialog = play();
		idle(500);
		assertNotNull(findText(dialog.getWindow().getDecorView(), "Stand-in Ad"));
	}
}
