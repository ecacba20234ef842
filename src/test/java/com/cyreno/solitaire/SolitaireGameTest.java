/*
 * Plays the dealt hand through simulated touches and toolbar presses in a Robolectric Solitaire
 * activity that GameDriver opens before each test. The helpers work out Klondike legality on their
 * own from suit, rank and facing, and find a tableau top card with a legal pile. They also write
 * the table out as a string, so a refused or undone move can be checked against the layout before
 * it. The activity controller and Solitaire.mwview are the shared state. A test that reopens the
 * game replaces both.
 */
package com.cyreno.solitaire;

import static com.cyreno.solitaire.GameDriver.choose;
import static com.cyreno.solitaire.GameDriver.idle;
import static com.cyreno.solitaire.GameDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Playing a hand on the table, through the touches and toolbar buttons a player uses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SolitaireGameTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private ActivityController<Solitaire> controller;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		open();
	}

	/**
	 * Also called in the middle of a test after the activity is destroyed, so view is read from
	 * Solitaire.mwview again each time.
	 */
	private void open()
	{
		controller = GameDriver.open();
		view = Solitaire.mwview;
	}

	private void tap(Card c)
	{
		// Touches half-way across the card and a quarter of its height down, inside its upper
		// part.
		GameDriver.tap(controller.get(), c.getCardX() + c.getW() / 2, c.getCardY() + c.getH() / 4, 2000);
	}

	private void drag(Card c, CardStack to)
	{
		GameDriver.drag(controller.get(), c, c.getH() / 4, to, 2000);
	}

	private void toolbar(int labelID)
	{
		GameDriver.toolbar(controller.get(), labelID, 2000);
	}

	private static boolean red(Card c)
	{
		// Even suits are taken as one colour and odd suits as the other. legal only compares two
		// results of this, so which side is called red makes no difference there.
		return c.getSuit() % 2 == 0;
	}

	/** Where Klondike lets the card go: an ace or next rank of its suit on a foundation, one lower of the other colour (a king on empty) on a tableau. */
	private boolean legal(Card c, CardStack to)
	{
		Card top = to.getLastCard();
		if (to instanceof Foundation)
			return top == null ? c.getRank() == 1 : top.getSuit() == c.getSuit() && top.getRank() == c.getRank() - 1;
		if (to instanceof Tableau)
			return top == null ? c.getRank() == 13 : top.getShowFront() && red(top) != red(c) && top.getRank() == c.getRank() + 1;
		return false;
	}

	/**
	 * Foundations come first, so legalMove picks a foundation when a card fits both a foundation
	 * and a tableau.
	 */
	private List<CardStack> targets()
	{
		List<CardStack> all = new ArrayList<CardStack>();
		for (Foundation f : view.getFoundations())
			all.add(f);
		for (Tableau t : view.getTableaus())
			all.add(t);
		return all;
	}

	/** A tableau's top card and a pile it may legally go to, or null. */
	private Object[] legalMove()
	{
		// Only tableau top cards are tried, never the stock or the waste. The first fit wins, with
		// tableaus checked in order. Tests that assert a move exists depend on the deal having
		// one.
		for (Tableau t : view.getTableaus())
		{
			Card c = t.getLastCard();
			if (c == null)
				continue;
			for (CardStack to : targets())
			{
				if (to != t && legal(c, to))
					return new Object[] { c, to };
			}
		}
		return null;
	}

	/**
	 * Writes the tableaus, then the foundations, each followed by '|', and ends with the stock.
	 */
	private String layout()
	{
		StringBuilder sb = new StringBuilder();
		for (Tableau t : view.getTableaus())
			sb.append(cards(t)).append('|');
		for (Foundation f : view.getFoundations())
			sb.append(cards(f)).append('|');
		return sb.append(cards(view.getStock())).toString();
	}

	private static String cards(CardStack s)
	{
		StringBuilder sb = new StringBuilder();
		for (Card c : s.getCards())
			sb.append(c.getSuit()).append('/').append(c.getRank()).append(c.getShowFront() ? "+ " : "- ");
		return sb.toString();
	}

	private String label(int id)
	{
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/**
	 * The waste is reached through a card standing on it. With no card there this returns null,
	 * and wasteSize reports 0.
	 */
	private Waste waste()
	{
		for (Card c : view.deck.getCards())
		{
			if (c.getStack() instanceof Waste)
				return (Waste) c.getStack();
		}
		return null;
	}

	private int wasteSize()
	{
		Waste w = waste();
		return w == null ? 0 : w.size();
	}

	@Test
	public void tableShowsDealtGame()
	{
		Tableau[] tableaus = view.getTableaus();
		assertEquals(7, tableaus.length);
		for (int i = 0; i < 7; i++)
		{
			// Tableau i holds i+1 cards: 1 through 7 make 28, which leaves 24 in the stock.
			assertEquals(i + 1, tableaus[i].size());
			assertTrue(tableaus[i].getLastCard().getShowFront());
			assertTrue(tableaus[i].getLastCard().isShown());
		}
		assertEquals(24, view.getStock().size());
		assertEquals(4, view.getFoundations().length);
		for (Foundation f : view.getFoundations())
			assertEquals(0, f.size());
		assertEquals(0, wasteSize());
	}

	@Test
	public void tapMovesCardToLegalPile()
	{
		Object[] move = legalMove();
		assertNotNull(move);
		Card c = (Card) move[0];
		CardStack from = c.getStack();
		tap(c);
		assertNotSame(from, c.getStack());
		assertTrue(targets().contains(c.getStack()));
		assertSame(c, c.getStack().getLastCard());
	}

	@Test
	public void dragMovesCardOntoLegalPileAndRefusesIllegalOne()
	{
		Object[] move = legalMove();
		assertNotNull(move);
		Card c = (Card) move[0];
		CardStack to = (CardStack) move[1];
		CardStack from = c.getStack();

		// Dropped on a pile that does not take it, the card goes back where it was.
		CardStack wrong = null;
		for (CardStack s : targets())
		{
			// Keeps the last pile, in target order, that is not the card's own and does not take
			// it. The drag below needs such a pile to exist.
			if (s != from && !legal(c, s))
				wrong = s;
		}
		drag(c, wrong);
		assertSame(from, c.getStack());
		assertSame(c, from.getLastCard());

		drag(c, to);
		assertSame(to, c.getStack());
		assertSame(c, to.getLastCard());
	}

	@Test
	public void tapRefusesCardWithoutLegalPile()
	{
		// Takes the first tableau whose top card fits nowhere, taps it and returns. The card must
		// stay put, and the layout string must not change.
		for (Tableau t : view.getTableaus())
		{
			Card c = t.getLastCard();
			boolean movable = false;
			for (CardStack to : targets())
				movable |= to != t && legal(c, to);
			if (movable)
				continue;
			String before = layout();
			tap(c);
			assertSame(t, c.getStack());
			assertEquals(before, layout());
			return;
		}
		throw new AssertionError("every top card has a move");
	}

	@Test
	public void stockFlipsOneOrThree()
	{
		// A tap on the stock's top card draws. With one card per draw, 24 becomes 23 and the waste
		// gets one face-up card.
		tap(view.getStock().getLastCard());
		assertEquals(23, view.getStock().size());
		assertEquals(1, wasteSize());
		assertTrue(waste().getLastCard().getShowFront());

		// DrawThree is written first, and a new deal is idled to its end. The next draw then takes
		// three, 24 to 21.
		controller.get().getSharedPreferences("MWSolitaire", 0).edit().putBoolean("DrawThree", true).commit();
		view.deal(false);
		idle(10000);
		tap(view.getStock().getLastCard());
		assertEquals(21, view.getStock().size());
		assertEquals(3, wasteSize());

		// from the second draw on too, the three drawn cards fan left to right in the order drawn
		Card[] drawn = new Card[3];
		// Stock indexes 0 to 2 are the cards the next draw takes. Afterwards they must sit at
		// waste positions 3 to 5 in the same order, each at Waste.cardX of its position, with x
		// rising.
		for (int i = 0; i < 3; i++)
			drawn[i] = view.getStock().get(i);
		tap(view.getStock().getLastCard());
		Waste w = waste();
		assertEquals(6, w.size());
		for (int i = 0; i < 3; i++)
		{
			assertSame(drawn[i], w.getCards().get(3 + i));
			assertEquals(w.cardX(3 + i), drawn[i].getCardX());
		}
		assertTrue(drawn[0].getCardX() < drawn[1].getCardX() && drawn[1].getCardX() < drawn[2].getCardX());
	}

	@Test
	public void wasteRecyclesIntoStock()
	{
		Stock stock = view.getStock();
		while (stock.size() > 0)
			tap(stock.getLastCard());
		assertEquals(24, wasteSize());

		// Aims at the middle of the stock's place, since no card is left there. A down and up at
		// that point sends all 24 waste cards back.
		int x = stock.getStackX() + stock.getW() / 2;
		int y = stock.getStackY() + stock.getH() / 2;
		touch(controller.get(), MotionEvent.ACTION_DOWN, x, y);
		touch(controller.get(), MotionEvent.ACTION_UP, x, y);
		idle(2000);
		assertEquals(24, stock.size());
		assertEquals(0, wasteSize());
	}

	@Test
	public void undoTakesBackAMove()
	{
		Object[] move = legalMove();
		Card c = (Card) move[0];
		CardStack from = c.getStack();
		String before = layout();
		drag(c, (CardStack) move[1]);
		assertNotEquals(before, layout());

		toolbar(R.string.menu_undo);
		assertSame(from, c.getStack());
		assertEquals(before, layout());
	}

	@Test
	public void hintShowsALegalMove()
	{
		GameDriver.toolbar(controller.get(), R.string.menu_hints, 300);
		String hint = label(R.id.hint);
		// The hint label must begin with the localised word for move followed by 1.
		assertTrue(hint, hint.startsWith(controller.get().getString(R.string.move) + " 1 "));

		// The hint slides a copy of a card that has a legal pile to go to.
		ViewGroup main = (ViewGroup) controller.get().findViewById(R.id.main_view);
		List<Card> deck = java.util.Arrays.asList(view.deck.getCards());
		Card shown = null;
		for (int i = 0; i < main.getChildCount(); i++)
		{
			// Card views in the main view that are not deck cards are the hint's sliding copies.
			// The last one found is checked.
			if (main.getChildAt(i) instanceof Card && !deck.contains(main.getChildAt(i)))
				shown = (Card) main.getChildAt(i);
		}
		assertNotNull(shown);
		boolean movable = false;
		for (Card c : deck)
		{
			// The copy is matched to the deck card of the same suit and rank, which must have a
			// legal pile other than its own.
			if (c.getSuit() == shown.getSuit() && c.getRank() == shown.getRank())
			{
				for (CardStack to : targets())
					movable |= to != c.getStack() && legal(c, to);
			}
		}
		assertTrue(movable);
	}

	@Test
	public void scoreMovesAndTimeLabelsChange()
	{
		String score = label(R.id.score);
		String moves = label(R.id.moves);
		String time = label(R.id.time);
		Object[] move = legalMove();
		drag((Card) move[0], (CardStack) move[1]);
		idle(3000);
		assertNotEquals(moves, label(R.id.moves));
		// After one move the moves label ends in 1, and the idle must have moved the time label
		// on.
		assertTrue(label(R.id.moves), label(R.id.moves).endsWith(" 1"));
		assertNotEquals(score, label(R.id.score));
		assertNotEquals(time, label(R.id.time));
	}

	@Test
	public void aLastCardPlayedOntoAPileOnAKingCountsAndUndoesAlone()
	{
		Tableau[] t = view.getTableaus();
		Card king = null, queen = null, ace = null;
		for (Card c : view.deck.getCards())
		{
			king = c.getRank() == 13 && !red(c) ? c : king;
			queen = c.getRank() == 12 && red(c) ? c : queen;
			ace = c.getRank() == 1 ? c : ace;
		}
		// tableau 0 holds the king alone, tableau 1 the queen alone, the ace tops tableau 2
		Score.loadingGame = true;
		for (int i = 0; i < 2; i++)
			while (t[i].size() > 0)
				view.getStock().add(t[i].getLastCard());
		t[0].add(king);
		t[1].add(queen);
		t[2].add(ace);
		for (Card c : new Card[] { king, queen, ace })
			c.setShowFront(true);
		for (CardStack s : new CardStack[] { t[0], t[1], t[2], view.getStock() })
			s.repaint();
		Score.loadingGame = false;

		// The ace's tap is move 1, so the queen's drag makes the count 2. The score is read after
		// the ace, so undoing the queen must return it to exactly that value.
		tap(ace);
		String score = label(R.id.score);
		// The queen leaves tableau 1 empty. Undo must take back only her move and bring back only
		// her.
		drag(queen, t[0]);
		assertSame(t[0], queen.getStack());
		assertTrue(label(R.id.moves), label(R.id.moves).endsWith(" 2"));
		toolbar(R.string.menu_undo);
		assertSame(t[1], queen.getStack());
		assertEquals(score, label(R.id.score));
	}

	@Test
	public void playButtonOffersANewDeal()
	{
		String before = layout();
		// Play opens a dialog. Choosing its deal item and idling until the deal ends gives a new
		// layout, with 24 in the stock and 7 on the last tableau.
		toolbar(R.string.menu_play);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		choose(dialog, controller.get().getString(R.string.menu_deal));
		idle(10000);
		assertNotEquals(before, layout());
		assertEquals(24, view.getStock().size());
		assertEquals(7, view.getTableaus()[6].size());
	}

	@Test
	public void settingsButtonOpensTheSettings()
	{
		toolbar(R.string.menu_settings);
		Intent started = Shadows.shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void reopeningBringsTheGameBack()
	{
		Object[] move = legalMove();
		drag((Card) move[0], (CardStack) move[1]);
		tap(view.getStock().getLastCard());
		String before = layout();
		String moves = label(R.id.moves);

		// The activity is taken down through pause, stop and destroy, and open builds a new one.
		// The layout and moves label must come back as they were before.
		controller.pause().stop().destroy();
		open();
		assertEquals(before, layout());
		assertEquals(moves, label(R.id.moves));
		// every restored card stands on its pile, fanned as the pile fans it
		for (Card c : view.deck.getCards())
		{
			CardStack s = c.getStack();
			int i = s.getCardIndex(c);
			assertEquals(s instanceof Waste ? ((Waste) s).cardX(i) : s.getStackX(), c.getCardX());
			assertEquals(s instanceof Tableau ? ((Tableau) s).cardY(i) : s.getStackY(), c.getCardY());
		}
		// A positive stock x shows the piles were laid out after reopening, not left at zero.
		assertTrue(view.getStock().getStackX() > 0);
	}
}
