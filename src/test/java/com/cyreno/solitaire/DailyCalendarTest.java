/*
 * Plays the daily challenge through the screen. The Play menu opens the calendar, a day cell and
 * the play button start that date's deal, and the hint moves are replayed as real taps and drags.
 * The calendar's private rootLayout and the archive's private static self are reached by
 * reflection, so renaming either breaks these tests at run time. Before each test, start clears
 * the privacy flag and opens the game; after each test, stop closes any messages left.
 */
package com.cyreno.solitaire;

import static com.cyreno.solitaire.GameDriver.choose;
import static com.cyreno.solitaire.GameDriver.closeMessages;
import static com.cyreno.solitaire.GameDriver.drag;
import static com.cyreno.solitaire.GameDriver.idle;
import static com.cyreno.solitaire.GameDriver.pile;
import static com.cyreno.solitaire.GameDriver.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The daily challenge as a player meets it: the calendar, its deals, a win and a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class DailyCalendarTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private ActivityController<Solitaire> controller;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		// the privacy message of a later start has been seen
		RuntimeEnvironment.getApplication().getSharedPreferences("MWSolitaire", 0).edit().putBoolean("ShowPrivacyPolicyMessage", false).commit();
		open();
	}

	@After
	public void stop()
	{
		// messages left on the table would outlive this test's window
		closeMessages();
	}

	private void open()
	{
		controller = GameDriver.open();
		view = Solitaire.mwview;
	}

	/**
	 * Depth-first search for the first enabled TextView whose text equals the string; disabled
	 * views are skipped, so a greyed-out day or button is never returned.
	 */
	private static View find(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isEnabled())
			return v;
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Fails the test if nothing matches, otherwise clicks and idles two seconds for what the click
	 * starts.
	 */
	private void click(View root, String text)
	{
		View v = find(root, text);
		assertNotNull("no " + text, v);
		v.performClick();
		idle(2000);
	}

	private void toolbar(int labelID)
	{
		click(controller.get().findViewById(R.id.toolbar), controller.get().getString(labelID));
	}

	/**
	 * Choosing the menu item returns nothing, so the calendar is fetched from SFLApp afterwards.
	 */
	private DailyCalendar openFromPlayMenu()
	{
		toolbar(R.string.menu_play);
		choose((AlertDialog) ShadowDialog.getLatestDialog(), controller.get().getString(R.string.menu_daily_challenge));
		idle(2000);
		return SFLApp.getDailyCalendar();
	}

	/** The calendar's window content. */
	private static View root(DailyCalendar calendar)
	{
		try
		{
			// The field is declared on DailyStyleScreen, which the calendar extends, so it is
			// looked up there and read from the calendar.
			Field f = DailyStyleScreen.class.getDeclaredField("rootLayout");
			f.setAccessible(true);
			return (View) f.get(calendar);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	private static String title(DailyCalendar calendar)
	{
		return ((TextView) root(calendar).findViewById(R.id.daily_month_title)).getText().toString();
	}

	private static String monthName(DailyDate date)
	{
		// Full month name and four-digit year in the default locale, which the title must match.
		return new SimpleDateFormat("MMMM yyyy").format(date.toDate());
	}

	private void play(DailyCalendar calendar, int day)
	{
		// Day numbers are searched only inside the grid, so the same digits elsewhere on the
		// screen are not picked.
		click(root(calendar).findViewById(R.id.daily_grid), String.valueOf(day));
		click(root(calendar), controller.get().getString(R.string.daily_play));
		idle(10000);
	}

	/** Plays the deal's solution with the touches a player makes. */
	private void playTheSolution()
	{
		// Each remaining move from the deck is turned into the gesture a player would make, until
		// none is left.
		while (view.deck.hasNextMove())
		{
			Move m = view.deck.getNextMove();
			if (m.type == Move.DRAW || m.type == Move.RECYCLE)
			{
				CardStack stock = view.getStock();
				// A tap on the upper part of the stock draws or recycles.
				tap(controller.get(), stock.getStackX() + stock.getW() / 2, stock.getStackY() + stock.getH() / 4, 1000);
				continue;
			}
			// from.size() - count indexes the deepest card moved; a count below 1 still takes the
			// top card.
			CardStack from = pile(view, m.fromStack);
			// a card under others in a fanned tableau shows only its top edge
			drag(controller.get(), from.get(from.size() - Math.max(1, m.count)), 2, pile(view, m.toStack), 1000);
		}
		idle(10000);
	}

	/** A new process: the archive is read again from its files. */
	private void restart() throws Exception
	{
		controller.pause().stop().destroy();
		// Nulling the static self makes the next DailyChallengeArchive.instance() build a new
		// archive.
		Field self = DailyChallengeArchive.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
		open();
	}

	@Test
	public void theCalendarDealsADatesDealAlikeAndOpensThePreviousMonth()
	{
		DailyDate today = DailyDate.today();
		DailyCalendar calendar = openFromPlayMenu();
		assertEquals(monthName(today), title(calendar));

		play(calendar, today.day);
		assertTrue(calendar.wasDismissed());
		assertTrue(view.deck.getDailyChallengeDate().isSameDay(today));
		// The compact encoding of the dealt deck, kept to compare a second deal of the same date
		// and a deal of another date.
		byte[] deal = view.deck.encodeDeckCompact();

		// playing a daily, the toolbar has the daily button, which opens the calendar again
		toolbar(R.string.menu_daily);
		calendar = SFLApp.getDailyCalendar();
		assertEquals(monthName(today), title(calendar));
		play(calendar, today.day);
		assertArrayEquals(deal, view.deck.encodeDeckCompact());

		toolbar(R.string.menu_daily);
		calendar = SFLApp.getDailyCalendar();
		root(calendar).findViewById(R.id.daily_prev_month).performClick();
		// The first of today's month moved back one month.
		DailyDate previous = new DailyDate(today.year, today.month, 1).getDecrementedMonth();
		assertEquals(monthName(previous), title(calendar));
		// The previous-month button is disabled there, so the calendar reaches only one month
		// back.
		assertFalse(root(calendar).findViewById(R.id.daily_prev_month).isEnabled());
		play(calendar, 1);
		assertTrue(view.deck.getDailyChallengeDate().isSameDay(previous));
		// A different date must give a different deal.
		assertFalse(java.util.Arrays.equals(deal, view.deck.encodeDeckCompact()));
	}

	/**
	 * The day cell's content description, the day number followed by the crown text, shows that
	 * the day was won.
	 */
	private void assertCrown(DailyCalendar calendar, DailyDate date)
	{
		View cell = find(root(calendar).findViewById(R.id.daily_grid), String.valueOf(date.day));
		assertEquals(date.day + " " + controller.get().getString(R.string.daily_day_crown), cell.getContentDescription());
	}

	@Test
	public void winningTodayMarksTheDayWithACrownAndRaisesTheStreakAcrossARestart() throws Exception
	{
		DailyDate today = DailyDate.today();
		play(openFromPlayMenu(), today.day);
		playTheSolution();

		DailyChallengeArchive.DayArchive day = DailyChallengeArchive.instance().getDayArchive(today);
		// Won, and won on the date's own day.
		assertTrue(day.won && day.wonOnFirstDayAvailable);
		assertTrue(DailyChallengeArchive.instance().toString().contains("Current streak : 1"));

		// Done on the congratulations brings the calendar, on the day won
		for (int i = 0; i < 60 && !Solitaire.isCongratsShowing(); i++)
			idle(5000);
		GameDriver.find(R.id.congratsDone).performClick();
		idle(2000);
		DailyCalendar calendar = SFLApp.getDailyCalendar();
		assertNotNull(calendar);
		// After Done, the calendar is showing again rather than dismissed.
		assertFalse(calendar.wasDismissed());
		assertEquals(monthName(today), title(calendar));
		assertCrown(calendar, today);

		// After the restart, the streak and the crown can come only from the archive files.
		restart();
		assertTrue(DailyChallengeArchive.instance().toString().contains("Current streak : 1"));
		assertCrown(openFromPlayMenu(), today);
		assertEquals(1, DailyChallengeArchive.instance().getNumDaysWonInMonth(today));
	}
}
