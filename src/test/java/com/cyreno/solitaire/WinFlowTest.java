/*
 * Drives a winning deal through the real table. chooseDeal opens the deal-type dialog and picks an
 * item, and playSolutionByHand turns each deck.getNextMove into a stock tap or a card drag until
 * the moves run out. The first test checks the congratulations against the table's labels, then
 * the statistics and the congratulations buttons. The second lets the game play the solution
 * itself from the deal's leaderboards. The third compares the daily win goals and the XP before
 * and after a win. State is shared through Solitaire.mwview, the static Score fields and the goal
 * and progression singletons.
 */
package com.cyreno.solitaire;

import static com.cyreno.sfl.common.TestViews.findText;
import static com.cyreno.solitaire.GameDriver.choose;
import static com.cyreno.solitaire.GameDriver.drag;
import static com.cyreno.solitaire.GameDriver.find;
import static com.cyreno.solitaire.GameDriver.idle;
import static com.cyreno.solitaire.GameDriver.pile;
import static com.cyreno.solitaire.GameDriver.tap;
import static com.cyreno.solitaire.GameDriver.topWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.progression.SFLGoalManager;
import com.cyreno.sfl.progression.SFLGoalSlot;
import com.cyreno.sfl.progression.SFLGoals;
import com.cyreno.sfl.progression.SFLProgressionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A winning deal played to a win: the winning animation, the congratulations with this game's
 * score, time and moves and their buttons, the statistics, the deal's leaderboards, and the
 * solution played by the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class WinFlowTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private Solitaire game;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		game = GameDriver.open().get();
		view = Solitaire.mwview;
	}

	private void chooseDeal(int labelID)
	{
		view.askDealType();
		idle(500);
		choose((AlertDialog) ShadowDialog.getLatestDialog(), game.getString(labelID));
		// The long idle lets the deal finish before any pile is read.
		idle(10000);
	}

	/** The deal's solution, played by hand: the player's drags and taps. */
	private void playSolutionByHand()
	{
		Deck deck = view.deck;
		Move m;
		// The loop ends when getNextMove returns null, so the moves made are exactly those the
		// deck hands out.
		while ((m = deck.getNextMove()) != null)
		{
			CardStack from = pile(view, m.fromStack);
			switch (m.type)
			{
				case Move.DRAW:
				case Move.RECYCLE:
					// Draws and recycles both tap the middle of the stock's place, which works
					// whether or not a card lies there.
					Stock stock = view.getStock();
					tap(game, stock.getStackX() + stock.getW() / 2, stock.getStackY() + stock.getH() / 2, 1000);
					break;
				default:
					// Only a tableau-to-tableau move carries a group; every other move takes the
					// top card. For example, a count of 3 on an 8-card pile grabs the card at
					// index 5, held an eighth of its height down.
					int count = m.type == Move.TABLEAU_TO_TABLEAU ? m.count : 1;
					Card c = from.get(from.size() - count);
					drag(game, c, c.getH() / 8, pile(view, m.toStack), 1000);
					break;
			}
		}
	}

	private static String text(int id)
	{
		return ((TextView) find(id)).getText().toString();
	}

	private static void texts(View v, List<String> out)
	{
		// Walks the views depth first and in child order, so a row's value text follows its label.
		// The statistics check reads it at the label's index plus 1.
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static int number(String label)
	{
		// Keeps the digits only: "Moves: 42" gives 42, and a time such as "1:05" gives 105. Both
		// time labels go through the same step, so they compare equal whenever they show the same
		// text.
		return Integer.parseInt(label.replaceAll("[^0-9]", ""));
	}

	@Test
	public void aWonDealShowsCongratulationsAndItsButtonsWork()
	{
		int winsBefore = view.stats.getTotalWinsNoMulti();
		chooseDeal(R.string.menu_win);
		assertTrue(view.deck.playingAWinner);

		playSolutionByHand();
		for (Foundation f : view.getFoundations())
			assertEquals(13, f.size());

		// the winning animation runs, then the congratulations come up
		assertTrue(Solitaire.blocked);
		// Waits up to 60 idles of 5000 each for the congratulations. Solitaire.blocked must be
		// raised while the winning animation runs.
		for (int i = 0; i < 60 && !Solitaire.isCongratsShowing(); i++)
			idle(5000);
		assertTrue(Solitaire.isCongratsShowing());
		assertEquals(String.valueOf(Score.stdScore), text(R.id.winScore));
		assertEquals(number(((TextView) game.findViewById(R.id.moves)).getText().toString()), number(text(R.id.winMoves)));
		int time = number(text(R.id.winTime));
		String tableTime = ((TextView) game.findViewById(R.id.time)).getText().toString();
		assertEquals(number(tableTime), time);

		// one more win in the record, and the statistics screen shows it
		assertEquals(winsBefore + 1, view.stats.getTotalWinsNoMulti());
		Statistics stats = Robolectric.buildActivity(Statistics.class).setup().get();
		List<String> shown = new ArrayList<String>();
		texts(stats.findViewById(R.id.statsTable), shown);
		assertEquals(String.valueOf(winsBefore + 1), shown.get(shown.indexOf(game.getString(R.string.stats_won)) + 1));

		// tell a friend offers the e-mail
		find(R.id.tellFriendsButton).performClick();
		// Tell a friend starts a chooser intent, found on the application's queue of started
		// activities.
		Intent mail = Shadows.shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());

		// the winning-deal button opens the deal's leaderboards, with the player's score
		find(R.id.aboutDealButton).performClick();
		idle(2000);
		assertTrue(game.isWinningShowing());
		List<String> board = new ArrayList<String>();
		texts(topWindow(), board);
		// Both the anon name and this game's standard score must appear among the texts in the
		// leaderboard window.
		assertTrue(board.toString(), board.contains(game.getString(R.string.anon)));
		assertTrue(board.toString(), board.contains(String.valueOf(Score.stdScore)));
		// winGameDone is called to leave the leaderboards before the congratulations buttons are
		// pressed.
		game.winGameDone();
		idle(1000);

		// Done closes the congratulations; New Deal closes them and offers the deals
		find(R.id.congratsDone).performClick();
		idle(1000);
		assertFalse(Solitaire.isCongratsShowing());
		assertNull("no daily challenge, no calendar", SFLApp.getDailyCalendar());

		// The congratulations are put up again directly, so New Deal can be pressed. Its dialog
		// must list the deal item first.
		view.showCongratsScreen();
		idle(1000);
		assertTrue(Solitaire.isCongratsShowing());
		find(R.id.congratsNewDeal).performClick();
		idle(1000);
		assertFalse(Solitaire.isCongratsShowing());
		AlertDialog deals = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(deals.isShowing());
		assertEquals(game.getString(R.string.menu_deal), deals.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void showSolutionPlaysTheDealToAWin()
	{
		chooseDeal(R.string.menu_win);
		// the deal's leaderboards offer to show the win
		game.winning();
		idle(1000);
		findText(topWindow(), game.getString(R.string.showwin)).performClick();
		// The long idle lets the game play the whole solution. After it, all foundations must hold
		// 13 cards and the replay dialog must be up.
		idle(400000);
		for (Foundation f : view.getFoundations())
			assertEquals(13, f.size());
		AlertDialog replay = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(replay.isShowing());
		assertEquals(game.getString(R.string.solu_replay_title), Shadows.shadowOf(replay).getTitle().toString());
	}

	@Test
	public void aWonGameAdvancesTheDailyGoalsAndPaysTheirXp()
	{
		SFLGoalManager goals = SFLGoalManager.instance();
		assertEquals(3, goals.getNumGoalSlots());
		Map<SFLGoals.WinGamesGoal, Integer> active = new HashMap<SFLGoals.WinGamesGoal, Integer>();
		for (SFLGoalSlot slot : goals.getGoalSlots())
		{
			// Each slot's goal is cast to WinGamesGoal, so every slot must hold a win-games goal.
			// Each active goal's games-won count is recorded before the win.
			SFLGoals.WinGamesGoal goal = (SFLGoals.WinGamesGoal) slot.getCurrentGoal();
			if (goal.isActive())
				active.put(goal, goal.getGamesWon());
		}
		assertFalse(active.isEmpty());
		int xp = SFLProgressionManager.instance().getXp();

		chooseDeal(R.string.menu_win);
		playSolutionByHand();

		// each active goal counts the win; one that reaches its count pays its XP
		for (Map.Entry<SFLGoals.WinGamesGoal, Integer> e : active.entrySet())
		{
			SFLGoals.WinGamesGoal goal = e.getKey();
			assertEquals(e.getValue() + 1, goal.getGamesWon());
			// A goal reaching exactly its count adds its reward to the expected XP. For example, a
			// goal at 2 of 3 reaches 3 and pays, while one at 0 of 3 pays nothing.
			if (goal.getGamesWon() == goal.getCount())
				xp += goal.getXpReward();
		}
		assertEquals(xp, SFLProgressionManager.instance().getXp());
	}
}
