package com.cyreno.solitaire;

import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.Map;

/**
 * The app's part of SFLApp: what the game library asks of the solitaire app (game timer, daily
 * challenge, analytics).
 */
public class SFLAppListener
{
	public Locale getTranslationLocale()
	{
		return Locale.getDefault();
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

	public void cancelScheduledDailyChallengeReminder()
	{
	}

	public int getNumDailyGameTypes()
	{
		return 2;
	}

	/** The daily challenge archive of an older app version, to migrate; none here. */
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
