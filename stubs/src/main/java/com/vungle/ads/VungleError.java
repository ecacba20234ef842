// Stand-in for the Vungle SDK's error type (com.vungle.ads.VungleError).
package com.vungle.ads;

public class VungleError extends Exception
{
	public VungleError(String message)
	{
		super(message);
	}
}
