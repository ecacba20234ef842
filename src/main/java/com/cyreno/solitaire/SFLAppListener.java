package com.cyreno.solitaire;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.Map;

/**
 * The app's part of SFLApp: what the game library asks of the solitaire app (game timer, daily
 * challenge, analytics). These are the answers while no game runs.
 */
public class SFLAppListener
{
	public Locale getTranslationLocale()
	{
		return Locale.getDefault();
	}

	public AdParams2 getAdParams()
	{
		return null;
	}

	public void pauseGameTimer()
	{
	}

	public void resumeGameTimer()
	{
	}

	public boolean isPlayingDailyChallenge()
	{
		return false;
	}

	public DailyCalendar getDailyCalendar()
	{
		return null;
	}

	public void showDailyCalendar()
	{
	}

	public void dealDailyChallenge(DailyChallengeArchive.DailyDate date)
	{
	}

	public void showDailyChallengeLeaderboard()
	{
	}

	public void cancelScheduledDailyChallengeReminder()
	{
	}

	/** Draw one and draw three each have their own daily archive entry. */
	public int getNumDailyGameTypes()
	{
		return 2;
	}

	/** The daily challenge archive of an older app version, to migrate; this app has none. */
	public ObjectInputStream getDailyMigrationInputStream()
	{
		return null;
	}

	public boolean debugDailyFakeOldArchives()
	{
		return false;
	}

	public boolean debugDailyFakeLastMonth()
	{
		return false;
	}

	public int debugDailyFakeLastMonthAmount()
	{
		return 0;
	}

	public void logEvent(String event, Map<String, String> params, boolean timed)
	{
	}
}
