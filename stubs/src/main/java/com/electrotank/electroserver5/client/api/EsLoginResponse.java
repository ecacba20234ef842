/*
 * Stand-in for the ElectroServer 5 client: the answer to a login, with the name the server gave
 * (a taken name gets a "~n" ending) or the reason it refused.
 */
package com.electrotank.electroserver5.client.api;

public class EsLoginResponse
{
	public static final String ERROR_PROTOCOL_OUTDATED = "ProtocolOutdated";

	private final String userName;
	private final String error;

	EsLoginResponse(String userName, String error)
	{
		this.userName = userName;
		this.error = error;
	}

	public boolean isSuccessful()
	{
		return error == null;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getError()
	{
		return error;
	}
}
