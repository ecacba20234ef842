// Stand-in for the Tapdaq ad SDK's ad load callback.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

public class TMAdListener
{
	public void didLoad()
	{
	}

	public void didFailToLoad(TMAdError error)
	{
	}
}
