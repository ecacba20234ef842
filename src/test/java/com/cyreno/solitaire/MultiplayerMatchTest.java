package com.cyreno.solitaire;

import static com.cyreno.solitaire.GameDriver.choose;
import static com.cyreno.solitaire.GameDriver.closeMessages;
import static com.cyreno.solitaire.GameDriver.drag;
import static com.cyreno.solitaire.GameDriver.idle;
import static com.cyreno.solitaire.GameDriver.pile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.electrotank.electroserver5.client.api.InProcessServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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

/**
 * Two game views in one process play a head-to-head match through the in-process ElectroServer
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class MultiplayerMatchTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private ActivityController<Solitaire> ann, bob;
	private MWView annView, bobView;

	@Before
	public void start() throws Exception
	{
		esServer().start();
		// both players have chosen the alias and seen the privacy message
		RuntimeEnvironment.getApplication().getSharedPreferences("MWSolitaire", 0).edit().putString("Alias", "Ann")
				.putBoolean("ShowPrivacyPolicyMessage", false).commit();
		ann = GameDriver.open();
		annView = Solitaire.mwview;
		bob = GameDriver.open();
		bobView = Solitaire.mwview;
	}

	@After
	public void stop() throws Exception
	{
		// both leave the match, and messages left on the table would outlive this test's window
		annView.endMultiplayer(false);
		bobView.endMultiplayer(false);
		Thread.sleep(50);
		idle(1000);
		closeMessages();
		esServer().stop();
	}

	private static InProcessServer esServer()
	{
		return InProcessServer.at(RuntimeEnvironment.getApplication().getString(R.string.electroserver_address));
	}

	/** Lets the main looper and the connections' threads run until the condition holds. */
	private static void idleUntil(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 600 && !condition.call(); i++)
		{
			Thread.sleep(5);
			idle(100);
		}
		assertTrue(condition.call());
	}

	private static Object field(MWView view, String name) throws Exception
	{
		Field f = MWView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	/** The Play button's deal menu of that view (the activity's Play goes to the last view made), and its multiplayer item. */
	private void playMultiplayer(ActivityController<Solitaire> player, MWView view)
	{
		view.askDealType();
		idle(1000);
		choose((AlertDialog) ShadowDialog.getLatestDialog(), player.get().getString(R.string.menu_multiplayer));
		idle(1000);
	}

	private void startMatch() throws Exception
	{
		playMultiplayer(ann, annView);
		playMultiplayer(bob, bobView);
		idleUntil(() -> annView.multiHasDealtFirstHand() && bobView.multiHasDealtFirstHand());
		idle(10000);
	}

	private void tapOrDrag(ActivityController<Solitaire> player, int x, int y, int tx, int ty) throws Exception
	{
		drag(player.get(), x, y, tx, ty);
		Thread.sleep(2);
		// a card lands in 220 ms; at 1 s a move the longest solutions outlast the match's clock
		idle(500);
	}

	/** Plays moves of the deal's solution with a player's touches; all of them when count is 0. */
	private void playSolution(ActivityController<Solitaire> player, MWView view, int count) throws Exception
	{
		Stock stock = view.getStock();
		for (int n = 0; view.deck.hasNextMove() && (count == 0 || n < count); n++)
		{
			assertFalse("the match ended before the solution's last move", (Boolean) field(view, "multiMatchEnded"));
			Move m = view.deck.getNextMove();
			if (m.type == Move.DRAW || m.type == Move.RECYCLE)
			{
				int x = stock.getStackX() + stock.getW() / 2;
				int y = stock.getStackY() + stock.getH() / 4;
				tapOrDrag(player, x, y, x, y);
				continue;
			}
			CardStack from = pile(view, m.fromStack);
			Card c = from.get(from.size() - Math.max(1, m.count));
			CardStack to = pile(view, m.toStack);
			// a card under others in a fanned tableau shows only its top edge
			tapOrDrag(player, c.getCardX() + c.getW() / 2, c.getCardY() + 2, to.getStackX() + to.getW() / 2, to.getStackY() + to.getH() / 4);
		}
	}

	/** Whether an alert shows the text of that string, its longest part between format arguments. */
	private static boolean shown(int stringID)
	{
		String fragment = "";
		for (String part : RuntimeEnvironment.getApplication().getString(stringID).split("%[0-9$.]*[sd]"))
		{
			if (part.length() > fragment.length())
				fragment = part;
		}
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			if (d instanceof AlertDialog && d.isShowing() && org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage().toString().contains(fragment))
				return true;
		}
		return false;
	}

	@Test
	public void theFirstToFinishTheSameDealWinsAndTheOtherIsToldItLost() throws Exception
	{
		startMatch();
		assertArrayEquals(annView.deck.encodeDeckCompact(), bobView.deck.encodeDeckCompact());

		// Bob, who dealt, plays the solution his deal came with. He scores; within the three
		// seconds between score messages Ann sees it, and he hers
		for (int i = 0; i < 10 && Score.stdScore == 0; i++)
			playSolution(bob, bobView, 1);
		assertTrue(Score.stdScore > 0);
		idleUntil(() -> field(bobView, "multiTheirScore").equals(Score.stdScore) && field(annView, "multiTheirScore").equals(Score.stdScore));

		playSolution(bob, bobView, 0);
		idleUntil(() -> shown(R.string.multi_you_lost_detailed) && shown(R.string.multi_win_confirmed));
		assertEquals(1, bobView.stats.getMultiWins());
		assertEquals(1, annView.stats.getMultiLosses());
	}

	@Test
	public void aLostConnectionEndsTheMatchForBoth() throws Exception
	{
		startMatch();
		esServer().stop();
		idleUntil(() -> !annView.isMultiplayer() && !bobView.isMultiplayer());
		assertTrue(shown(R.string.multi_lost_network));
	}
}
