/*
 * Builds the piles, a deck and a score directly, with no game view, and replays what MWView does
 * through small helpers: deal lays the cards out, draw and recycle move cards between stock and
 * waste, undo pops the shared undo stack, and play applies one solution move. Every pile is handed
 * the same undos stack, so the moves the piles record are what undo later reads. setUp runs before
 * each test and resets the Solitaire statics that the tests read or change.
 */
package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * The piles' rules, draws and recycling, scoring and undo as MWView drives them, and the winning
 * and daily deals played out by their solutions.
 */
@RunWith(RobolectricTestRunner.class)
public class KlondikeRulesTest
{
	private Context			ctx;
	private ImageManager	im;
	/**
	 * One stack shared by all piles. An accepted add records its Move here, and a move that turns
	 * up a card records a second Move whose from and to stacks are equal, as the tableau test
	 * checks.
	 */
	private Stack<Move>		undos;
	/**
	 * Indexed by pile number as a Move names it: tableaus from 0, foundations from
	 * MWView.FOUNDATION, then STOCK and WASTE. Both undo and play look piles up here.
	 */
	private CardStack[]		all;
	private Tableau[]		tab;
	private Foundation[]	fnd;
	private Stock			stock;
	private Waste			waste;
	private Deck			deck;
	private Score			score;

	@Before
	public void setUp()
	{
		ctx = RuntimeEnvironment.getApplication();
		// These are statics that outlive a test, and one test changes the card face through
		// setCardFace, so each test starts from the same settings, face style and no view.
		Solitaire.settings = ctx.getSharedPreferences("MWSolitaire", 0);
		Solitaire.mwview = null;
		Solitaire.cardFace = "STD_BOLD";
		im = new ImageManager(ctx, 56, 78, ImageManager.BG_GREEN, ImageManager.CB_DEFAULT, 480, 800);
		undos = new Stack<Move>();
		all = new CardStack[13];
		tab = new Tableau[MWView.TABLEAU_COUNT];
		fnd = new Foundation[MWView.FOUND_COUNT];
		for (int i = 0; i < MWView.TABLEAU_COUNT; i++)
			all[i] = tab[i] = new Tableau(ctx, im, i, undos);
		for (int i = 0; i < MWView.FOUND_COUNT; i++)
			all[MWView.FOUNDATION + i] = fnd[i] = new Foundation(ctx, im, MWView.FOUNDATION + i, undos);
		all[MWView.STOCK] = stock = new Stock(ctx, im, MWView.STOCK, undos);
		all[MWView.WASTE] = waste = new Waste(ctx, im, MWView.WASTE, undos);
		// A new deck each time, so that card() and deal() see every card of a fresh deck.
		deck = new Deck(ctx, im, false, null);
		score = new Score(null);
		score.setScoring(Score.STANDARD);
		score.setVegasCumulative(false);
		// Standard scoring, not cumulative, on a new game, so each test's scores start at 0: the
		// first foundation move in the scoring test reads exactly 10.
		score.newGame(true, false);
	}

	private Card card(int suit, int rank)
	{
		// A linear search over the 52 cards. A suit and rank that no card has fails the test at
		// once instead of returning null.
		for (Card c : deck.cards)
		{
			if (c.getSuit() == suit && c.getRank() == rank)
				return c;
		}
		throw new AssertionError();
	}

	private Card put(CardStack s, int suit, int rank, boolean front)
	{
		Card c = card(suit, rank);
		c.setShowFront(front);
		s.add(c);
		return c;
	}

	/** As MWView.layoutCards deals deck.cards. */
	private void deal()
	{
		// The adds of the deal run with loadingGame on, and their undo entries are cleared at the
		// end, so the first undo reaches a player's move.
		Score.loadingGame = true;
		deck.stack();
		int count = 0;
		// Row i deals one card to each pile from i to the last. Pile k therefore gets k + 1 cards,
		// and only the card it gets in row k is face up, which is its top card. With seven piles
		// that uses 28 cards.
		for (int i = 0; i < MWView.TABLEAU_COUNT; i++)
		{
			for (int k = i; k < MWView.TABLEAU_COUNT; k++)
			{
				deck.cards[count].setShowFront(k == i);
				tab[k].add(deck.cards[count++]);
			}
		}
		// The rest, 52 - 28 = 24 cards, go to the stock face down, which is why one draw of three
		// leaves 21.
		for (; count < 52; count++)
			stock.addFromDeal(deck.cards[count]);
		Score.loadingGame = false;
		undos.clear();
	}

