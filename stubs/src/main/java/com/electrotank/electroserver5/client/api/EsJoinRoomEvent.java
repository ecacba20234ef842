/*
 * Stand-in for the ElectroServer 5 client: this client is now in the room, which holds these
 * users in the order they came in.
 */
package com.electrotank.electroserver5.client.api;

import java.util.List;

public class EsJoinRoomEvent
{
	private final int roomId;
	private final String roomName;
	private final List<String> userNames;

	EsJoinRoomEvent(int roomId, String roomName, List<String> userNames)
	{
		this.roomId = roomId;
		this.roomName = roomName;
		this.userNames = userNames;
	}

	public int getRoomId()
	{
		return roomId;
	}

	public String getRoomName()
	{
		return roomName;
	}

	public List<String> getUserNames()
	{
		return userNames;
	}
}
