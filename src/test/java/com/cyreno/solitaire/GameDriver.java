package com.cyreno.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreno.sfl.common.MessageBox;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the game in tests as a player does: opens it, lets time run, touches the table, presses
 * toolbar buttons and picks from list dialogs.
 */
final class GameDriver
{
	private GameDriver()
	{
	}

	/** Opens the game as the launcher does and lets it run 10 s. */
	static ActivityController<Solitaire> open()
	{
		ActivityController<Solitaire> controller = Robolectric.buildActivity(Solitaire.class).setup();
		idle(10000);
		return controller;
	}

	static void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** One touch event on the table. */
	static void touch(Activity game, int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		game.findViewById(R.id.main_view).dispatchTouchEvent(e);
		e.recycle();
	}

	/** Presses the table at (x, y), lets go 50 ms later, then lets wait ms run. */
	static void tap(Activity game, int x, int y, long wait)
	{
		touch(game, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(game, MotionEvent.ACTION_UP, x, y);
		idle(wait);
	}

	/** Presses the table at (x, y), moves to (tx, ty) in ten steps of 16 ms and lets go there. */
	static void drag(Activity game, int x, int y, int tx, int ty)
	{
		touch(game, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++)
		{
			idle(16);
			touch(game, MotionEvent.ACTION_MOVE, x + (tx - x) * i / 10, y + (ty - y) * i / 10);
		}
		touch(game, MotionEvent.ACTION_UP, tx, ty);
	}

	/** Drags the card, held dy below its top edge, to a quarter down the pile, then lets wait ms run. */
	static void drag(Activity game, Card c, int dy, CardStack to, long wait)
	{
		drag(game, c.getCardX() + c.getW() / 2, c.getCardY() + dy, to.getStackX() + to.getW() / 2, to.getStackY() + to.getH() / 4);
		idle(wait);
	}

	/** Presses the toolbar button with that label, then lets wait ms run. */
	static void toolbar(Activity game, int labelID, long wait)
	{
		String label = game.getString(labelID);
		ViewGroup bar = (ViewGroup) game.findViewById(R.id.toolbar);
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			View v = bar.getChildAt(i);
			if (v instanceof TextView && label.contentEquals(((TextView) v).getText()))
			{
				v.performClick();
				idle(wait);
				return;
			}
		}
		throw new AssertionError("no toolbar button " + label);
	}

	/** Picks the item with that label in a list dialog (the deal menu). */
	static void choose(AlertDialog dialog, String label)
	{
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (label.contentEquals(items.getAdapter().getItem(i).toString()))
			{
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** The pile with that index (as a move names it): a tableau, a foundation, the stock, or the pile holding a card (the waste). */
	static CardStack pile(MWView view, int index)
	{
		for (Tableau t : view.getTableaus())
		{
			if (t.getIndex() == index)
				return t;
		}
		for (Foundation f : view.getFoundations())
		{
			if (f.getIndex() == index)
				return f;
		}
		if (view.getStock().getIndex() == index)
			return view.getStock();
		for (Card c : view.deck.getCards())
		{
			if (c.getStack() != null && c.getStack().getIndex() == index)
				return c.getStack();
		}
		return null;
	}

	/** The view with that id in the topmost window that has one. */
	static View find(int id)
	{
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = windows.size() - 1; i >= 0; i--)
		{
			View v = windows.get(i).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The content of the window on top. */
	static View topWindow()
	{
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		return windows.get(windows.size() - 1);
	}

	/** Closes the messages left open (they would outlive the test's window). */
	static void closeMessages()
	{
		for (int i = 0; i < 10 && MessageBox.numShowing() > 0; i++)
			MessageBox.dismissTop();
	}
}