	/** As MWView.flip1/flip3 and flipStockCard. */
	private void draw(boolean three)
	{
		if (three)
		{
			CardGroup cg = new CardGroup();
			// Math.min handles a stock with one or two cards left, which then draws only those.
			for (int i = 0; i < Math.min(3, stock.size()); i++)
				cg.add(stock.get(i));
			// Adding the group to the waste takes the cards out of the stock, as the stock's 21
			// after one draw shows. Draw one instead removes its card from the stock explicitly.
			waste.add(cg, true);
		}
		else
		{
			Card c = stock.get(0);
			stock.remove(c);
			waste.animateAdd(c, true);
		}
		// The draw that empties the stock counts one pass through the deck and marks the stock.
		// undo reverses both when it takes back a draw made from an empty stock.
		if (stock.size() == 0)
		{
			score.thruDeck(three ? 3 : 1);
			stock.needRedX();
		}
	}

	/** As MWView.recycleWasteCards. */
	private void recycle(boolean three)
	{
		waste.moveToStack(stock);
		score.thruDeckForScore(three ? 3 : 1);
	}

	/** As MWView.undo for a move it counts. */
	private void undo()
	{
		// The checks for score and red X must run before any card goes back, because they test
		// whether the stock is still empty.
		Move move = undos.pop();
		if (move.toStack == MWView.WASTE && move.fromStack == MWView.STOCK && stock.size() == 0)
		{
			score.undoThru();
			stock.noRedX();
		}
		if (move.toStack < MWView.FOUNDATION && move.fromStack == MWView.WASTE)
			Score.undoFromTableau();
		score.undo();
		// A move whose from and to stacks are equal is the turn-up of a card. It lies on top of
		// the move that uncovered the card, so it is undone first, and the move under it is then
		// popped and undone in the same call.
		if (move.toStack == move.fromStack)
		{
			all[move.toStack].unflipCard();
			move = undos.pop();
		}
		int ssize = all[move.toStack].size();
		ArrayList<Card> cl = new ArrayList<Card>();
		// Takes the top move.count cards of the destination. Inserting each at index 0 keeps their
		// order bottom to top, so undoAdd gets them back as they were moved.
		for (int i = 0; i < move.count; i++)
			cl.add(0, all[move.toStack].get(ssize - 1 - i));
		all[move.fromStack].undoAdd(cl);
	}

	/** As SolutionPlayer.doAutoPlay. */
	private void play(Move m, boolean three)
	{
		CardStack from = all[m.fromStack];
		CardStack to = all[m.toStack];
		switch (m.type)
		{
			case 0:
				CardGroup cg = new CardGroup();
				// The top m.count cards of the source, in order, form one group, as when a player
				// drags a run.
				for (int i = 0; i < m.count; i++)
					cg.add(from.get(from.size() - m.count + i));
				assertTrue(to.add(cg, true));
				break;
			case 2:
				// Type 2 moves a whole pile at once. In this test it recycles the waste into the
				// stock.
				from.moveToStack(to);
				break;
			case 3:
				draw(three);
				break;
			default:
				// Every other type moves a single card, the source's top card.
				assertTrue(to.add(new CardGroup(from.getLastCard()), true));
				break;
		}
	}

	private boolean won()
	{
		for (Foundation f : fnd)
		{
			// A win means 13 cards on each foundation. A pile of any other size fails it.
			if (f.size() != 13)
				return false;
		}
		return true;
	}

	@Test
	public void cardsDrawTheirFaceInTheChosenStyleAndTheBack()
	{
		Card queen = card(2, 12);
		queen.updateCardImages();
		// The test keeps the bitmap that the first style put in this cardFront slot, so it can
		// check that changing the style replaces it.
		android.graphics.Bitmap standard = ImageManager.cardFront[13 + 11];
		assertTrue(standard != null && standard.getWidth() == 56);
		Solitaire.setCardFace("MODERN", false);
		queen.updateCardImages();
		assertTrue(ImageManager.cardFront[13 + 11] != null && ImageManager.cardFront[13 + 11] != standard);
		assertTrue(im.getCardBack() != null);
		assertTrue(im.getSpot(im.REDXSPOT) != null && im.getSpot(im.FOUNDATIONSPOT) != null);
	}

