package com.cyreno.ElectroClient;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.solitaire.R;
import com.electrotank.electroserver5.client.api.ElectroServer;
import com.electrotank.electroserver5.client.api.EsConnectionClosedEvent;
import com.electrotank.electroserver5.client.api.EsConnectionResponse;
import com.electrotank.electroserver5.client.api.EsJoinRoomEvent;
import com.electrotank.electroserver5.client.api.EsLoginResponse;
import com.electrotank.electroserver5.client.api.EsMessageType;
import com.electrotank.electroserver5.client.api.EsPrivateMessageEvent;
import com.electrotank.electroserver5.client.api.EsUserUpdateAction;
import com.electrotank.electroserver5.client.api.EsUserUpdateEvent;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One player's way online for a head-to-head match: connects to the server (its address is the
 * string resource electroserver_address), logs in, waits in the lobby room and is paired there
 * with another player, then both meet in a match room and exchange EsObjects as private
 * messages. Each step is told to the listeners, from the connection's thread.
 *
 * Pairing: a player coming into the lobby invites the players already waiting, in the order they
 * came, until one accepts; a waiting player accepts the first invitation, once its own pending
 * invitation, if any, is answered. The inviter hosts: the
 * match room is named after it, and both leave the lobby.
 */
public class MWEsServer
{
	public interface IMWEsServerListener
	{
		void onMWEsServerNotification(MWEsConstants.MWEsNotification notification);
	}

	private	static	final	String		ALIAS_PREFIX	= "A_";

	private	final	String		lobbyRoomName;
	private	final	String		matchRoomName;
	private	final	ElectroServer	electroServer = new ElectroServer();
	private	final	List<IMWEsServerListener>	listeners = new CopyOnWriteArrayList<IMWEsServerListener>();

	private	String		userName;
	private	String		theirName;
	private	String		invitedName;
	private	String		pendingInviter;
	private	final	List<String>	waitingUsers = new ArrayList<String>();
	private	int			lobbyRoomId = -1;
	private	int			roomId = -1;
	private	boolean		hostIsMe;
	private	boolean		matchCreated;
	private	volatile	boolean	closing;

	public MWEsServer(String lobbyRoomName, String matchRoomName)
	{
		this.lobbyRoomName = lobbyRoomName;
		this.matchRoomName = matchRoomName;
	}

	public void addListener(IMWEsServerListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IMWEsServerListener listener)
	{
		listeners.remove(listener);
	}

