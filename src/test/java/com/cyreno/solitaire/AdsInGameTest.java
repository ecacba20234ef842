package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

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
		server = LocalServers.start(ex -> {
			byte[] body = config.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(body);
			}
		});
		solitaire = Robolectric.buildActivity(Solitaire.class).setup().get();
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

	private static void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Opens the deal dialog with the toolbar's Play button. */
	private AlertDialog play()
	{
		String label = solitaire.getString(R.string.menu_play);
		ViewGroup bar = (ViewGroup) solitaire.findViewById(R.id.toolbar);
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			View v = bar.getChildAt(i);
			if (v instanceof TextView && label.contentEquals(((TextView) v).getText()))
				v.performClick();
		}
		idle(500);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void chooseDeal(AlertDialog dialog)
	{
		ListView items = dialog.getListView();
		String deal = solitaire.getString(R.string.menu_deal);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (deal.contentEquals(items.getAdapter().getItem(i).toString()))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		}
	}

	private static boolean shows(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void afterAFewGamesAnInterstitialShowsClosesAndTheDealGoesOn() throws Exception
	{
		open("{\"Interstitial\":[{\"source\":\"is\",\"net\":\"ISM\",\"appid\":\"app\",\"netid\":\"inst-game\",\"price\":1}]}");
		ViewGroup main = (ViewGroup) solitaire.findViewById(R.id.main_view);
		int views = main.getChildCount();
		int deals = 0;
		while (!solitaire.adControl.isAdDisplaying() && deals < 6)
		{
			chooseDeal(play());
			deals++;
			if (!solitaire.adControl.isAdDisplaying())
				idle(10000);
		}
		assertTrue(solitaire.adControl.isAdDisplaying());
		assertTrue(deals > 1);
		idle(600);
		assertTrue(solitaire.adControl.isAdDisplaying());
		assertEquals(views + 1, main.getChildCount());		// touches go to the input blocker

		idle(10000);
		assertFalse(solitaire.adControl.isAdDisplaying());
		assertEquals(views, main.getChildCount());
		assertEquals("ISM", solitaire.adControl.getLastAdNets());
		assertEquals(24, Solitaire.mwview.getStock().size());
		assertEquals(7, Solitaire.mwview.getTableaus()[6].size());
	}

	@Test
	public void dealDialogShowsTheNativeAdTitle() throws Exception
	{
		open("{}");
		AlertDialog dialog = play();
		assertFalse(shows(dialog.getWindow().getDecorView(), "Stand-in Ad"));
		chooseDeal(dialog);
		idle(10000);
		dialog = play();
		idle(500);
		assertTrue(shows(dialog.getWindow().getDecorView(), "Stand-in Ad"));
	}
}
