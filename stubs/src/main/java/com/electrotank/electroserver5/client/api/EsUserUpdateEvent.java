/*
 * Stand-in for the ElectroServer 5 client: a user came into or left a room this client is in.
 */
package com.electrotank.electroserver5.client.api;

public class EsUserUpdateEvent
{
	private final int roomId;
	private final EsUserUpdateAction action;
	private final String userName;

	EsUserUpdateEvent(int roomId, EsUserUpdateAction action, String userName)
	{
		this.roomId = roomId;
		this.action = action;
		this.userName = userName;
	}

	public int getRoomId()
	{
		return roomId;
	}

	public EsUserUpdateAction getAction()
	{
		return action;
	}

	public String getUserName()
	{
		return userName;
	}
}
