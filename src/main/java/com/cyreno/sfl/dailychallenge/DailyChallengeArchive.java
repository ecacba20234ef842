/*
 * Keeps the player's daily challenge history as a lazily created singleton: one DayArchive per
 * played, won or restored day, one MonthArchive per month with win counters, the latest date seen,
 * and the current and longest streaks. The constructor loads this state from one of two
 * alternating private files or a migration stream. Recording calls such as recordDayWon,
 * updateLatestSeenDate and restoreLostArchives end with save, which writes the same five values in
 * the order load reads them. Month archives are kept in ascending month order, so the first and
 * last entries bound the playable range. Day archives are capped at MAX_ARCHIVES by dropping the
 * oldest dates, and DailyDate uses 0-based months as Calendar does.
 */
package com.cyreno.sfl.dailychallenge;

import android.content.Context;
import android.util.Log;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DailyChallengeArchive {
	private static final int DAILY_CHALLENGE_ARCHIVE_FILE_VERSION = 2;
    /**
     * The two save files that save() alternates between; getSaveFileName picks A for even indexes
     * and B for odd ones.
     */
    private static final String DAILY_CHALLENGE_ARCHIVE_FILE_A = "daily2.dat";
    private static final String DAILY_CHALLENGE_ARCHIVE_FILE_B = "dailyB2.dat";
	/**
	 * SharedPreferences key holding the index of the last file written successfully, read by
	 * load() to choose which file to try first.
	 */
	private static final String DAILY_CHALLENGE_FILE_INDEX_KEY = "dailyChallengeFileIndex";

	public static final String AD_PARAMS_MONTHS_AVAILABLE_KEY = "DailyChallengeMonthsAvailable";
    public static final int DEFAULT_PREVIOUS_MONTHS_AVAILABLE = 1;
    /**
     * Cap on day archives kept: trimArchives drops the oldest dates beyond it, and
     * restoreLostArchives only counts days at least this far back in month archives.
     */
    private static final int MAX_ARCHIVES = 400;
	
	/**
	 * Day archives in no guaranteed order, since entries are appended as days are played or
	 * restored; oldest and newest lookups scan the whole list.
	 */
	private ArrayList<DayArchive> dayArchives = new ArrayList<DayArchive>();
	/**
	 * Expected in ascending month order: getFirstAvailableDay reads index 0 and
	 * createMonthArchivesIfNeeded extends past the last entry.
	 */
	private ArrayList<MonthArchive> monthArchives = new ArrayList<MonthArchive>();
	/**
	 * Null until loaded or first set, and save() writes nothing while it is null.
	 */
	private DailyDate latestDateSeen = null;
	private int currStreak = 0;
	private int longestStreak = 0;
	// save() does nothing until a load has been attempted, so that an unloaded
	// state doesn't overwrite an existing save file
	private boolean dataLoaded = false;
	// used to determine which of the two save files for daily challenge data is the latest
	private int currSaveFileIndex = 0;
	// number of previous months available to play; only ever increases
	private int prevMonthsAvailable = DEFAULT_PREVIOUS_MONTHS_AVAILABLE;
	
	private static DailyChallengeArchive self;
	
	/**
	 * Creates the singleton on first use, which loads saved data; synchronized so that concurrent
	 * first calls build only one instance.
	 */
	public static synchronized DailyChallengeArchive instance() {
		if (self == null) {
			self = new DailyChallengeArchive();
		}
		
		return self;
	}
	
	private DailyChallengeArchive() {
		// Loads before anything else so that dataLoaded is set and later save() calls are allowed.
		load();
		
		// Either debug option replaces the loaded data with generated data, so both lists start
		// empty.
		if (SFLApp.debugDailyFakeOldArchives() || SFLApp.debugDailyFakeLastMonth()) {
			monthArchives.clear();
			dayArchives.clear();
		}
		
		if (SFLApp.debugDailyFakeOldArchives()) {
			// creates a set of archives for debug convenience.

			DailyDate date = new DailyDate(2015, 4, 15);
			
			// Generates 700 consecutive days from 0-based month 4 (May) 2015, moving
			// latestDateSeen forward first so each month has its archive before a win is counted
			// in it; about three quarters are won, and about half of those count as first-day wins
			// that feed the streak.
			for (int i = 0; i < 700; ++i) {
				latestDateSeen = date;
				createMonthArchivesIfNeeded();
				
				DayArchive day = new DayArchive(date);
				addDayArchive(day);
				day.won = Math.random() < 0.75;
				if (day.won) {
					day.wonOnFirstDayAvailable = Math.random() < 0.5;
					onArchiveWonFirstTime(day);
				}
				date = date.getIncrementedDay();
			}
			
			// Only this branch saves here; data from the other debug branch stays in memory until
			// the next save.
			save();
		}
		
		if (SFLApp.debugDailyFakeLastMonth()) {
			// creates previous month archives and completes it
			
			DailyDate date = new DailyDate(new Date());
			// Starts on the first day of the month before the current one and marks the configured
			// number of following days as won; wonOnFirstDayAvailable stays false, so only
			// daysCompleted rises.
			date = date.getDecrementedMonth();
			date.day = 1;
			
			for (int i = 0; i < SFLApp.debugDailyFakeLastMonthAmount(); ++i) {
				latestDateSeen = date;
				createMonthArchivesIfNeeded();
				
				DayArchive day = new DayArchive();
				day.date = new DailyDate(date);
				addDayArchive(day);
				day.won = true;
				onArchiveWonFirstTime(day);
				date = date.getIncrementedDay();
			}
		}
	}
	
	/**
	 * For example, index 3 selects dailyB2.dat and index 4 selects daily2.dat.
	 */
	private String getSaveFileName(int fileIndex) {
		return (fileIndex % 2 == 0) ? DAILY_CHALLENGE_ARCHIVE_FILE_A : DAILY_CHALLENGE_ARCHIVE_FILE_B;
	}
	
	/**
	 * Writes the day list, month list, latest date and both streaks in the order loadSaveFile
	 * reads them back.
	 */
	public void save() {
		if (!dataLoaded) {
			Log.i("DailyChallengeArchive", "save(): Error, data not loaded, shouldn't happen");
			return;
		}
		
		if (dayArchives == null || monthArchives == null || latestDateSeen == null) {
			return;
		}
		
		// alternate between the two save files so a failed write doesn't trash the last good one
        currSaveFileIndex++;
		
		// Any exception while writing or closing marks the save as failed, so the stored index
		// keeps pointing to the previous file.
		boolean saveSuccessful = true;
		ObjectOutputStream out = null;
		
		try {
			out = new ObjectOutputStream(SFLApp.getContext().
                    openFileOutput(getSaveFileName(currSaveFileIndex), Context.MODE_PRIVATE));
			out.writeObject(dayArchives);
			out.writeObject(monthArchives);
			out.writeObject(latestDateSeen);
			out.writeInt(currStreak);
			out.writeInt(longestStreak);
		} catch (Throwable t) {
			saveSuccessful = false;
			Log.i("DailyChallengeArchive", "save()", t);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
					saveSuccessful = false;
					Log.i("DailyChallengeArchive", "save()", t);
				}
			}
		}
		
		// Only a complete write advances the stored index; commit() writes synchronously, so the
		// index is stored by the time it returns.
		if (saveSuccessful) {
            try {
                SFLApp.getSharedPreferences().edit().putInt(DAILY_CHALLENGE_FILE_INDEX_KEY, currSaveFileIndex).commit();
            } catch (Throwable t) {
            }
        }
	}

	
	/**
	 * Runs at most once. dataLoaded is set before reading, so even a failed load lets later saves
	 * go ahead. It tries the file named by the stored index, then the other file, then the
	 * migration stream.
	 */
	private void load() {		
		if (!dataLoaded) {
            dataLoaded = true;

            try {
                // Defaults to 0, which means file A, when no index has been stored.
                currSaveFileIndex = SFLApp.getSharedPreferences().getInt(DAILY_CHALLENGE_FILE_INDEX_KEY, 0);
            } catch (Throwable t) {
            }

            if (!loadSaveFile(getSaveFileName(currSaveFileIndex), false)) {
                if (!loadSaveFile(getSaveFileName(currSaveFileIndex + 1), false)) {
                    // pre-version loading
                    loadSaveFile(null, true);
                }
            }
        }
	}
	
	private boolean loadSaveFile(String file, boolean attemptDailyMigration) {
        ObjectInputStream in = null;
        boolean loadSuccessful = true;

        try {
			// With attemptDailyMigration set, the file name is ignored and the stream comes from
			// SFLApp.getDailyMigrationInputStream().
			if (!attemptDailyMigration) {
				in = new ObjectInputStream(SFLApp.getContext().openFileInput(file));
			} else {
				in = SFLApp.getDailyMigrationInputStream();
			}
        } catch (FileNotFoundException e) {
            // this is ok, file doesn't exist yet
        } catch (Throwable t) {
            Log.i("DailyChallengeArchive", "load()", t);
        }

        try {
            if (in != null) {
                // Reads must mirror the write order in save(); any exception or a missing stream
                // makes the method return false.
                dayArchives = (ArrayList<DayArchive>)in.readObject();
                monthArchives = (ArrayList<MonthArchive>)in.readObject();
                latestDateSeen = (DailyDate)in.readObject();
                currStreak = in.readInt();
                longestStreak = in.readInt();
            }
            else {
                loadSuccessful = false;
            }
        } catch (Throwable t) {
            loadSuccessful = false;
            Log.i("DailyChallengeArchive", "load()", t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                    Log.i("DailyChallengeArchive", "load()", t);
                }
            }
        }

        return loadSuccessful;
    }
	
	/**
	 * Checks the MD5 of restoreDates plus the salt against restoreDatesHash, decodes the packed
	 * range, raises the start to minDate and passes the range to restoreLostArchives. A null date
	 * string, a null hash, a hash mismatch or an unparsable number returns without any change.
	 */
	public static void restoreDailyChallengeDataIfNeeded(String restoreDates, 
				String restoreDatesHash, String hashSaltString, DailyDate minDate) {
		// dates are packed into a single number as follows, from the highest bits down:
		// 16 bits start year, 8 bits start month (1-based), 8 bits start day,
		// 16 bits end year, 8 bits end month (1-based), 8 bits end day
		// the hash is md5 of (data string + salt)
		if (restoreDates == null) return;
		if (restoreDatesHash == null) return;
		String hashedValue = Shared.MD5(restoreDates + hashSaltString);
		if (!hashedValue.equals(restoreDatesHash)) return;

		long value;
		try {
			value = Long.parseLong(restoreDates);
		} catch (Throwable t) {
			return;
		}
		// Months are packed 1-based and DailyDate is 0-based, hence the minus one. For example, a
		// start of 2016-03-05 packs 2016 into bits 48–63, 3 into bits 40–47 and 5 into bits 32–39,
		// which gives DailyDate(2016, 2, 5).
		DailyDate startDate = new DailyDate(rightShiftAndMaskBits(value, 48, 16),
												rightShiftAndMaskBits(value, 40, 8) - 1,
												rightShiftAndMaskBits(value, 32, 8));
		DailyDate endDate = new DailyDate(rightShiftAndMaskBits(value, 16, 16),
													rightShiftAndMaskBits(value, 8, 8) - 1,
													rightShiftAndMaskBits(value, 0, 8));
		// Days before minDate are never restored; if minDate lies after endDate,
		// restoreLostArchives sees a reversed range and does nothing.
		if (minDate != null) {
			if (startDate.compareTo(minDate) < 0) {
				startDate = minDate;
			}
		}
		instance().restoreLostArchives(startDate, endDate);
	}

    /**
     * Shifts value right and keeps its low maskOutsideBits bits: all ones shifted left by that
     * count and then inverted, so 8 gives 0xff and 16 gives 0xffff.
     */
    private static int rightShiftAndMaskBits(long value, int rightShiftBy, int maskOutsideBits) {
        return (int)((value >> rightShiftBy) & (~(0xffffffffffffffffL << maskOutsideBits)));
    }
	
	/**
	 * A reversed range returns before any state changes.
	 */
	public void restoreLostArchives(DailyDate beginDate, DailyDate endDate) {
		if (beginDate.compareTo(endDate) > 0) {
			return;
		}
		
		// move forward to the end date and mark every day in the range as won on its first day
		updateLatestSeenDate(endDate);
		
		DailyDate currDate = beginDate;
		while (currDate.compareTo(endDate) <= 0) {
			// Such a day would be trimmed anyway, so only its month counters rise. For example, a
			// day 400 days before latestDateSeen takes this branch, while one 399 days back gets a
			// day archive.
			if (latestDateSeen.getDaysSince(currDate) > MAX_ARCHIVES - 1) {
				// we just increment value in month counter without individual day archive
				incrementWinCountsForMonthArchive(currDate);
			} else {
				DayArchive dayArchive = getDayArchive(currDate);
				if (dayArchive == null) {
					dayArchive = new DayArchive(currDate);
					dayArchives.add(dayArchive);
				}
				// Only a day that was not already won adds to the month counters, so restoring a
				// day that is already won doesn't count it twice.
				if (!dayArchive.won) {
					incrementWinCountsForMonthArchive(currDate);
				}
				dayArchive.won = true;
				dayArchive.wonOnFirstDayAvailable = true;
			}
			currDate = currDate.getIncrementedDay();
		}
		
		// ensure there are empty month archives for the months up to the latest date seen
		while (currDate.compareToIgnoreDay(getLatestDateSeen()) < 0) {
			if (getMonthArchive(currDate) == null) {
				monthArchives.add(new MonthArchive(currDate.year, currDate.month));
			}
			currDate = currDate.getIncrementedMonth();
		}
		
		// New months may have been appended after later ones, so the list is re-sorted to keep
		// month order.
		Collections.sort(monthArchives);
		trimArchives();
		save();
	}
	
	/**
	 * Adds one to both counters of the date's month, creating the month archive if it is missing;
	 * each counter is capped at the month's length, so a 30-day month never goes past 30.
	 */
	private void incrementWinCountsForMonthArchive(DailyDate date) {
		MonthArchive monthArchive = getMonthArchive(date);
		if (monthArchive == null) {
			monthArchive = new MonthArchive(date.year, date.month);
			monthArchives.add(monthArchive);
		}
		int daysInMonth = Shared.getNumDaysInMonth(date.year, date.month);
		monthArchive.daysCompleted = Math.min(daysInMonth, monthArchive.daysCompleted + 1);
		monthArchive.daysCompletedSameDay = 
									Math.min(daysInMonth, monthArchive.daysCompletedSameDay + 1);
	}
	
	private void trimArchives() {
		// we don't keep more than MAX_ARCHIVES day archives;
		// month archives are never trimmed
		while (dayArchives.size() > MAX_ARCHIVES) {
			// Each pass removes one oldest date; the list is non-empty inside the loop, so the
			// index is never -1 and the list always shrinks.
			int oldestDayIndex = getOldestDayArchiveIndex();
			if (oldestDayIndex >= 0) {
				dayArchives.remove(oldestDayIndex);
			}
		}
	}
	
	public DayArchive getOldestDayArchive() {
		int index = getOldestDayArchiveIndex();
		return index >= 0 ? dayArchives.get(index) : null;
	}
	
	public DayArchive getNewestDayArchive() {
		int index = getNewestDayArchiveIndex();
		return index >= 0 ? dayArchives.get(index) : null;
	}
	
	private int getOldestDayArchiveIndex() {
		return getOldestOrNewestDayArchiveIndex(true);
	}
	
	private int getNewestDayArchiveIndex() {
		return getOldestOrNewestDayArchiveIndex(false);
	}
	
	/**
	 * Linear scan that keeps the extreme date found so far; the null check takes the first entry,
	 * and negating compare turns the older test into a newer test. On equal dates the first entry
	 * found is kept. Returns -1 for an empty list.
	 */
	private int getOldestOrNewestDayArchiveIndex(boolean getOldest) {
		int dayIndex = -1;
		DailyDate day = null;
		
		for (int i = 0; i < dayArchives.size(); ++i) {
			int compare = dayArchives.get(i).date.compareTo(day);
			if (day == null || (getOldest ? compare < 0 : -compare < 0)) {
				dayIndex = i;
				day = dayArchives.get(i).date;
			}
		}
		
		return dayIndex;
	}
	
	public DailyDate getFirstAvailableDay() {
		// returns the first day of the earliest month archive, or null if there are none
		DailyDate date = null;
		if (monthArchives.size() > 0) {
			MonthArchive m = monthArchives.get(0);
			date = new DailyDate(m.year, m.month, 1);
		}
		return date;
	}
	
	/**
	 * Slots are indexed by day of month minus one, so day 15 goes in slot 14; days without an
	 * archive stay null, and the last slot stays null for valid dates.
	 */
	public DayArchive[] getDayArchivesForMonth(DailyDate date) {
		DayArchive[] dayArray = new DayArchive[32];
		
		for (DayArchive da : dayArchives) {
			if (da.date.month == date.month && da.date.year == date.year) {
				dayArray[da.date.day - 1] = da;
			}
		}
		
		return dayArray;
	}
	
	/**
	 * Linear search by exact date; returns null when the day has no archive.
	 */
	public DayArchive getDayArchive(DailyDate searchDate) {
		for (DayArchive archive : dayArchives) {
			if (archive.date.isSameDay(searchDate)) {
				return archive;
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps at most one archive per date. The trim that follows can remove the new archive itself
	 * if it is older than all 400 others.
	 */
	public void addDayArchive(DayArchive day) {
		if (day.date == null) {
			Log.i("DailyChallengeArchive", "addDayArchive() Error : day to add does not have a date");
			return;
		}
		
		if (getDayArchive(day.date) != null) {
			Log.i("DailyChallengeArchive", "addDayArchive() Error : day to add already exists, shouldn't happen");
			return;
		}
		
		dayArchives.add(day);
		
		trimArchives();
	}
	
	/**
	 * Counts a day's first win in its month archive. The month archive must already exist, which
	 * updateLatestSeenDate or createMonthArchivesIfNeeded normally provide; otherwise nothing is
	 * counted.
	 */
	private void onArchiveWonFirstTime(DayArchive day) {
		MonthArchive monthArchive = getMonthArchive(day.date.year, day.date.month);
		if (monthArchive == null) {
			Log.i("DailyChallengeArchive", "onArchiveWon() getMonthArchive returned null, shouldn't happen");
		} else {
			++monthArchive.daysCompleted;
			
			// only wins on the day the challenge was first available count toward the streak
			if (day.wonOnFirstDayAvailable) {
				++monthArchive.daysCompletedSameDay;
				incrementStreak();
			}
		}
	}
		
	/**
	 * The longest streak follows the current one, so it never decreases.
	 */
	private void incrementStreak() {
		++currStreak;
		if (longestStreak < currStreak) {
			longestStreak = currStreak;
		}
	}
	
	/**
	 * A loss stores no results; it only counts a play of gameMode and creates the day archive if
	 * needed.
	 */
	public void recordDayLost(DailyDate date, int gameMode) {
		recordDayWonOrLost(date, false, 0, 0, 0, gameMode);
	}
	
	public boolean recordDayWon(DailyDate date, int score, int time, int moves, int gameMode) {
		return recordDayWonOrLost(date, true, score, time, moves, gameMode);
	}
	
	/**
	 * Creates the archive if needed, stores score, time and moves only on the first win, counts
	 * the play, updates the month counters and saves. Returns true only for the first win of that
	 * date. gameMode must be below SFLApp.getNumDailyGameTypes(), or the array access throws.
	 */
	private boolean recordDayWonOrLost(DailyDate date, boolean won, int score, int time, int moves, int gameMode) {
		DayArchive archive = getDayArchive(date);
		boolean exists = archive != null;
		if (!exists) {
			archive = new DayArchive(date);
		}
		
		boolean firstTimeWon = false;
		// It is a first win only when there was no archive yet or the existing one was not won.
		if (won && (!exists || !archive.won)) {
			// record details of the first win
			archive.score = score;
			archive.time = time;
			archive.moves = moves;
			archive.won = true;
			
			// counts as won on its first day if it is the latest date seen
			// or today's date on the server
			archive.wonOnFirstDayAvailable = date.isSameDay(getLatestDateSeen()) ||
											date.isSameDay(new DailyDate(DailyCalendar.getServerTime()));
			firstTimeWon = true;
		}
		// Counted on every play, won or lost, including repeat wins.
		++archive.playedGameType[gameMode];
		
		if (!exists) {
			addDayArchive(archive);
		}
		
		// Month counters and the streak change only on the first win, so replaying a won day
		// doesn't count again.
		if (firstTimeWon) {
			onArchiveWonFirstTime(archive);
		}
		
		save();
		
		return firstTimeWon;
	}
	
	public MonthArchive getMonthArchive(DailyDate date) {
		return getMonthArchive(date.year, date.month);
	}
	
	public MonthArchive getMonthArchive(int year, int month) {
		for (MonthArchive archive : monthArchives) {
			if (archive.isSameMonth(year, month)) {
				return archive;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the live list, not a copy; callers that change it change the archive.
	 */
	public List<MonthArchive> getAllMonthArchives() {
		return monthArchives;
	}
	
	/**
	 * Returns a copy, so callers can change its public fields without affecting the stored date;
	 * if no date has been seen, the copy keeps zero fields because set ignores null.
	 */
	public DailyDate getLatestDateSeen() {
		return new DailyDate(latestDateSeen); 
	}
	
	/**
	 * Only a later date is accepted. The streak survives only if the day before the new date was
	 * won: moving from the 14th to the 15th keeps it when the 14th was won, but jumping to the
	 * 17th resets it unless the 16th was won.
	 */
	public void updateLatestSeenDate(DailyDate newDate) {
		if (latestDateSeen == null || newDate.compareTo(latestDateSeen) > 0) {
			latestDateSeen = new DailyDate(newDate);
			
			// reset the streak if the day before the new date wasn't won
			DailyDate prevDay = latestDateSeen.getDecrementedDay();
			DayArchive prevDayArchive = getDayArchive(prevDay);
			if (prevDayArchive == null || !prevDayArchive.won) {
                currStreak = 0;
            }
			
			createMonthArchivesIfNeeded();
			save();
		}
	}
	
	/**
	 * Appends one archive for each month after the last existing one, up to and including
	 * latestDateSeen's month. For example, a last archive for March with the latest date in May
	 * adds April and then May. With no archives it starts at latestDateSeen's own month, which
	 * must be non-null.
	 */
	private void createMonthArchivesIfNeeded() {
		// create month archives if a new month rolls over that has the potential to be played
		DailyDate firstDayAvailable = getFirstAvailableDay();
		if (firstDayAvailable == null) {
			firstDayAvailable = latestDateSeen;
		}
		DailyDate currMonthNeeded = new DailyDate(firstDayAvailable);
		
		// If there is a previous month archive, start from the month after it
		if (monthArchives.size() > 0) {
			MonthArchive latestMonthArchive = monthArchives.get(monthArchives.size() - 1);
			if (latestMonthArchive != null) {
				currMonthNeeded = new DailyDate(latestMonthArchive.year, latestMonthArchive.month, 1);
				currMonthNeeded = currMonthNeeded.getIncrementedMonth();
			}
		}
		
		while (currMonthNeeded.compareToIgnoreDay(latestDateSeen) <= 0) {
			MonthArchive archive = new MonthArchive(currMonthNeeded.year, currMonthNeeded.month);
			monthArchives.add(archive);
			currMonthNeeded = currMonthNeeded.getIncrementedMonth();
			Log.i("DailyChallengeArchive", "new month archive created : " + archive.toString());
		}
	}
	
	private void createDayArchivesForPreviousMonthsIfNeeded(int prevMonthCount) {
		// creates won day archives so that the day archives of previous months
		// match the win counts stored in their month archives
		
		DailyDate currentMonthDate = getLatestDateSeen();
		if (latestDateSeen != null) {
			for (int i = 0; i < prevMonthCount; ++i) {
				currentMonthDate = currentMonthDate.getDecrementedMonth();
				
				MonthArchive archive = getMonthArchive(currentMonthDate);
				if (archive == null || archive.daysCompleted <= 0) {
					continue;
				}
				
				DayArchive[] dayArray = getDayArchivesForMonth(new DailyDate(archive.year, archive.month, 1));
				
				int dayCompleteCount = 0;
				int jeweledCount = 0;
				int j;
				for (j = 0; j < dayArray.length; ++j) {
					if (dayArray[j] != null && dayArray[j].won) {
						++dayCompleteCount;
						if (dayArray[j].wonOnFirstDayAvailable) {
							++jeweledCount;
						}
					}
				}
				
				// Example: the month archive says 5 won with 3 on the same day, while the day
				// archives show 2 won with 1 on the same day; the earliest 3 unwon days become
				// won, and the first 2 of those are also marked as first-day wins.
				if (archive.daysCompleted > dayCompleteCount) {
					// need to pair off archives with data from the month archive
					int numDaysMissing = archive.daysCompleted - dayCompleteCount;
					int numJeweledMissing = Math.max(0, archive.daysCompletedSameDay - jeweledCount);
					int numDaysThisMonth = Shared.getNumDaysInMonth(archive.year, archive.month);
					// Stops at the month's real length, so no day past its end is created; new
					// archives bypass addDayArchive and are trimmed after the loop.
					for (j = 0; j < dayArray.length && j < numDaysThisMonth && numDaysMissing > 0; ++j) {
						DayArchive dayArchive = dayArray[j];
						if (dayArchive == null) {
							dayArchive = new DayArchive(new DailyDate(archive.year, archive.month, j+1));
							dayArchives.add(dayArchive);
						}
						if (!dayArchive.won) {
							dayArchive.won = true;
							--numDaysMissing;
							if (numJeweledMissing > 0) {
								dayArchive.wonOnFirstDayAvailable = true;
								--numJeweledMissing;
							}
						}
					}
				}
			}
			
			trimArchives();
		}
	}
	
	/**
	 * Walks back from the month before latestDateSeen and inserts missing months at the front;
	 * each step is older than the previous one, so inserting at index 0 keeps older months first
	 * as long as the missing months come before the existing ones.
	 */
	private void createMonthArchivesForPreviousMonthsIfNeeded(int prevMonthCount) {
		// create months existing that weren't previously created yet
		
		DailyDate currentMonthDate = getLatestDateSeen();
		if (latestDateSeen != null) {
			for (int i = 0; i < prevMonthCount; ++i) {
				currentMonthDate = currentMonthDate.getDecrementedMonth();
				
				MonthArchive archive = getMonthArchive(currentMonthDate);
				if (archive == null) {
					MonthArchive newArchive = new MonthArchive(currentMonthDate.year, currentMonthDate.month);
					monthArchives.add(0, newArchive);
				}
			}
		}
	}
	
	/**
	 * The count only grows, so a call with 3 after 5 keeps 5. Month archives are filled in before
	 * the matching day archives are created. This method does not save.
	 */
	public void setAvailablePreviousMonths(int monthsAvailable) {
		prevMonthsAvailable = Math.max(prevMonthsAvailable, monthsAvailable);
		
		createMonthArchivesForPreviousMonthsIfNeeded(prevMonthsAvailable);
		createDayArchivesForPreviousMonthsIfNeeded(prevMonthsAvailable);
	}
	
	public int getPreviousMonthsAvailable() {
		return prevMonthsAvailable;
	}
	
	/**
	 * Sums the month counters, which include restored days that have no day archive.
	 */
	public int getNumDaysWonTotal() {
		int total = 0;
		
		for (MonthArchive archive : monthArchives) {
			total += archive.daysCompleted;
		}
		
		return total;
	}
	
	public int getNumDaysWonInMonth(DailyDate date) {
		MonthArchive archive = getMonthArchive(date.year, date.month);
		return archive != null ? archive.daysCompleted : 0;
	}
	
	public boolean isMonthAvailable(int year, int month) {
		return isMonthAvailable(new DailyDate(year, month, 1));
	}
	
	/**
	 * The latest seen month is always available, and an earlier month is available if it is at
	 * most prevMonthsAvailable months back. With the latest date in May and 1 previous month,
	 * April is available but March is not, and any later month gives a negative count and is
	 * refused.
	 */
	public boolean isMonthAvailable(DailyDate month) {
		boolean result = true;
        DailyDate thisMonth = getLatestDateSeen();
		
		if (!month.isSameMonth(thisMonth)) {
			int monthsSince = thisMonth.getMonthsSince(month);
			if (monthsSince < 0 || monthsSince > prevMonthsAvailable) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * One trophy for each month with at least 10 days completed.
	 */
	public int getNumTrophiesTotal() {
		int trophies = 0;
		
		for (MonthArchive archive : monthArchives) {
			if (archive.daysCompleted >= 10) {
				++trophies;
			}
		}
		
		return trophies;
	}
	
    /**
     * gameType must be a valid index into playedGameType, or the access throws.
     */
    public boolean hasDateBeenPlayed(DailyDate date, int gameType) {
        DayArchive day = getDayArchive(date);
        return day != null && day.playedGameType[gameType] > 0;
    }
    
	public boolean hasDatesLeftToComplete() {
		return hasDatesLeftToComplete(prevMonthsAvailable);
	}
	
    /**
     * Checks the prevMonthCount months before the latest seen month, newest first, and returns
     * true at the first one that has no archive or is not fully completed; a count of 0 gives
     * false.
     */
    public boolean hasDatesLeftToComplete(int prevMonthCount) {
		boolean result = false;
    	DailyDate monthDate = getLatestDateSeen();
		
    	for (int i = 0; i < prevMonthCount; ++i) {
    		monthDate = monthDate.getDecrementedMonth();
    		MonthArchive archive = getMonthArchive(monthDate);
    		if (archive == null || archive.daysCompleted !=
    				Shared.getNumDaysInMonth(archive.year, archive.month)) {
				result = true;
    			break;
    		}
    		result = false;
    	}

		return result;
    }
    
	@Override
    public String toString() {
        String s = "";
        try {
			StringBuilder sb = new StringBuilder();
			sb.append("Daily Challenge Archive :");
			sb.append("\nLast date known : " + latestDateSeen);
			sb.append("\nCurrent streak : " + currStreak);
			sb.append("\nLongest streak : " + longestStreak + "\n");
			Collections.sort(dayArchives);

			if (dayArchives.size() < 20) {
				for (DayArchive dayArchive : dayArchives) {
					sb.append(dayArchive.toString());
				}
			} else {
				sb.append("\nNumber of day archives : " + dayArchives.size() + "\n");
			}
			
			for (MonthArchive monthArchive : monthArchives) {
				sb.append(monthArchive.toString());
			}
			s = sb.toString();
        } catch (Throwable t) {
        }
		return s;
    }


    /**
     * A date whose month is 0-based (0 is January), as Calendar.MONTH gives it; the fields are
     * public and mutable, so the step methods return new instances.
     */
    static public class DailyDate implements Serializable, Comparable<DailyDate> {
        public static final long serialVersionUID = 1L;

        public int day;
        public int month;
        public int year;

		/**
		 * Today's date as Shared.getCalendarFromDate reports it for the current time.
		 */
		public DailyDate() {
			set(new Date());
		}

		public DailyDate(int year, int month, int day) {
			set(year, month, day);
		}

		public DailyDate(Date date) {
			set(date);
		}

		public DailyDate(DailyDate d) {
			set(d);
		}

		public static DailyDate today() {
			return new DailyDate();
		}

		public void set(int year, int month, int day) {
			this.day = day;
			this.month = month;
			this.year = year;
		}

		public void set(Date date) {
			Calendar calendar = Shared.getCalendarFromDate(date);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);
		}

		public void set(DailyDate d) {
			if (d != null) {
				set(d.year, d.month, d.day);
			}
		}

        /**
         * Serialized as three ints in day, month, year order; readObject reads them in the same
         * order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
        	out.writeInt(day);
        	out.writeInt(month);
        	out.writeInt(year);
		}

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        	day = in.readInt();
        	month = in.readInt();
        	year = in.readInt();
		}

        // weighted score comparison; each month spans more than any day count and each year more than all months
        @Override
		public int compareTo(DailyDate d) {
			if (d == null) return 1;
			// For example, 2016 month 4 day 30 scores 2016*500+4*35+30 = 1008170, and 2016 month 5
			// day 1 scores 1008000+175+1 = 1008176, so the later date compares greater even though
			// its day is smaller; at most 11*35+31 = 416 stays below 500.
			int score = year * 500 + month * (32 + 3) + day;
			int dScore = d.year * 500 + d.month * (32 + 3) + d.day;
			return score - dScore;
		}

		/**
		 * Uses the same weighting without the day, so any two dates in one month compare equal.
		 */
		public int compareToIgnoreDay(DailyDate d) {
			if (d == null) return 1;
			int score = year * 500 + month * (32 + 3);
			int dScore = d.year * 500 + d.month * (32 + 3);
			return score - dScore;
		}

		public boolean isSameDay(DailyDate d) {
			return compareTo(d) == 0;
		}

		public boolean isSameMonth(DailyDate d) {
			return d != null && year == d.year && month == d.month;
		}

		/**
		 * Steps back one day, rolling into the previous month's last day as
		 * Shared.getNumDaysInMonth reports it.
		 */
		public DailyDate getDecrementedDay() {
			DailyDate d = new DailyDate(this);
			--d.day;
			if (d.day < 1) {
				d = d.getDecrementedMonth();
				d.day = Shared.getNumDaysInMonth(d.year, d.month);
			}
			return d;
		}

		public DailyDate getIncrementedDay() {
			DailyDate d = new DailyDate(this);
			++d.day;
			if (d.day > Shared.getNumDaysInMonth(d.year, d.month)) {
				d = d.getIncrementedMonth();
				d.day = 1;
			}
			return d;
		}

		/**
		 * Wraps month 0 to month 11 of the previous year; the day is left as it is, so it can
		 * exceed the new month's length.
		 */
		public DailyDate getDecrementedMonth() {
			DailyDate d = new DailyDate(this);
			--d.month;
			if (d.month < 0) {
				d.month = 11;
				--d.year;
			}
			return d;
		}

		/**
		 * Wraps month 11 to month 0 of the next year; the day is left unchanged, so
		 * getIncrementedDay resets it to 1 afterwards.
		 */
		public DailyDate getIncrementedMonth() {
			DailyDate d = new DailyDate(this);
			++d.month;
			if (d.month > 11) {
				d.month = 0;
				++d.year;
			}
			return d;
		}

		/**
		 * Whole-month difference that ignores days; for example, month 4 of 2016 since month 10 of
		 * 2015 is 12 + (4 - 10) = 6.
		 */
		public int getMonthsSince(DailyDate d) {
			return (year - d.year) * 12 + (month - d.month);
		}

		/**
		 * Divides each date's millisecond time by the 86,400,000 ms in a day before subtracting,
		 * so the result counts the whole-day boundaries between the two times.
		 */
		public int getDaysSince(DailyDate date) {
			long millisA = toDate().getTime();
			long millisB = date.toDate().getTime();
			return (int)((millisA / (1000L * 60L * 60L * 24L)) -
						(millisB / (1000L * 60L * 60L * 24L)));
		}

		public Calendar toCalendar() {
			return Shared.getCalendarFromDate(year, month, day);
		}

		public Date toDate() {
			return toCalendar().getTime();
		}

		/**
		 * Space-separated year, month and day with the 0-based month, the form that
		 * parseFromString reads.
		 */
		public String toParsableString() {
			return String.format("%d %d %d", year, month, day);
		}

		/**
		 * Expects three space-separated integers; null returns null, and a short or non-numeric
		 * string is logged and returns null.
		 */
		public static DailyDate parseFromString(String string) {
			try {
				if (string != null) {
					String[] values = string.split(" ");
					return new DailyDate(Integer.parseInt(values[0]),
											Integer.parseInt(values[1]),
											Integer.parseInt(values[2]));
				}
			} catch (Throwable t) {
				Log.i("DailyChallengeArchive", "parseFromString()", t);
			}

			return null;
		}

        /**
         * For example, "05/15/2016" gives year 2016, month 4, day 15; null or empty input returns
         * null, and a malformed string is logged and returns null.
         */
        public static DailyDate parseFromMonthDayYearString(String string) {
            // written in MM/DD/YYYY format, with month starting at 01
            try {
                if (string != null && !string.equals("")) {
                    String[] values = string.split("/");
                    return new DailyDate(Integer.parseInt(values[2]),
                            Integer.parseInt(values[0]) - 1,
                            Integer.parseInt(values[1]));
                }
            } catch (Throwable t) {
                Log.i("DailyChallengeArchive", "parseFromDayMonthYearString()", t);
            }

            return null;
        }

		public String toServerParsableString() {
			// Year-month-day with a 1-based month, such as 2016-05-15 for month 4; Locale.US keeps
			// the digits ASCII.
			return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
		}

        public String toLogEventFriendlyString() {
            return String.format(Locale.US, "%02d/%02d/%d", month + 1, day, year);
        }

		public String toUserFriendlyString() {
			String s;
			try {
				DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
				s = format.format(toDate());
			} catch (Throwable t) {
				s = toString();
			}
			return s;
		}

		@Override
		public String toString() {
			// Drops 2000 from the year, so 2016, month 4, day 15 gives "5/15/16".
			return String.format("%d/%d/%d", month + 1, day, year - 2000);
		}
    }
    
	/**
	 * Win counters for one month: daysCompleted counts the days won, and daysCompletedSameDay
	 * counts those won on their first available day.
	 */
	static public class MonthArchive implements Serializable, Comparable<MonthArchive> {
        public static final long serialVersionUID = 1L;
        
		public int year;
		public int month;
		public int daysCompleted;
        public int daysCompletedSameDay;
        
        public MonthArchive(int year, int month) {
    		this.year = year;
    		this.month = month;
    		daysCompleted = 0;
            daysCompletedSameDay = 0;
    	}
		
		/**
		 * Serialized as month, year and then both counters; readObject reads them in the same
		 * order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(month);
			out.writeInt(year);
			out.writeInt(daysCompleted);
            out.writeInt(daysCompletedSameDay);
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			month = in.readInt();
			year = in.readInt();
			daysCompleted = in.readInt();
            daysCompletedSameDay = in.readInt();
		}
		
		@Override
		public int compareTo(MonthArchive other) {
			// Months 0–11 stay below 13, so year*13+month orders by year and then by month.
			int score = year * 13 + month;
			int otherScore = other.year * 13 + other.month;
			return score - otherScore;
		}
		
		public boolean isSameMonth(int year, int month) {
			return this.year == year && this.month == month;
		}
        
        @Override
		public String toString() {
            return String.format("Month %d-%d : daysCompleted=%d, daysCompletedSameDay=%d\n", month, year,
                    daysCompleted, daysCompletedSameDay);
        }
    }
    
	/**
	 * Result and play counts for one day; playedGameType holds one counter for each daily game
	 * type.
	 */
	public static class DayArchive implements Serializable, Comparable<DayArchive> {
		private static final long serialVersionUID = 1L;

		public DailyDate date = null;
		public boolean wonOnFirstDayAvailable = false;
		public boolean won = false;
		public int moves = 0;
		public int time = 0;
		public int score = 0;
		public int[] playedGameType = new int[SFLApp.getNumDailyGameTypes()];
		
		public DayArchive() {
			for (int i = 0; i < playedGameType.length; ++i) {
				playedGameType[i] = 0;
			}
		}
		
		public DayArchive(DailyDate date) {
			this();
			this.date = new DailyDate(date);
		}
		
        /**
         * Writes the date as an object, then the flags, the results and one int per game type.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(date);
			out.writeBoolean(won);
			out.writeBoolean(wonOnFirstDayAvailable);
			out.writeInt(score);
			out.writeInt(time);
			out.writeInt(moves);
			for (int i = 0; i < playedGameType.length; ++i) {
				out.writeInt(playedGameType[i]);
			}
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			date = (DailyDate)in.readObject();
			won = in.readBoolean();
			wonOnFirstDayAvailable = in.readBoolean();
			score = in.readInt();
			time = in.readInt();
			moves = in.readInt();
			// The array is sized by the current game type count and that many ints are read, so
			// the stream must have been written with the same count.
			playedGameType = new int[SFLApp.getNumDailyGameTypes()];
			for (int i = 0; i < playedGameType.length; ++i) {
				playedGameType[i] = in.readInt();
			}
		}
		
		@Override
		public int compareTo(DayArchive other) {
			// Orders by date; this archive's date must be non-null.
			return date.compareTo(other.date);
		}
		
		@Override
		public String toString() {
			String s = String.format("Day %d-%d-%d : won=%b, wonOnFirstDay=%b, score=%d, time=%d, moves=%d",
						date.month + 1,
						date.day,
						date.year,
						won,
						wonOnFirstDayAvailable,
						score,
						time,
						moves);
			for (int i = 0; i < playedGameType.length; ++i) {
				s += String.format(",type[%d]=%d", i, playedGameType[i]);
			}
			return s + "\n";
		}
	}
}
