/*
 * Robolectric tests that run real MWEsServer clients against the in-process server at the app's
 * configured address. Player connects in its constructor and records every notification in a list
 * that the client's thread writes while the test reads. waitFor polls that list. SlowPlayer is a
 * raw client whose replies to invitations the test sends by hand. Each test ends by stopping and
 * restarting the server.
 */
package com.cyreno.ElectroClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.solitaire.R;
import com.electrotank.electroserver5.client.api.ElectroServer;
import com.electrotank.electroserver5.client.api.EsMessageType;
import com.electrotank.electroserver5.client.api.EsPrivateMessageEvent;
import com.electrotank.electroserver5.client.api.InProcessServer;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MWEsServerTest
{
	public static class Player implements MWEsServer.IMWEsServerListener
	{
		final MWEsServer server;
		/**
		 * Copy-on-write, so the listener can add while waitFor and the asserts iterate on the test
		 * thread.
		 */
		final List<MWEsConstants.MWEsNotification> notifications = new CopyOnWriteArrayList<MWEsConstants.MWEsNotification>();

		Player(String alias)
		{
			server = new MWEsServer("SD1L", "SD1");
			// The listener is added before connect, so no early notification is missed.
			server.addListener(this);
			server.setUserName("A_" + alias);
			server.connect();
		}

		@Override
		public void onMWEsServerNotification(MWEsConstants.MWEsNotification n)
		{
			notifications.add(n);
		}
	}

	private static void waitFor(Player p, MWEsConstants.MWEsNotification n) throws InterruptedException
	{
		// Polls up to 200 times 10ms, about 2 seconds, then asserts; the failure message lists
		// what did arrive.
		for (int i = 0; i < 200 && !p.notifications.contains(n); ++i)
		{
			Thread.sleep(10);
		}
		assertTrue(p.notifications + " lacks " + n, p.notifications.contains(n));
	}

	@Before
	public void startApp()
	{
		// Sets the application context before each test, before any client is built.
		SFLApp.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aRefusedConnectionIsToldAndATakenAliasStillShowsAsChosen() throws Exception
	{
		InProcessServer server = InProcessServer.at(RuntimeEnvironment.getApplication().getString(R.string.electroserver_address));
		// With the server stopped, the first connect must fail with exactly one ConnectFailed and
		// nothing else.
		server.stop();
		Player refused = new Player("Cy");
		waitFor(refused, MWEsConstants.MWEsNotification.ConnectFailed);
		assertEquals(1, refused.notifications.size());
		server.start();

		Player ann = new Player("Ann");
		waitFor(ann, MWEsConstants.MWEsNotification.JoinedRoom);
		// The second player takes the same alias. Both must still be matched with each other, and
		// both show the other as "Ann" while their raw names differ.
		Player bob = new Player("Ann");
		waitFor(ann, MWEsConstants.MWEsNotification.MatchCreated);
		waitFor(bob, MWEsConstants.MWEsNotification.MatchCreated);
		assertEquals("Ann", bob.server.getTheirName());
		assertEquals("Ann", ann.server.getTheirName());
		assertNotEquals(ann.server.getTheirNameRaw(), bob.server.getTheirNameRaw());
		// Stopping and starting again leaves the server running for later tests.
		server.stop();
		server.start();
	}

	/**
	 * A player in the lobby that answers invitations only when the test says so.
	 */
	public static class SlowPlayer
	{
		final ElectroServer es = new ElectroServer();
		final List<String> invitedBy = new CopyOnWriteArrayList<String>();

		SlowPlayer(String name)
		{
			// The listener method is found by the name "onPrivateMessageEvent" and event type, so
			// that method must stay public with this name and signature.
			es.getEngine().addEventListener(EsMessageType.PrivateMessageEvent, this, "onPrivateMessageEvent", EsPrivateMessageEvent.class);
			es.connect(RuntimeEnvironment.getApplication().getString(R.string.electroserver_address));
			es.login(name, MWEsConstants.PROTOCOL_VERSION);
			es.joinRoom("SD1L");
		}

		public void onPrivateMessageEvent(EsPrivateMessageEvent event)
		{
			invitedBy.add(event.getUserName());
		}

		void answer(String to, String message) throws InterruptedException
		{
			// Waits up to about 2 seconds for an invitation from that user, then sends the reply
			// whether or not one arrived.
			for (int i = 0; i < 200 && !invitedBy.contains(to); ++i)
			{
				Thread.sleep(10);
			}
			EsObject o = new EsObject();
			o.setString(MWEsConstants.MATCH_KEY, message);
			es.sendPrivateMessage(to, o);
		}
	}

	@Test
	public void aPlayerInvitedWhileItsOwnInvitationIsOpenStillMeetsTheOneItInvited() throws Exception
	{
		SlowPlayer cy = new SlowPlayer("A_Cy");
		Player ann = new Player("Ann");
		waitFor(ann, MWEsConstants.MWEsNotification.JoinedRoom);
		// Bob is built without waiting for him to join.
		Player bob = new Player("Bob");
		// Bob, declined by Cy, invites Ann while Ann waits for Cy's answer
		cy.answer("A_Bob", MWEsConstants.MATCH_DECLINE);
		// Gives the decline time to reach Bob before Cy accepts Ann.
		Thread.sleep(100);
		cy.answer("A_Ann", MWEsConstants.MATCH_ACCEPT);
		// Cy joins the room named after Ann's user name. The test then expects Ann to report the
		// opponent as "Cy", without the "A_" prefix of Cy's login name.
		cy.es.joinRoom("SD1_A_Ann");
		waitFor(ann, MWEsConstants.MWEsNotification.MatchCreated);
		assertEquals("Cy", ann.server.getTheirName());
		InProcessServer server = InProcessServer.at(RuntimeEnvironment.getApplication().getString(R.string.electroserver_address));
		server.stop();
		server.start();
	}
}