	public void clearListeners()
	{
		listeners.clear();
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public ElectroServer getElectroServer()
	{
		return electroServer;
	}

	public void connect()
	{
		electroServer.getEngine().addEventListener(EsMessageType.ConnectionResponse, this, "onConnectionResponse", EsConnectionResponse.class);
		electroServer.getEngine().addEventListener(EsMessageType.LoginResponse, this, "onLoginResponse", EsLoginResponse.class);
		electroServer.getEngine().addEventListener(EsMessageType.JoinRoomEvent, this, "onJoinRoomEvent", EsJoinRoomEvent.class);
		electroServer.getEngine().addEventListener(EsMessageType.UserUpdateEvent, this, "onUserUpdateEvent", EsUserUpdateEvent.class);
		electroServer.getEngine().addEventListener(EsMessageType.PrivateMessageEvent, this, "onPrivateMessageEvent", EsPrivateMessageEvent.class);
		electroServer.getEngine().addEventListener(EsMessageType.ConnectionClosedEvent, this, "onConnectionClosedEvent", EsConnectionClosedEvent.class);
		electroServer.connect(SFLApp.getContext().getString(R.string.electroserver_address));
	}

	/**
	 * Ends the connection without telling the listeners of it.
	 */
	public void close()
	{
		closing = true;
		electroServer.close();
	}

	public boolean isConnected()
	{
		return electroServer.isConnected();
	}

	public boolean hostIsMe()
	{
		return hostIsMe;
	}

	/**
	 * The match room's id, -1 before a match.
	 */
	public int getRoomId()
	{
		return roomId;
	}

	public String getMyName()
	{
		return displayName(userName);
	}

	public String getTheirName()
	{
		return displayName(theirName);
	}

	/**
	 * The opponent's user name as the server knows it, which its messages come from.
	 */
	public String getTheirNameRaw()
	{
		return theirName;
	}

	/**
	 * Sends to the opponent, marked with the match room's id.
	 */
	public void sendData(EsObject data)
	{
		data.setInteger(MWEsConstants.ROOM_ID_KEY, roomId);
		electroServer.sendPrivateMessage(theirName, data);
	}

	/**
	 * A login name without the alias mark and the "~n" the server adds to a name already taken.
	 */
	private static String displayName(String name)
	{
		if (name == null)
		{
			return "";
		}
		if (name.startsWith(ALIAS_PREFIX))
		{
			name = name.substring(ALIAS_PREFIX.length());
		}
		int mark = name.lastIndexOf('~');
		return mark > 0 ? name.substring(0, mark) : name;
	}

	private void notifyListeners(MWEsConstants.MWEsNotification notification)
	{
		for (IMWEsServerListener listener : listeners)
		{
			listener.onMWEsServerNotification(notification);
		}
	}

	public void onConnectionResponse(EsConnectionResponse response)
	{
		if (!response.isSuccessful())
		{
			notifyListeners(MWEsConstants.MWEsNotification.ConnectFailed);
			return;
		}
		notifyListeners(MWEsConstants.MWEsNotification.Connected);
		electroServer.login(userName != null ? userName : "P_" + new Random().nextInt(1000000), MWEsConstants.PROTOCOL_VERSION);
	}

	public void onLoginResponse(EsLoginResponse response)
	{
		if (!response.isSuccessful())
		{
			notifyListeners(EsLoginResponse.ERROR_PROTOCOL_OUTDATED.equals(response.getError())
					? MWEsConstants.MWEsNotification.ProtocolOutdated : MWEsConstants.MWEsNotification.ConnectFailed);
			return;
		}
		userName = response.getUserName();
		notifyListeners(MWEsConstants.MWEsNotification.LoggedIn);
		electroServer.joinRoom(lobbyRoomName);
	}

	public void onJoinRoomEvent(EsJoinRoomEvent event)
	{
		if (event.getRoomName().equals(lobbyRoomName))
		{
			lobbyRoomId = event.getRoomId();
			notifyListeners(MWEsConstants.MWEsNotification.JoinedRoom);
			for (String name : event.getUserNames())
			{
				if (!name.equals(userName))
				{
					waitingUsers.add(name);
				}
			}
			inviteNext();
		}
		else
		{
			roomId = event.getRoomId();
			if (event.getUserNames().contains(theirName))
			{
				onMatchCreated();
			}
		}
	}

	public void onUserUpdateEvent(EsUserUpdateEvent event)
	{
		if (event.getRoomId() == roomId && event.getAction() == EsUserUpdateAction.AddUser && event.getUserName().equals(theirName))
		{
			onMatchCreated();
		}
		else if (event.getRoomId() == lobbyRoomId && event.getAction() == EsUserUpdateAction.DeleteUser)
		{
			// a player gone from the lobby is invited no more, nor waited for
			waitingUsers.remove(event.getUserName());
			if (event.getUserName().equals(pendingInviter))
			{
				pendingInviter = null;
			}
			if (event.getUserName().equals(invitedName))
			{
				invitedName = null;
				inviteNext();
			}
		}
	}

	public void onPrivateMessageEvent(EsPrivateMessageEvent event)
	{
		EsObject o = event.getEsObject();
		if (o == null || !o.variableExists(MWEsConstants.MATCH_KEY))
		{
			return;
		}
		String from = event.getUserName();
		String message = o.getString(MWEsConstants.MATCH_KEY);
		if (MWEsConstants.MATCH_INVITE.equals(message))
		{
			if (theirName == null && invitedName == null)
			{
				pairWith(from, false);
			}
			else if (theirName == null && pendingInviter == null)
			{
				// answered once our own invitation is answered
				pendingInviter = from;
			}
			else
			{
				sendMatchMessage(from, MWEsConstants.MATCH_DECLINE);
			}
		}
		else if (from.equals(invitedName))
		{
			invitedName = null;
			if (MWEsConstants.MATCH_ACCEPT.equals(message) && theirName == null)
			{
				pairWith(from, true);
			}
			else
			{
				inviteNext();
			}
		}
	}

	public void onConnectionClosedEvent(EsConnectionClosedEvent event)
	{
		if (!closing)
		{
			notifyListeners(MWEsConstants.MWEsNotification.Disconnected);
		}
	}

	private void inviteNext()
	{
		if (theirName == null && invitedName == null && pendingInviter != null)
		{
			String inviter = pendingInviter;
			pendingInviter = null;
			pairWith(inviter, false);
		}
		else if (theirName == null && invitedName == null && !waitingUsers.isEmpty())
		{
			invitedName = waitingUsers.remove(0);
			sendMatchMessage(invitedName, MWEsConstants.MATCH_INVITE);
		}
	}

	private void pairWith(String opponent, boolean host)
	{
		theirName = opponent;
		hostIsMe = host;
		if (pendingInviter != null)
		{
			sendMatchMessage(pendingInviter, MWEsConstants.MATCH_DECLINE);
			pendingInviter = null;
		}
		if (!host)
		{
			sendMatchMessage(opponent, MWEsConstants.MATCH_ACCEPT);
		}
		electroServer.leaveRoom(lobbyRoomId);
		electroServer.joinRoom(matchRoomName + "_" + (host ? userName : opponent));
	}

	private void onMatchCreated()
	{
		if (!matchCreated)
		{
			matchCreated = true;
			notifyListeners(MWEsConstants.MWEsNotification.MatchCreated);
		}
	}

	private void sendMatchMessage(String to, String message)
	{
		EsObject o = new EsObject();
		o.setString(MWEsConstants.MATCH_KEY, message);
		electroServer.sendPrivateMessage(to, o);
	}
}
