/*
 * Tracks when the game first ran and how many significant events have happened, all in the
 * "MWSolitaire" preferences under keys that start with a prefix. Callers report events through
 * newSignificantEvent and call showRateDialogIfNeeded at a good moment; it shows the dialog only
 * when shouldShowDialog agrees. Subclasses can supply their own prefix, thresholds, texts and
 * positive-button intent to run a separate prompt with its own counters.
 */
package com.cyreno.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the player to rate the game once they have used it for a while: after MIN_DAYS days from
 * the first run and MIN_EVENTS significant events (wins). "Later" asks again after another
 * MIN_EVENTS events; "No thanks" and "Rate" never ask again.
 */
public class AppRater
{
	protected final Activity activity;
	protected final SharedPreferences prefs;
	/**
	 * Starts every key (FirstRun, Events, Done), so a subclass with another prefix keeps its own
	 * counts.
	 */
	protected final String prefix;
	protected int minDays = 3;
	protected int minEvents = 10;

	public AppRater(Activity activity)
	{
		this(activity, "AppRater");
	}

	protected AppRater(Activity activity, String prefix)
	{
		this.activity = activity;
		this.prefix = prefix;
		prefs = activity.getSharedPreferences("MWSolitaire", 0);
		// Only the first construction stores the time, so later runs keep counting from the first
		// run.
		if (!prefs.contains(prefix + "FirstRun"))
			prefs.edit().putLong(prefix + "FirstRun", System.currentTimeMillis()).apply();
	}

	public void newSignificantEvent()
	{
		prefs.edit().putInt(prefix + "Events", prefs.getInt(prefix + "Events", 0) + 1).apply();
	}

	public boolean shouldShowDialog()
	{
		if (prefs.getBoolean(prefix + "Done", false))
			return false;

		// Whole days, rounded down: 2.9 days gives 2, which is still below the default minimum of
		// 3.
		long days = (System.currentTimeMillis() - prefs.getLong(prefix + "FirstRun", 0)) / 86400000L;
		return days >= minDays && prefs.getInt(prefix + "Events", 0) >= minEvents;
	}

	public void showRateDialogIfNeeded()
	{
		if (!shouldShowDialog())
			return;

		new AlertDialog.Builder(activity)
			.setTitle(getTitle())
			.setMessage(activity.getString(getMessage(), activity.getString(R.string.app_name)))
			.setPositiveButton(getYes(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					prefs.edit().putBoolean(prefix + "Done", true).apply();
					// Done is saved before the store is opened, so the prompt stays off even if
					// opening fails.
					try { activity.startActivity(getYesIntent()); } catch (Throwable t) {}
				}
			})
			.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Only the event count is reset: the days condition still holds, so the next
					// prompt comes after another minEvents events.
					prefs.edit().putInt(prefix + "Events", 0).apply();
				}
			})
			.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					prefs.edit().putBoolean(prefix + "Done", true).apply();
				}
			})
			.show();
	}

	protected int getTitle() { return R.string.rate_title; }
	protected int getMessage() { return R.string.rate_message; }
	protected int getYes() { return R.string.rate_yes; }

	protected Intent getYesIntent()
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
	}
}
