/*
 * Stand-in for the ElectroServer 5 client: the answer to a connection attempt.
 */
package com.electrotank.electroserver5.client.api;

public class EsConnectionResponse
{
	private final boolean successful;

	EsConnectionResponse(boolean successful)
	{
		this.successful = successful;
	}

	public boolean isSuccessful()
	{
		return successful;
	}
}
