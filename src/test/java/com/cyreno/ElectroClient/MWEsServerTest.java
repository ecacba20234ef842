package com.cyreno.ElectroClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.solitaire.R;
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
		final List<MWEsConstants.MWEsNotification> notifications = new CopyOnWriteArrayList<MWEsConstants.MWEsNotification>();
		final List<EsObject> received = new CopyOnWriteArrayList<EsObject>();

		Player(String alias)
		{
			server = new MWEsServer("SD1L", "SD1");
			server.addListener(this);
			server.setUserName("A_" + alias);
			server.connect();
		}

		@Override
		public void onMWEsServerNotification(MWEsConstants.MWEsNotification n)
		{
			notifications.add(n);
			if (n == MWEsConstants.MWEsNotification.MatchCreated)
			{
				server.getElectroServer().getEngine().addEventListener(EsMessageType.PrivateMessageEvent, this, "onEsPrivateMessage", EsPrivateMessageEvent.class);
			}
		}

		public void onEsPrivateMessage(EsPrivateMessageEvent e)
		{
			if (e.getUserName().equals(server.getTheirNameRaw()))
			{
				received.add(e.getEsObject());
			}
		}
	}

	private static void waitFor(Player p, MWEsConstants.MWEsNotification n) throws InterruptedException
	{
		for (int i = 0; i < 200 && !p.notifications.contains(n); ++i)
		{
			Thread.sleep(10);
		}
		assertTrue(p.notifications + " lacks " + n, p.notifications.contains(n));
	}

	@Before
	public void startApp()
	{
		SFLApp.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pairsTwoPlayersPassesTheirDataAndTellsOfALostConnection() throws Exception
	{
		SFLApp.setContext(RuntimeEnvironment.getApplication());
		Player ann = new Player("Ann");
		waitFor(ann, MWEsConstants.MWEsNotification.JoinedRoom);
		Player bob = new Player("Ann");
		waitFor(ann, MWEsConstants.MWEsNotification.MatchCreated);
		waitFor(bob, MWEsConstants.MWEsNotification.MatchCreated);
		assertEquals(ann.notifications.subList(0, 4), bob.notifications);

		// the one who came second invites and hosts; a taken alias still shows as chosen
		assertTrue(bob.server.hostIsMe() && !ann.server.hostIsMe());
		assertEquals("Ann", bob.server.getTheirName());
		assertNotEquals(ann.server.getTheirNameRaw(), bob.server.getTheirNameRaw());
		assertEquals(ann.server.getRoomId(), bob.server.getRoomId());

		EsObject score = new EsObject();
		score.setInteger("S", 120);
		bob.server.sendData(score);
		for (int i = 0; i < 200 && ann.received.isEmpty(); ++i)
		{
			Thread.sleep(10);
		}
		assertEquals(120, ann.received.get(0).getInteger("S"));
		assertEquals(ann.server.getRoomId(), ann.received.get(0).getInteger("rI"));

		// the server goes away: both are told, and a new attempt fails
		InProcessServer server = InProcessServer.at(RuntimeEnvironment.getApplication().getString(R.string.electroserver_address));
		server.stop();
		waitFor(ann, MWEsConstants.MWEsNotification.Disconnected);
		waitFor(bob, MWEsConstants.MWEsNotification.Disconnected);
		Player late = new Player("Cy");
		waitFor(late, MWEsConstants.MWEsNotification.ConnectFailed);
		server.start();
	}
}
