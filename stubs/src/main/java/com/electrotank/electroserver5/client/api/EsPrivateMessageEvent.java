/*
 * Stand-in for the ElectroServer 5 client: a message one user sent to this one.
 */
package com.electrotank.electroserver5.client.api;

import com.electrotank.electroserver5.client.extensions.api.value.EsObject;

public class EsPrivateMessageEvent
{
	private final String userName;
	private final EsObject esObject;

	EsPrivateMessageEvent(String userName, EsObject esObject)
	{
		this.userName = userName;
		this.esObject = esObject;
	}

	/**
	 * The sender.
	 */
	public String getUserName()
	{
		return userName;
	}

	public EsObject getEsObject()
	{
		return esObject;
	}
}
