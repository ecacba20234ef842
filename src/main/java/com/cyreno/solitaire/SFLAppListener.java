package com.cyreno.solitaire;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.Map;

/**
 * The app's part of SFLApp: what the game library asks of the solitaire app (game timer, daily
 * challenge, analytics), answered by the running Solitaire activity.
 */
public class SFLAppListener
{
	public Locale getTranslationLocale()
	{
		return Locale.getDefault();
	}

	public AdParams2 getAdParams()
	{
		return Solitaire.getAdParams();
	}

	public void pauseGameTimer()
	{
		if (Solitaire.mwview != null)
			Solitaire.mwview.pauseTimer();
	}

	public void resumeGameTimer()
	{
		if (Solitaire.mwview != null)
			Solitaire.mwview.resumeTimer();
	}

	public boolean isPlayingDailyChallenge()
	{
		return Solitaire.mwview != null && Solitaire.mwview.deck.isPlayingDailyChallenge();
	}

	public DailyCalendar getDailyCalendar()
	{
		return Solitaire.appInstance == null ? null : Solitaire.appInstance.dailyCalendar;
	}

	public void showDailyCalendar()
	{
		if (Solitaire.appInstance != null)
			Solitaire.appInstance.daily();
	}

	/** Deals the daily challenge of the date. */
	public void dealDailyChallenge(DailyChallengeArchive.DailyDate date)
	{
		MWView view = Solitaire.mwview;
		if (view == null)
			return;
		DailyChallengeArchive.DailyDate previous = view.deck.getDailyChallengeDate();
		if (view.deck.getDailyWinner(date))
			view.deal(true, true, false, previous);
	}

	/** The leaderboard of the daily challenge being played. */
	public void showDailyChallengeLeaderboard()
	{
		if (Solitaire.appInstance != null && isPlayingDailyChallenge())
			Solitaire.appInstance.winning();
	}

	public void cancelScheduledDailyChallengeReminder()
	{
		if (Solitaire.mwview != null)
			Solitaire.mwview.cancelScheduledDailyChallengeReminder();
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
		return Solitaire.Debug.dailyFakeOldArchives;
	}

	public boolean debugDailyFakeLastMonth()
	{
		return Solitaire.Debug.dailyFakeLastMonth;
	}

	public int debugDailyFakeLastMonthAmount()
	{
		return Solitaire.Debug.dailyFakeLastMonthAmount;
	}

	public void logEvent(String event, Map<String, String> params, boolean timed)
	{
		Solitaire.logEvent(event, params, timed);
	}
}