	@Test
	public void foundationsBuildBySuitFromTheAce()
	{
		Card two = put(waste, 1, 2, true);
		assertFalse("only an ace starts a foundation", fnd[0].add(new CardGroup(two), true));
		Card ace = put(tab[0], 1, 1, true);
		assertTrue(fnd[0].add(new CardGroup(ace), true));
		assertTrue(fnd[0].add(new CardGroup(two), true));
		Card otherSuit = put(waste, 3, 3, true);
		assertFalse(fnd[0].add(new CardGroup(otherSuit), true));
		Card four = put(waste, 1, 4, true);
		assertFalse("no rank skipped", fnd[0].add(new CardGroup(four), true));
		Card three = put(tab[1], 1, 3, true);
		Card red2 = put(tab[1], 2, 2, true);
		// getCardGroup takes the card and everything above it, here the three and the red two, so
		// the foundation is offered two cards and must refuse them.
		CardGroup two2 = tab[1].getCardGroup(three);
		assertEquals(2, two2.size());
		assertFalse("one card at a time", fnd[0].add(two2, true));
		assertSame(red2, tab[1].getLastCard());
		assertEquals(2, fnd[0].size());
		// The last move recorded is the two that came from the waste. The refused adds recorded
		// nothing.
		assertEquals(MWView.WASTE, undos.peek().fromStack);
		assertEquals(MWView.FOUNDATION, undos.peek().toStack);
	}

	@Test
	public void tableausTakeOneLowerInTheOtherColourAndAKingWhenEmpty()
	{
		// Going by these assertions, suits 1 and 3 act as one colour and suits 2 and 4 as the
		// other: a suit 4 queen goes on a suit 1 king, a suit 1 ten is refused on a suit 3 jack,
		// and a suit 2 ten is accepted.
		Card queen = put(waste, 4, 12, true);
		assertFalse("only a king on an empty pile", tab[0].add(new CardGroup(queen), true));
		put(tab[0], 3, 5, false);
		Card king = put(tab[0], 1, 13, true);
		// Moving the king uncovers the face-down five, which turns up and records its own flip
		// move on top of the move itself.
		assertTrue(tab[1].add(tab[0].getCardGroup(king), true));
		assertTrue("the card uncovered turns up", tab[0].getLastCard().getShowFront());
		Move flip = undos.pop();
		assertEquals(0, flip.fromStack);
		assertEquals(0, flip.toStack);
		assertEquals(0, undos.peek().fromStack);
		assertEquals(1, undos.peek().toStack);
		assertTrue("red queen on black king", tab[1].add(new CardGroup(queen), true));
		Card blackJack = put(waste, 3, 11, true);
		assertTrue(tab[1].add(new CardGroup(blackJack), true));
		Card spadeTen = put(waste, 1, 10, true);
		assertFalse("same colour", tab[1].add(new CardGroup(spadeTen), true));
		Card heartNine = put(waste, 4, 9, true);
		assertFalse("one lower only", tab[1].add(new CardGroup(heartNine), true));
		Card diamondTen = put(waste, 2, 10, true);
		assertTrue(tab[1].add(new CardGroup(diamondTen), true));
		assertEquals(Arrays.asList(king, queen, blackJack, diamondTen), tab[1].getCards());
		assertFalse("the stock takes nothing", stock.add(new CardGroup(heartNine), true));
		assertFalse("the waste takes only draws", waste.add(tab[1].getCardGroup(diamondTen), true));
	}

	@Test
	public void drawThreeRecycleAndUndo()
	{
		deal();
		// A copy of the stock's order, taken before any draw, so the test can compare against it
		// after the stock has changed.
		ArrayList<Card> before = new ArrayList<Card>(stock.getCards());
		draw(true);
		assertEquals(21, stock.size());
		assertEquals(before.subList(0, 3), waste.getCards());
		assertSame("the third card drawn is on top", before.get(2), waste.getLastCard());
		assertTrue(waste.getLastCard().getShowFront());
		undo();
		assertEquals(before, stock.getCards());
		assertEquals(0, waste.size());
		assertFalse(stock.get(0).getShowFront());

		// 24 cards in draws of three make 8 draws, and the eighth empties the stock, so the pass
		// count becomes 1.
		for (int i = 0; i < 8; i++)
			draw(true);
		assertEquals(0, stock.size());
		assertEquals(1, Score.getTimesThroughDeck());
		recycle(true);
		assertEquals("recycled in the order first drawn", before, stock.getCards());
		assertEquals(0, waste.size());
		// Undoing the recycle puts all 24 cards back on the waste in the same order.
		undo();
		assertEquals(24, waste.size());
		assertEquals(before, waste.getCards());
	}

