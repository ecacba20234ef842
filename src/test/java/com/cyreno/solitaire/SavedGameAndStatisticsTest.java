/*
 * Checks that a game written the way the saving path writes it reads back unchanged, and that
 * Statistics keeps its record across a win, a loss and three match endings. The first test builds
 * a table of 13 stacks by hand and deals the deck's winning deal 1 onto it. It plays twenty moves
 * of that deal's solution, then writes score, deck, cards and undos. It loads them into a second
 * table and compares the layouts, the undo stacks, the score and the deal id. The second test
 * writes through one Statistics and reads back through another built over the same preferences.
 * Both tests share the application context, the "MWSolitaire" preferences held in
 * Solitaire.settings and one ImageManager, all made fresh in setUp.
 */
package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A game saved as MWView.saveGame saves it and loaded back as MWView.loadGame loads it; the
 * statistics after a win and a loss.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedGameAndStatisticsTest
{
	private Context ctx;
	private ImageManager im;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		// Statistics in the second test is built over this same preferences object. A Statistics
		// rebuilt later reads back what an earlier one wrote.
		Solitaire.settings = ctx.getSharedPreferences("MWSolitaire", 0);
		// Cleared so a view left in the static field by an earlier test in the same process is not
		// set during this one.
		Solitaire.mwview = null;
		im = new ImageManager(ctx, 56, 78, ImageManager.BG_GREEN, ImageManager.CB_DEFAULT, 480, 800);
	}

	/**
	 * Builds the stacks at the indexes MWView uses: tableaus from 0, foundations from
	 * MWView.FOUNDATION, then stock and waste at their own constants. All of them share the undos
	 * stack passed in, so the two tables' histories can be compared move by move. The array has 13
	 * slots, which fits 7 tableaus, 4 foundations, the stock and the waste.
	 */
	private CardStack[] table(Stack<Move> undos)
	{
		CardStack[] all = new CardStack[13];
		for (int i = 0; i < MWView.TABLEAU_COUNT; i++)
			all[i] = new Tableau(ctx, im, i, undos);
		for (int i = 0; i < MWView.FOUND_COUNT; i++)
			all[MWView.FOUNDATION + i] = new Foundation(ctx, im, MWView.FOUNDATION + i, undos);
		all[MWView.STOCK] = new Stock(ctx, im, MWView.STOCK, undos);
		all[MWView.WASTE] = new Waste(ctx, im, MWView.WASTE, undos);
		return all;
	}

	/**
	 * Writes every stack in array order as suit/rank, then + for face up or - for face down, and
	 * closes each stack with '|'. Two tables give the same string only when each stack holds the
	 * same cards in the same order and facing. For example, a stack holding only a face-up card of
	 * suit 2, rank 5 gives "2/5+ |".
	 */
	private static String describe(CardStack[] all)
	{
		StringBuilder sb = new StringBuilder();
		for (CardStack s : all)
		{
			for (Card c : s.getCards())
				sb.append(c.getSuit()).append('/').append(c.getRank()).append(c.getShowFront() ? '+' : '-').append(' ');
			sb.append('|');
		}
		return sb.toString();
	}

	@Test
	public void aSavedGameLoadsBackEqual()
	{
		Stack<Move> undos = new Stack<Move>();
		CardStack[] all = table(undos);
		Deck deck = new Deck(ctx, im, false, null);
		Score score = new Score(null);
		score.newGame(true, false);
		// Sets the deck to winning deal 1. getNextMove then hands out that deal's solution, and
		// the loaded deck must report "1" as its id.
		assertTrue(deck.getThisWinner(1, false));
		Card[] cards = deck.getCards();

		// Score.loadingGame stays raised only while the deal is placed. It is lowered before the
		// solution moves are played.
		Score.loadingGame = true;
		deck.stack();
		int count = 0;
		for (int i = 0; i < MWView.TABLEAU_COUNT; i++)
		{
			// Pass i gives one card to each tableau from i to 6, face up only on tableau i.
			// Tableau k gets its last card, face up, in pass k, so it ends with k+1 cards. In all
			// 7+6+...+1 = 28 cards are dealt, leaving count at 28.
			for (int k = i; k < MWView.TABLEAU_COUNT; k++)
			{
				cards[count].setShowFront(k == i);
				all[k].add(cards[count++]);
			}
		}
		// Cards 28 through 51, 24 in all, go to the stock.
		for (; count < 52; count++)
			((Stock) all[MWView.STOCK]).addFromDeal(cards[count]);
		Score.loadingGame = false;
		// play the solution's first twenty moves, draws included
		for (int n = 0; n < 20; n++)
		{
			Move m = deck.getNextMove();
			CardStack from = all[m.fromStack];
			// A draw takes the stock's card at index 0 onto the waste. A RECYCLE move is passed
			// over here, so it leaves the table as it is.
			if (m.type == Move.DRAW)
			{
				Card c = from.get(0);
				from.remove(c);
				all[MWView.WASTE].animateAdd(c, true);
			}
			else if (m.type == Move.TABLEAU_TO_TABLEAU)
			{
				// The group starts count cards below the top. For example, with 5 cards and a
				// count of 2, get(3) starts a group of the top two. add returning true means the
				// target took the group.
				assertTrue(all[m.toStack].add(from.getCardGroup(from.get(from.size() - m.count)), false));
			}
			else if (m.type != Move.RECYCLE)
			{
				assertTrue(all[m.toStack].add(new CardGroup(from.getLastCard()), false));
			}
		}
		// Read before saving, so the score checked after loading must be the one the moves earned.
		int savedScore = Score.score;
		assertTrue(savedScore > 0);

		// as MWView.saveGame
		score.saveScore();
		deck.save();
		ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>();
		for (int i = 0; i < 52; i++)
		{
			Card c = cards[i];
			// Each card is stored with its deck index, suit, rank, the index of its stack, its
			// position within that stack, and 1 or 0 for face up or down.
			scards.add(new SaveGameCard(i, c.getSuit(), c.getRank(), c.getStack().getIndex(), c.getStackIndex(), c.getShowFront() ? 1 : 0));
		}
		ArrayList<Move> u = new ArrayList<Move>(undos);
		GameDB db = new GameDB(ctx);
		db.open();
		assertTrue(GameDB.newDB);
		assertTrue(db.beginTransaction());
		db.saveGame(scards);
		db.saveUndos(u);
		db.endTransaction();
		db.close();

		// as MWView.loadGame, into a new table
		Stack<Move> undos2 = new Stack<Move>();
		CardStack[] all2 = table(undos2);
		Deck deck2 = new Deck(ctx, im, false, null);
		// The static score is zeroed and a new Score is made. The later equality can then hold
		// only if the saved score is read back.
		Score.score = 0;
		new Score(null);
		db = new GameDB(ctx);
		db.open();
		ArrayList<SaveGameCard> loaded = db.loadGame();
		assertEquals(52, loaded.size());
		// Orders deck2.cards by the saved indexes, so the indexes getCardIndexesForStack returns
		// pick the matching cards.
		deck2.orderCards(loaded);
		Score.loadingGame = true;
		for (int i = 0; i < 13; i++)
		{
			for (int idx : db.getCardIndexesForStack(i))
				all2[i].add(deck2.cards[idx]);
			all2[i].repaint();
		}
		Score.loadingGame = false;
		// Each undo is pushed in the order loadUndos returns them. The index-by-index comparison
		// below then requires that order to be oldest first, as saved.
		for (Move m : db.loadUndos())
			undos2.push(m);
		db.close();

		assertEquals(describe(all), describe(all2));
		assertEquals(undos.size(), undos2.size());
		for (int i = 0; i < undos.size(); i++)
		{
			assertEquals(undos.get(i).fromStack, undos2.get(i).fromStack);
			assertEquals(undos.get(i).toStack, undos2.get(i).toStack);
			assertEquals(undos.get(i).count, undos2.get(i).count);
		}
		assertEquals(savedScore, Score.score);
		assertEquals("the deal is the winning deal it was", "1", deck2.getGid());
		assertTrue(deck2.solutionReady());

		db = new GameDB(ctx);
		db.open();
		// After deleting, loading gives zero cards and the stock gives no indexes. A deleted save
		// reads as empty rather than failing.
		db.deleteSaveGame();
		db.deleteUndos();
		assertEquals(0, db.loadGame().size());
		assertEquals(0, db.getCardIndexesForStack(MWView.STOCK).length);
		db.close();
	}

	@Test
	public void statisticsAfterAWinAndALoss()
	{
		Statistics stats = new Statistics(Solitaire.settings);
		Score score = new Score(null);
		score.setScoring(Score.STANDARD);
		score.newGame(true, false);
		// Both static scores are set to 500. The win then records 500 as best score and as
		// getHighStd1Score, while getHighStd3Score stays 0.
		Score.stdScore = Score.score = 500;
		stats.incUndos();
		stats.incHints();
		stats.incHints();
		// The 120 and 300 passed here come back as best moves and best time.
		stats.gameWon(false, false, 120, 300);

		assertEquals(1, stats.getTotalWinsNoMulti());
		assertEquals(1, stats.getTotalGamesPlayed());
		assertEquals(500, stats.getBestScore());
		assertEquals(300, stats.getBestTime());
		assertEquals(120, stats.getBestMoves());
		assertEquals(500, stats.getHighStd1Score());
		assertEquals(0, stats.getHighStd3Score());
		assertEquals(1, stats.getCurrentStreak());
		assertEquals("counts start again each game", 0, stats.undos);

		// A loss after a one-game win streak turns the current streak to -1. The longest win
		// streak stays 1.
		stats.gameLost(true, false, false, 40, 90);
		// Rebuilt from the same preferences, so these counts show the loss was stored, not just
		// held in memory.
		stats = new Statistics(Solitaire.settings);
		assertEquals(2, stats.getTotalGamesPlayed());
		assertEquals(1, stats.getTotalLosses());
		assertEquals(-1, stats.getCurrentStreak());
		assertEquals(1, stats.getLongestWinStreak());
		assertEquals(1, stats.getLongestLossStreak());
		assertEquals("bests stay those of the win", 300, stats.getBestTime());

		// A forfeit win counts as a match win and TIED as a tie. NULL changes none of the three
		// match counters.
		stats.multiEndMatch(Statistics.MultiEndState.WON_FORFEIT);
		stats.multiEndMatch(Statistics.MultiEndState.TIED);
		stats.multiEndMatch(Statistics.MultiEndState.NULL);
		assertEquals(1, stats.getMultiWins());
		assertEquals(1, stats.getMultiTies());
		assertEquals(0, stats.getMultiLosses());
		assertEquals("matches are not single-player games", 2, stats.getTotalGamesPlayed());
	}
}
