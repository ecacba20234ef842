/*
 * Checks that daily challenge results persist across process restarts. A restart is simulated by
 * clearing the archive singleton's private self field through reflection, so the next instance()
 * call builds the archive anew from its files. One test records wins and a loss over two days and
 * checks scores, per-month counts and streaks after reloading. The other breaks the most recently
 * written of two data files and expects the load to fall back to the other one.
 */
package com.cyreno.sfl.dailychallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DayArchive;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyChallengeArchiveTest
{
	@Before
	public void startApp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The archive state is tied to SFLApp's shared preferences, here the "settings" file; no
		// root view is needed.
		SFLApp.init(activity, null, activity.getSharedPreferences("settings", 0));
	}

	/** A new process: the singleton is built again and loads from its files. */
	private static DailyChallengeArchive restart() throws Exception
	{
		// Clearing the static field drops the cached instance, so the next instance() call creates
		// and loads a new archive.
		Field self = DailyChallengeArchive.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
		return DailyChallengeArchive.instance();
	}

	@Test
	public void winsAndStreakSurviveASaveAndALoad() throws Exception
	{
		DailyDate day1 = new DailyDate(2026, 2, 31);
		DailyDate day2 = day1.getIncrementedDay();
		DailyChallengeArchive archive = restart();
		archive.updateLatestSeenDate(day1);
		// The first win recorded for a day returns true.
		assertTrue(archive.recordDayWon(day1, 500, 120, 90, 0));
		archive.updateLatestSeenDate(day2);
		archive.recordDayLost(day2, 1);
		assertTrue(archive.recordDayWon(day2, 600, 100, 80, 1));
		// A second win on a day already won returns false and must not replace the score: 600
		// stays.
		assertFalse(archive.recordDayWon(day2, 700, 90, 70, 1));

		archive = restart();
		DayArchive first = archive.getDayArchive(day1);
		DayArchive second = archive.getDayArchive(day2);
		assertTrue(first.won && first.wonOnFirstDayAvailable);
		assertEquals(600, second.score);
		// Slot 1 counts 3 games: one loss and two wins, all recorded with game type 1.
		assertEquals(3, second.playedGameType[1]);
		// Each month holds one of the two wins, so day1 and day2 fall in different months.
		assertEquals(1, archive.getNumDaysWonInMonth(day1));
		assertEquals(1, archive.getNumDaysWonInMonth(day2));
		assertTrue(archive.toString().contains("Current streak : 2"));

		// a day passed without a win ends the streak; the longest one stays
		archive.updateLatestSeenDate(day2.getIncrementedDay().getIncrementedDay());
		archive = restart();
		assertTrue(archive.toString().contains("Current streak : 0"));
		assertTrue(archive.toString().contains("Longest streak : 2"));
	}

	@Test
	public void aDamagedLatestFileFallsBackToTheOtherOne() throws Exception
	{
		DailyDate day = new DailyDate(2026, 5, 10);
		DailyChallengeArchive archive = restart();
		archive.updateLatestSeenDate(day);
		archive.recordDayWon(day, 500, 120, 90, 0);
		archive.recordDayLost(day.getDecrementedDay(), 0);

		// the last save went to the file named by the saved index; break it
		int index = SFLApp.getSharedPreferences().getInt("dailyChallengeFileIndex", -1);
		// An even saved index means daily2.dat was written last; an odd index means dailyB2.dat.
		String latest = index % 2 == 0 ? "daily2.dat" : "dailyB2.dat";
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(latest, 0);
		// Three arbitrary bytes make the file unreadable as archive data.
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		archive = restart();
		assertTrue(archive.getDayArchive(day).won);
		// The loss was saved only to the broken file. After the fallback that day has no record,
		// while the win, saved before it, is still there.
		assertEquals(null, archive.getDayArchive(day.getDecrementedDay()));
	}
}