	@Test
	public void standardScoringAndUndoGiveBackWhatAMoveMade()
	{
		Card ace = put(tab[0], 2, 1, true);
		put(tab[1], 3, 9, false);
		Card blackTwo = put(tab[1], 1, 2, true);
		Card redThree = put(tab[2], 4, 3, true);
		Card waste8 = put(waste, 2, 8, true);
		put(tab[3], 1, 9, true);

		// Trace: ace to a foundation +10, waste to tableau +5 gives 15, and the two moved between
		// tableaus turns up the nine for +5, giving 20. Each undo then takes one move's points
		// back: 15, 10, 0.
		assertTrue(fnd[0].add(new CardGroup(ace), true));
		assertEquals(10, Score.score);
		assertTrue(tab[3].add(new CardGroup(waste8), true));
		assertEquals(15, Score.score);
		assertTrue(tab[2].add(new CardGroup(blackTwo), true));
		assertEquals("a card turned up scores 5", 20, Score.score);
		undo();
		assertEquals(15, Score.score);
		assertFalse(tab[1].getCards().get(0).getShowFront());
		assertSame(blackTwo, tab[1].getLastCard());
		undo();
		assertEquals(10, Score.score);
		assertSame(waste8, waste.getLastCard());
		undo();
		assertEquals(0, Score.score);
		assertSame(ace, tab[0].getLastCard());

		assertTrue(fnd[0].add(new CardGroup(ace), true));
		Card black2 = put(waste, 3, 2, true);
		assertTrue(tab[2].add(new CardGroup(black2), true));
		// The ace again makes 10, and a waste card to a tableau adds 5, giving 15.
		assertEquals(15, Score.score);

		score.tenseconds(10);
		assertEquals("-2 each ten seconds", 13, Score.score);
		// At 100 s the bonus is 700000 / 100 = 7000, added to the 13 left after the time penalty.
		score.endGame(100);
		assertEquals("time bonus 700000 / seconds", 13 + 7000, Score.score);
		assertEquals(100, Score.endTime);

		score.newGame(false, false);
		put(stock, 4, 6, false);
		draw(false);
		// In a new game at 0, drawing the stock's only card and recycling it would take points
		// off, but the score stays at 0.
		recycle(false);
		assertEquals("never below 0", 0, Score.score);
	}

	@Test
	public void vegasScoringPassesAndCumulativeTotal()
	{
		score.setScoring(Score.VEGAS);
		score.setVegasCumulative(true);
		score.eraseVegasCumulativeScore();
		score.newGame(true, false);
		// A Vegas game starts at -52, and each card moved to a foundation adds 5, giving -47.
		assertEquals(-52, Score.score);
		Card ace = put(waste, 1, 1, true);
		assertTrue(fnd[0].add(new CardGroup(ace), true));
		assertEquals(-47, Score.score);
		assertEquals("the standard score is kept too", 10, Score.stdScore);

		put(stock, 2, 9, false);
		draw(false);
		// Drawing the only stock card uses up the one pass allowed. Undoing that draw opens the
		// stock again and leaves the score unchanged.
		assertTrue("Vegas draw one allows one pass", Score.stockBlocked());
		undo();
		assertFalse(Score.stockBlocked());
		assertEquals(-47, Score.score);

		score.newGame(true, false);
		// Cumulative: the -47 carried over plus -52 for the new deal gives -99.
		assertEquals("cumulative: from the last total", -99, Score.score);

		// cumulative turned off, keeping the total, and on again
		score.saveVegasCumulativeScore();
		score.setVegasCumulative(false);
		score.newGame(true, false);
		assertEquals(-52, Score.score);
		score.restoreVegasCumulativeOnNextGame();
		score.setVegasCumulative(true);
		score.newGame(true, false);
		// The saved -99 comes back and the new deal adds -52, giving -151.
		assertEquals(-151, Score.score);

		// cumulative turned off, erasing the total
		score.eraseVegasCumulativeScore();
		assertEquals(-52, Score.score);
		score.setVegasCumulative(false);
		score.newGame(true, false);
		score.setVegasCumulative(true);
		score.newGame(true, false);
		assertEquals(-52, Score.score);
	}

