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
 * The screens the settings link to that stand on their own: rules, web pages, and the rating
 * prompt the game holds.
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

		prefs.edit().putLong("AppRaterFirstRun", System.currentTimeMillis() - 4 * 86400000L).commit();
		assertTrue(rater.shouldShowDialog());

		rater.showRateDialogIfNeeded();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertFalse(rater.shouldShowDialog());
		// The friend prompter keeps its own count.
		assertFalse(new FriendPrompter(activity).shouldShowDialog());
	}
}
