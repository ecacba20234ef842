package com.cyreno.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The daily challenge as a player meets it: the calendar, its deals, a win and a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class DailyCalendarTest
{
	private HttpServer server;
	private ActivityController<Solitaire> controller;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		server = LocalServers.start();
		// the privacy message of a later start has been seen
		RuntimeEnvironment.getApplication().getSharedPreferences("MWSolitaire", 0).edit().putBoolean("ShowPrivacyPolicyMessage", false).commit();
		open();
	}

	@After
	public void stop()
	{
		// messages left on the table would outlive this test's window
		for (int i = 0; i < 10 && MessageBox.numShowing() > 0; i++)
			MessageBox.dismissTop();
		server.stop(0);
	}

	private void open()
	{
		controller = Robolectric.buildActivity(Solitaire.class).setup();
		idle(10000);
		view = Solitaire.mwview;
	}

	private static void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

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

	private DailyCalendar openFromPlayMenu()
	{
		toolbar(R.string.menu_play);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		String daily = controller.get().getString(R.string.menu_daily_challenge);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (daily.contentEquals(items.getAdapter().getItem(i).toString()))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		}
		idle(2000);
		return SFLApp.getDailyCalendar();
	}

	/** The calendar's window content. */
	private static View root(DailyCalendar calendar)
	{
		try
		{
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
		return new SimpleDateFormat("MMMM yyyy").format(date.toDate());
	}

	private void play(DailyCalendar calendar, int day)
	{
		click(root(calendar).findViewById(R.id.daily_grid), String.valueOf(day));
		click(root(calendar), controller.get().getString(R.string.daily_play));
		idle(10000);
	}

	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		controller.get().findViewById(R.id.main_view).dispatchTouchEvent(e);
		e.recycle();
	}

	private void drag(Card c, CardStack to)
	{
		// a card under others in a fanned tableau shows only its top edge
		int x = c.getCardX() + c.getW() / 2;
		int y = c.getCardY() + 2;
		int tx = to.getStackX() + to.getW() / 2;
		int ty = to.getStackY() + to.getH() / 4;
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++)
		{
			idle(16);
			touch(MotionEvent.ACTION_MOVE, x + (tx - x) * i / 10, y + (ty - y) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, tx, ty);
		idle(1000);
	}

	private void tapStock()
	{
		CardStack stock = view.getStock();
		int x = stock.getStackX() + stock.getW() / 2;
		int y = stock.getStackY() + stock.getH() / 4;
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	/** Plays the deal's solution with the touches a player makes. */
	private void playTheSolution()
	{
		Map<Integer, CardStack> stacks = new HashMap<Integer, CardStack>();
		for (Tableau t : view.getTableaus())
			stacks.put(t.getIndex(), t);
		for (Foundation f : view.getFoundations())
			stacks.put(f.getIndex(), f);
		stacks.put(view.getStock().getIndex(), view.getStock());
		while (view.deck.hasNextMove())
		{
			Move m = view.deck.getNextMove();
			if (m.type == Move.DRAW || m.type == Move.RECYCLE)
			{
				tapStock();
				continue;
			}
			CardStack from = stacks.get(m.fromStack);
			if (from == null)
			{
				for (Card c : view.deck.getCards())
				{
					if (c.getStack() != null && c.getStack().getIndex() == m.fromStack)
						from = c.getStack();
				}
			}
			drag(from.get(from.size() - Math.max(1, m.count)), stacks.get(m.toStack));
		}
		idle(10000);
	}

	/** A new process: the archive is read again from its files. */
	private void restart() throws Exception
	{
		controller.pause().stop().destroy();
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
		DailyDate previous = new DailyDate(today.year, today.month, 1).getDecrementedMonth();
		assertEquals(monthName(previous), title(calendar));
		assertFalse(root(calendar).findViewById(R.id.daily_prev_month).isEnabled());
		play(calendar, 1);
		assertTrue(view.deck.getDailyChallengeDate().isSameDay(previous));
		assertFalse(java.util.Arrays.equals(deal, view.deck.encodeDeckCompact()));
	}

	@Test
	public void winningTodayMarksTheDayWithACrownAndRaisesTheStreakAcrossARestart() throws Exception
	{
		DailyDate today = DailyDate.today();
		play(openFromPlayMenu(), today.day);
		playTheSolution();

		DailyChallengeArchive.DayArchive day = DailyChallengeArchive.instance().getDayArchive(today);
		assertTrue(day.won && day.wonOnFirstDayAvailable);
		assertTrue(DailyChallengeArchive.instance().toString().contains("Current streak : 1"));

		restart();
		assertTrue(DailyChallengeArchive.instance().toString().contains("Current streak : 1"));
		DailyCalendar calendar = openFromPlayMenu();
		View cell = find(root(calendar).findViewById(R.id.daily_grid), String.valueOf(today.day));
		assertEquals(today.day + " " + controller.get().getString(R.string.daily_day_crown), cell.getContentDescription());
		assertEquals(1, DailyChallengeArchive.instance().getNumDaysWonInMonth(today));
	}
}
