// Stand-in for the Tapdaq ad SDK's initialisation callback.
package com.tapdaq.sdk.listeners;

public class TMInitListener
{
	public void didInitialise()
	{
	}
}
