/*
 * Tests the cross promotion in the full game activity, with local servers held by a JUnit rule.
 * The toolbar Games button toggles a tray of app buttons, and tapping one opens a market page and
 * queues an analytics event. With no apps, the games slot shows a Google button. The start-up
 * promotion message shows once and books its next date about 30 days ahead. Analytics are counted
 * from TreasureData's pending and uploaded events.
 */
package com.cyreno.solitaire;

import static com.cyreno.solitaire.GameDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.Shared;
import com.google.android.gms.games.PlayGamesSignIn;
import com.treasuredata.android.TreasureData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The cross promotion: the toolbar's games tray and the "try our other game" message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class CrossPromoTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private ActivityController<Solitaire> controller;

	private void clickToolbar(int labelID)
	{
		GameDriver.toolbar(controller.get(), labelID, 3000);
	}

	/**
	 * Collects app buttons depth-first: clickable MWRoundedViews with no text whose parent is
	 * shown, which leaves out labelled rounded buttons and those in a hidden tray.
	 */
	private static List<MWRoundedView> appButtons(View v, List<MWRoundedView> found)
	{
		if (v instanceof MWRoundedView && v.hasOnClickListeners() && ((View) v.getParent()).isShown()
				&& ((MWRoundedView) v).getText().length() == 0)
			found.add((MWRoundedView) v);
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				appButtons(((ViewGroup) v).getChildAt(i), found);
		}
		return found;
	}

	@Test
	public void gamesButtonOpensAndClosesTheTray()
	{
		controller = GameDriver.open();
		CrossPromoTray tray = Solitaire.mwview.getCrossPromoTray();
		assertNotNull(tray);
		assertFalse(tray.isShowing());

		clickToolbar(R.string.menu_games);
		assertTrue(tray.isShowing());
		assertFalse(appButtons(controller.get().findViewById(R.id.main_view), new ArrayList<MWRoundedView>()).isEmpty());

		clickToolbar(R.string.menu_games);
		assertFalse(tray.isShowing());
	}

	@Test
	public void tappingAnAppOpensItsStorePage()
	{
		controller = GameDriver.open();
		clickToolbar(R.string.menu_games);
		List<MWRoundedView> buttons = appButtons(controller.get().findViewById(R.id.main_view), new ArrayList<MWRoundedView>());
		// Events already pending are counted first, so the click must add at least one.
		int events = TreasureData.sharedInstance().getPendingEvents().size();

		// The market link prefix holds for every app, so tapping the last button found is enough.
		buttons.get(buttons.size() - 1).performClick();
		Intent store = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(store);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
		assertTrue(TreasureData.sharedInstance().getPendingEvents().size() > events);
	}

	@Test
	public void withoutTheTrayTheGamesSlotIsTheGoogleButton()
	{
		controller = GameDriver.open();
		Solitaire game = controller.get();
		// A PlayGamesSignIn that always reports itself available, so the Google button has a
		// reason to appear.
		Solitaire.playServices = new PlayGamesSignIn(game)
		{
			@Override
			public boolean isAvailableWithUpdate()
			{
				return true;
			}
		};
		// An init with an empty button list leaves the promotion with no apps.
		CrossPromo.instance().init(false, false, "", "", new ArrayList<CrossPromoButtonData>());
		AbsoluteLayout bar = new AbsoluteLayout(game);
		// A new Toolbar is built into a detached AbsoluteLayout, so the loop below sees only
		// buttons made after the promotion was emptied.
		new Toolbar(game, bar, 640, 360, game, Solitaire.mwview, 160);
		boolean google = false;
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			View v = bar.getChildAt(i);
			// |= keeps any earlier match, and each image button met on the way must also have a
			// drawable.
			google |= v instanceof TextView && game.getString(R.string.menu_google).contentEquals(((TextView) v).getText());
			if (v instanceof ImageButton)
				assertNotNull(((ImageButton) v).getDrawable());
		}
		assertTrue(google);
	}

	@Test
	public void appMessageShowsOnceAndNotAgainWithin30Days()
	{
		// A player of some days whose other start messages have been seen.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MWSolitaire", 0);
		// Install date four days back and the privacy, font and what's-new flags set false, so the
		// promotion message is the start message left to show.
		prefs.edit().putLong("NewInstallTimestamp", System.currentTimeMillis() - 4 * Shared.MILLIS_IN_A_DAY)
				.putBoolean("ShowPrivacyPolicyMessage", false).putBoolean("newCardFontMessage", false)
				.putBoolean("whatsnew-8", false).commit();
		// Prompt events may remain in the shared TreasureData instance from earlier work, so
		// counts are taken relative to this one.
		int before = prompts();

		controller = GameDriver.open();
		assertEquals(1, MessageBox.numShowing());
		assertEquals(before + 1, prompts());
		long next = prefs.getLong("CrossPromoMessageFutureDate", 0);
		// The next allowed date lies more than 29 days ahead, which keeps the message hidden for
		// the rest of the 30 days.
		assertTrue(next - System.currentTimeMillis() > 29 * Shared.MILLIS_IN_A_DAY);
		MessageBox.dismissTop();
		idle(1000);
		// The activity is fully torn down, so the second open is a fresh start that reads the
		// saved date.
		controller.pause().stop().destroy();

		controller = GameDriver.open();
		assertEquals(before + 1, prompts());
	}

	/**
	 * Counts CP_Prompt events in both the pending and uploaded lists, since an event may move from
	 * one list to the other between counts.
	 */
	private static int prompts()
	{
		int n = 0;
		for (TreasureData.Event e : TreasureData.sharedInstance().getPendingEvents())
			n += "CP_Prompt".equals(e.record.get("event")) ? 1 : 0;
		for (TreasureData.Event e : TreasureData.sharedInstance().getUploadedEvents())
			n += "CP_Prompt".equals(e.record.get("event")) ? 1 : 0;
		return n;
	}
}
