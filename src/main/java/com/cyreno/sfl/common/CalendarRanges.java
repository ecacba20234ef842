/*
 * Defines named seasonal date ranges, all built on the year of TODAY. In these constants the month
 * arguments run from 0 to 11. A range whose start sorts after its end, as in NEW_YEARS and WINTER,
 * wraps across the year boundary. Callers test membership and get a year key for the current
 * occurrence of the range.
 */
package com.cyreno.sfl.common;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

public class CalendarRanges {

	/**
	 * Computed once, when the class is initialized, and shared by every constant and method here.
	 */
	public static final DailyChallengeArchive.DailyDate TODAY = DailyChallengeArchive.DailyDate.today();

	public static final CalendarRanges NEW_YEARS = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year,  11, 31), new DailyChallengeArchive.DailyDate(TODAY.year, 0, 14));
	public static final CalendarRanges VALENTINES = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 1, 1), new DailyChallengeArchive.DailyDate(TODAY.year, 1, 14));
	public static final CalendarRanges SPRING = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 1, 15), new DailyChallengeArchive.DailyDate(TODAY.year, 3, 15));
	public static final CalendarRanges RAIN = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 3, 16), new DailyChallengeArchive.DailyDate(TODAY.year, 4, 14));
	public static final CalendarRanges SUMMER = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 6, 1), new DailyChallengeArchive.DailyDate(TODAY.year, 7, 31));
	public static final CalendarRanges SUMMER_GAMES = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 7, 5), new DailyChallengeArchive.DailyDate(TODAY.year, 7, 21));
	public static final CalendarRanges FALL = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 8, 1), new DailyChallengeArchive.DailyDate(TODAY.year, 9, 16));
	public static final CalendarRanges HALLOWEEN = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 9, 17), new DailyChallengeArchive.DailyDate(TODAY.year, 9, 31));
	public static final CalendarRanges WINTER = new CalendarRanges(new DailyChallengeArchive.DailyDate(TODAY.year, 11, 1), new DailyChallengeArchive.DailyDate(TODAY.year, 0, 31));

	DailyChallengeArchive.DailyDate startDate;
	DailyChallengeArchive.DailyDate endDate;

	public CalendarRanges(DailyChallengeArchive.DailyDate startDate, DailyChallengeArchive.DailyDate endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public boolean isDateInRange(DailyChallengeArchive.DailyDate d) {
		// Non-wrapping ranges include both ends.
		if(startDate.compareTo(endDate) <= 0) {
			return !(d.compareTo(startDate) < 0 || d.compareTo(endDate) > 0);
		}

		// Range wraps around the end of the year
		return (d.compareTo(endDate) <= 0 || d.compareTo(startDate) >= 0);
	}

	public boolean isTodayInRange() {
		return isDateInRange(TODAY);
	}

	public DailyChallengeArchive.DailyDate getStartDate() {
		return startDate;
	}

	public DailyChallengeArchive.DailyDate getEndDate() {
		return endDate;
	}

	public int getSharedPreferencesYearValue() {
		// For a wrapping range such as WINTER, a TODAY in January of year Y sorts before the
		// start, so this returns Y − 1, the year that occurrence began; from December on, it
		// returns Y.
		if(startDate.compareTo(endDate) <= 0) {
			return TODAY.year;
		}
		if(TODAY.compareTo(startDate) >= 0) {
			return TODAY.year;
		}
		return TODAY.year - 1;
	}

}
