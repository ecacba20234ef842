/*
 * Stand-in for the ElectroServer 5 client connection. It reaches the in-process server found at
 * the given address (InProcessServer); answers and events come through getEngine()'s listeners.
 */
package com.electrotank.electroserver5.client.api;

import com.electrotank.electroserver5.client.extensions.api.value.EsObject;

public class ElectroServer
{
	private final EsEngine engine = new EsEngine();
	private volatile InProcessServer server;
	private String userName;

	public EsEngine getEngine()
	{
		return engine;
	}

	/**
	 * Answers with a ConnectionResponse; it fails when no server is up at the address.
	 */
	public void connect(String address)
	{
		InProcessServer s = InProcessServer.at(address);
		boolean ok = s.connect(this);
		if (ok)
		{
			server = s;
		}
		engine.dispatch(EsMessageType.ConnectionResponse, new EsConnectionResponse(ok));
	}

	public boolean isConnected()
	{
		return server != null;
	}

	public String getUserName()
	{
		return userName;
	}

	public void login(String name, int protocolVersion)
	{
		if (server != null)
		{
			EsLoginResponse response = server.login(this, name, protocolVersion);
			if (response.isSuccessful())
			{
				userName = response.getUserName();
			}
			engine.dispatch(EsMessageType.LoginResponse, response);
		}
	}

	/**
	 * Joins the room of that name, which is made when nobody is in it.
	 */
	public void joinRoom(String roomName)
	{
		if (server != null)
		{
			server.joinRoom(this, roomName);
		}
	}

	public void leaveRoom(int roomId)
	{
		if (server != null)
		{
			server.leaveRoom(this, roomId);
		}
	}

	public void sendPrivateMessage(String toUserName, EsObject esObject)
	{
		if (server != null)
		{
			server.sendPrivateMessage(this, toUserName, new EsObject(esObject));
		}
	}

	/**
	 * Ends the connection; the server tells the rooms this user was in.
	 */
	public void close()
	{
		InProcessServer s = server;
		if (s != null)
		{
			s.disconnect(this);
		}
	}

	void deliver(EsMessageType type, Object event)
	{
		engine.dispatch(type, event);
	}

	void closed()
	{
		server = null;
		engine.dispatch(EsMessageType.ConnectionClosedEvent, new EsConnectionClosedEvent());
	}
}