	@Test
	public void winningDealsPlayOutToAWin()
	{
		// Mode 0 plays deals 1 to 30 drawing one, and mode 1 plays deals 1001 to 1030 drawing
		// three. drawThree is set before each deal is picked.
		for (int mode = 0; mode < 2; mode++)
		{
			boolean three = mode == 1;
			deck.drawThree = three;
			for (int id = 1 + 1000 * mode; id <= 30 + 1000 * mode; id++)
			{
				assertTrue(deck.getThisWinner(id, false));
				// deal() adds to whatever the piles hold, so the last deal's cards are cleared
				// first.
				for (CardStack s : all)
					s.clear();
				deal();
				assertTrue(deck.solutionReady());
				while (deck.hasNextMove())
					play(deck.getNextMove(), three);
				assertTrue("deal " + deck.getGid() + " won", won());
			}
		}
	}

	@Test
	public void theWinningAnimationThrowsEveryCardOffAndCanBeStopped()
	{
		// The animation throws the cards across a screen of this size.
		Solitaire.width = 480;
		Solitaire.height = 800;
		for (int s = 1; s <= 4; s++)
		{
			for (int r = 1; r <= 13; r++)
				put(fnd[s - 1], s, r, true);
		}
		WinningAnimation wa = WinningAnimation.generateRandomAnimation(deck.cards, fnd);
		assertTrue(Solitaire.blocked);
		// Two minutes of main-looper time let the whole animation run out. It then lifts the block
		// on input, and every card ends invisible.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertFalse(Solitaire.blocked);
		for (Card c : deck.cards)
			assertEquals(View.INVISIBLE, c.getVisibility());

		// The foundations are redrawn before the second run, so the cards that the first run hid
		// are in place again.
		for (Foundation f : fnd)
			f.repaint();
		wa = WinningAnimation.generateRandomAnimation(deck.cards, fnd);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(Solitaire.blocked);
		wa.stopAnimation();
		// Stopping partway unblocks input at once, shows every card again, and returns each card
		// to its pile, as fnd[2]'s top card back at the pile's x shows.
		assertTrue(wa.killingWinAnimation());
		assertFalse(Solitaire.blocked);
		for (Card c : deck.cards)
			assertEquals(View.VISIBLE, c.getVisibility());
		assertEquals(fnd[2].getStackX(), fnd[2].getLastCard().getCardX());
	}

	@Test
	public void theDailyDealIsTheSameForTheSameDate()
	{
		DailyChallengeArchive.DailyDate day = new DailyChallengeArchive.DailyDate(2026, 11, 17);
		assertTrue(deck.getDailyWinner(day));
		byte[] first = deck.encodeDeckCompact();
		assertTrue(deck.isPlayingDailyChallenge());
		assertEquals("20261217", deck.getDisplayGid());
		// Shuffling leaves the daily challenge, so the next call must rebuild the same deal from
		// the same date alone.
		deck.shuffle();
		assertFalse(deck.isPlayingDailyChallenge());
		assertTrue(deck.getDailyWinner(new DailyChallengeArchive.DailyDate(2026, 11, 17)));
		assertTrue(Arrays.equals(first, deck.encodeDeckCompact()));
		assertTrue(deck.solutionReady());

		int differ = 0;
		// Across five other days, at least one must give a different deal from the first.
		for (int d = 1; d <= 5; d++)
		{
			deck.getDailyWinner(new DailyChallengeArchive.DailyDate(2026, 11, d));
			if (!Arrays.equals(first, deck.encodeDeckCompact()))
				differ++;
		}
		assertTrue(differ > 0);

		// A second deck decodes the compact bytes into the same deal, which proves the encoding is
		// enough to carry a deal from one deck to another.
		Deck other = new Deck(ctx, im, false, null);
		assertTrue(other.decodeDeckCompact(first));
		assertTrue(Arrays.equals(first, other.encodeDeckCompact()));
		assertFalse(other.decodeDeckCompact(new byte[52]));
		assertNotEquals(null, first);
	}
}
