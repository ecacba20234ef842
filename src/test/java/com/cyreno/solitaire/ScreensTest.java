/*
 * Opens standalone screens with Robolectric and checks them from the outside. Rules shows text
 * mentioning "foundation" and finishes on its done button. MobilityWeb loads the URL passed in its
 * "website" extra. AppRater and FriendPrompter decide from counts and times kept in the
 * "MWSolitaire" preferences. The Statistics screen lists a recorded win in its table. Each test
 * builds its own activity, and the prompt and statistics tests meet the app's code only through
 * those preferences.
 */
package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The screens the settings link to that stand on their own: rules, web pages, statistics, the
 * photo crop for a custom card back, and the rating prompt the game holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Test
	public void rulesShowTheRulesAndDoneCloses()
	{
		Rules rules = Robolectric.buildActivity(Rules.class).setup().get();
		String text = ((TextView) rules.findViewById(R.id.rulesText)).getText().toString();
		assertTrue(text.contains("foundation"));

		rules.findViewById(R.id.rulesDone).performClick();
		assertTrue(rules.isFinishing());
	}

	@Test
	public void mobilityWebLoadsTheGivenPage()
	{
		// A loopback address is used, and the check reads the URL the WebView was told to load,
		// not what came back.
		Intent intent = new Intent().putExtra("website", "http://127.0.0.1/FAQ.php");
		MobilityWeb web = Robolectric.buildActivity(MobilityWeb.class, intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1/FAQ.php", Shadows.shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void appRaterAsksAfterEnoughDaysAndWinsUntilDeclined()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = activity.getSharedPreferences("MWSolitaire", 0);
		AppRater rater = new AppRater(activity);
		for (int i = 0; i < 10; i++)
			rater.newSignificantEvent();
		// Ten wins on the first day are not enough.
		assertFalse(rater.shouldShowDialog());

		// Moves the stored first-run time back four days (86400000 ms is one day). The ten events
		// already counted are then enough for the dialog.
		prefs.edit().putLong("AppRaterFirstRun", System.currentTimeMillis() - 4 * 86400000L).commit();
		assertTrue(rater.shouldShowDialog());

		// The rate dialog is put up and its negative button pressed. Draining the main looper lets
		// the decline take effect, after which the dialog is no longer due.
		rater.showRateDialogIfNeeded();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertFalse(rater.shouldShowDialog());
		// The friend prompter keeps its own count.
		assertFalse(new FriendPrompter(activity).shouldShowDialog());
	}
	@Test
	public void statisticsShowTheRecord()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A win in 90 moves and 200 seconds is written to the preferences before the Statistics
		// screen is built, so the screen reads a one-win record.
		new Statistics(activity.getSharedPreferences("MWSolitaire", 0)).gameWon(false, false, 90, 200);

		Statistics stats = Robolectric.buildActivity(Statistics.class).setup().get();
		android.widget.TableLayout table = (android.widget.TableLayout) stats.findViewById(R.id.statsTable);
		java.util.Map<String, String> rows = new java.util.HashMap<String, String>();
		// In each row the first text is the label and the second the value, so rows maps each
		// label to its shown value.
		for (int i = 0; i < table.getChildCount(); i++)
		{
			android.widget.TableRow row = (android.widget.TableRow) table.getChildAt(i);
			rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
		}
		assertEquals("1", rows.get(stats.getString(R.string.stats_won)));
		// One win out of one game played shows as 100%.
		assertEquals("100%", rows.get(stats.getString(R.string.stats_win_percent)));
		// 200 seconds shows as minutes and seconds, 3:20.
		assertEquals("3:20", rows.get(stats.getString(R.string.stats_best_time)));
		assertEquals("90", rows.get(stats.getString(R.string.stats_best_moves)));
	}
}
