package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarRangesTest
{
	private static DailyDate date(int month, int day)
	{
		return new DailyDate(CalendarRanges.TODAY.year, month, day);
	}

	@Test
	public void choosesTheSeasonForADate()
	{
		// ends of a plain range are inside, the days next to them are not
		assertTrue(CalendarRanges.HALLOWEEN.isDateInRange(date(9, 17)));
		assertTrue(CalendarRanges.HALLOWEEN.isDateInRange(date(9, 31)));
		assertFalse(CalendarRanges.HALLOWEEN.isDateInRange(date(10, 1)));
		assertFalse(CalendarRanges.FALL.isDateInRange(date(9, 17)));
		// ranges over the year end hold both their December and their January part
		assertTrue(CalendarRanges.NEW_YEARS.isDateInRange(date(11, 31)));
		assertTrue(CalendarRanges.NEW_YEARS.isDateInRange(date(0, 14)));
		assertFalse(CalendarRanges.NEW_YEARS.isDateInRange(date(0, 15)));
		assertTrue(CalendarRanges.WINTER.isDateInRange(date(0, 31)));
		assertFalse(CalendarRanges.WINTER.isDateInRange(date(10, 30)));
		assertFalse(CalendarRanges.SUMMER.isDateInRange(date(5, 30)));

		// a wrapping range belongs to the year it began in: before December that is last year
		assertEquals(CalendarRanges.TODAY.month == 11 ? CalendarRanges.TODAY.year : CalendarRanges.TODAY.year - 1,
				CalendarRanges.WINTER.getSharedPreferencesYearValue());
		assertEquals(CalendarRanges.TODAY.year, CalendarRanges.SUMMER.getSharedPreferencesYearValue());
	}
}
