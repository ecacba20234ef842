/*
 * Runs the solitaire game under Robolectric on a small portrait mdpi screen, reaching it through
 * the shared MWView that GameDriver.open leaves in Solitaire.mwview. Each test starts a game
 * state, moves time forward with idle, and checks the deck, the foundations and the game's blocked
 * and congratulation flags.
 */
package com.cyreno.solitaire;

import static com.cyreno.solitaire.GameDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * In the running game: a winning deal shown by SolutionPlayer plays out to all four foundations
 * full; a win ends with the cards thrown off and then the congratulations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class WinningDealPlaybackTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private MWView view;

	@Before
	public void start() throws Exception
	{
		GameDriver.open();
		view = Solitaire.mwview;
	}

	/**
	 * Counts a deal as won only when every foundation holds all 13 cards of its suit.
	 */
	private boolean foundationsFull()
	{
		for (Foundation f : view.getFoundations())
		{
			if (f.size() != 13)
				return false;
		}
		return true;
	}

	@Test
	public void theSolutionOfAWinningDealPlaysToAWinDrawingOneOrThree()
	{
		// Runs the same deal once drawing one card (false) and once drawing three (true). The
		// setting is committed and passed to the view before deal, so deck.drawThree must match
		// it.
		for (boolean three : new boolean[] { false, true })
		{
			Solitaire.settings.edit().putBoolean("DrawThree", three).commit();
			view.newSettings();
			view.deal(true);
			idle(10000);
			Deck deck = view.getDeck();
			assertTrue(deck.playingAWinner);
			assertEquals(three, deck.drawThree);
			assertTrue(deck.solutionReady());
			// 52 cards less the 28 dealt to the seven tableaus (1+2+…+7) leaves 24 in the stock.
			assertEquals(24, view.getStock().size());

			view.playSolution();
			assertTrue(view.playingSolution());
			idle(5000);
			assertTrue(view.getTableaus()[6].getLastCard().isShown());
			// Polls for up to 600 idle seconds and stops as soon as all foundations are full.
			for (int i = 0; i < 600 && !foundationsFull(); i++)
				idle(1000);
			assertTrue("deal " + deck.getGid() + " won", foundationsFull());
			assertFalse(deck.hasNextMove());
			idle(5000);
		}
	}

	@Test
	public void aWinThrowsTheCardsOffThenCongratulates()
	{
		view.debugWin();
		idle(2000);
		assertTrue(foundationsFull());
		assertTrue(view.isGameOver());
		assertTrue(Solitaire.blocked);
		assertFalse(Solitaire.isCongratsShowing());
		// The cards are still being thrown off while the game is blocked; two idle minutes let
		// that finish and the congratulations appear.
		idle(120000);
		assertFalse(Solitaire.blocked);
		assertTrue(Solitaire.isCongratsShowing());
	}
}
