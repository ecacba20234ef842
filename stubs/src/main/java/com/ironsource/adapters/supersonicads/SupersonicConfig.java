// Stand-in for ironSource's SupersonicConfig (com.ironsource.adapters.supersonicads): adapter settings.
package com.ironsource.adapters.supersonicads;

/**
 * Only stores the flag; nothing acts on it.
 */
public class SupersonicConfig
{
	private static final SupersonicConfig config = new SupersonicConfig();
	private boolean clientSideCallbacks;

	public static SupersonicConfig getConfigObj()
	{
		return config;
	}

	public void setClientSideCallbacks(boolean on)
	{
		clientSideCallbacks = on;
	}

	public boolean getClientSideCallbacks()
	{
		return clientSideCallbacks;
	}
}
