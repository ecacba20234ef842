/*
 * Stand-in for an ElectroServer 5 game server, running in this process: one per address, made
 * when first reached. It logs users in under unique names, keeps rooms (made on the first join,
 * dropped when empty) and tells their members who comes and goes, and passes private messages
 * between users. stop() drops every connection and refuses new ones until start().
 */
package com.electrotank.electroserver5.client.api;

import com.electrotank.electroserver5.client.extensions.api.value.EsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, rooms and messages are kept in this process, in static memory keyed by address, so only
 * clients in the same process ever meet; a real ElectroServer client reaches a separate server
 * over the network.
 */
public class InProcessServer
{
	private static final Map<String, InProcessServer> servers = new HashMap<String, InProcessServer>();

	private static class Room
	{
		final int id;
		final String name;
		final List<ElectroServer> members = new ArrayList<ElectroServer>();

		Room(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}

	private boolean up = true;
	private int minimumProtocolVersion = 0;
	private int nextRoomId = 1;
	private final List<ElectroServer> clients = new ArrayList<ElectroServer>();
	private final Map<String, ElectroServer> users = new HashMap<String, ElectroServer>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();

	public static synchronized InProcessServer at(String address)
	{
		InProcessServer server = servers.get(address);
		if (server == null)
		{
			server = new InProcessServer();
			servers.put(address, server);
		}
		return server;
	}

	public synchronized void start()
	{
		up = true;
	}

	public void stop()
	{
		List<ElectroServer> dropped;
		synchronized (this)
		{
			up = false;
			dropped = new ArrayList<ElectroServer>(clients);
		}
		for (ElectroServer client : dropped)
		{
			disconnect(client);
		}
	}

	/**
	 * Logins with an older protocol than this are refused.
	 */
	public synchronized void setMinimumProtocolVersion(int version)
	{
		minimumProtocolVersion = version;
	}

	synchronized boolean connect(ElectroServer client)
	{
		if (up)
		{
			clients.add(client);
		}
		return up;
	}

	synchronized EsLoginResponse login(ElectroServer client, String name, int protocolVersion)
	{
		if (protocolVersion < minimumProtocolVersion)
		{
			return new EsLoginResponse(null, EsLoginResponse.ERROR_PROTOCOL_OUTDATED);
		}
		String given = name;
		for (int n = 2; users.containsKey(given); ++n)
		{
			given = name + "~" + n;
		}
		users.put(given, client);
		return new EsLoginResponse(given, null);
	}

	synchronized void joinRoom(ElectroServer client, String roomName)
	{
		Room room = rooms.get(roomName);
		if (room == null)
		{
			room = new Room(nextRoomId++, roomName);
			rooms.put(roomName, room);
		}
		if (room.members.contains(client))
		{
			return;
		}
		for (ElectroServer member : room.members)
		{
			member.deliver(EsMessageType.UserUpdateEvent, new EsUserUpdateEvent(room.id, EsUserUpdateAction.AddUser, client.getUserName()));
		}
		room.members.add(client);
		List<String> names = new ArrayList<String>();
		for (ElectroServer member : room.members)
		{
			names.add(member.getUserName());
		}
		client.deliver(EsMessageType.JoinRoomEvent, new EsJoinRoomEvent(room.id, room.name, names));
	}

	synchronized void leaveRoom(ElectroServer client, int roomId)
	{
		for (Room room : new ArrayList<Room>(rooms.values()))
		{
			if (room.id == roomId && room.members.remove(client))
			{
				for (ElectroServer member : room.members)
				{
					member.deliver(EsMessageType.UserUpdateEvent, new EsUserUpdateEvent(room.id, EsUserUpdateAction.DeleteUser, client.getUserName()));
				}
				if (room.members.isEmpty())
				{
					rooms.remove(room.name);
				}
			}
		}
	}

	synchronized void sendPrivateMessage(ElectroServer from, String toUserName, EsObject esObject)
	{
		ElectroServer to = users.get(toUserName);
		if (to != null)
		{
			to.deliver(EsMessageType.PrivateMessageEvent, new EsPrivateMessageEvent(from.getUserName(), esObject));
		}
	}

	synchronized void disconnect(ElectroServer client)
	{
		if (clients.remove(client))
		{
			for (Room room : new ArrayList<Room>(rooms.values()))
			{
				leaveRoom(client, room.id);
			}
			if (client.getUserName() != null)
			{
				users.remove(client.getUserName());
			}
			client.closed();
		}
	}
}
