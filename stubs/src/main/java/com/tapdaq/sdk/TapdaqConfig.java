// Stand-in for the Tapdaq ad SDK's configuration: the placements the app registers.
package com.tapdaq.sdk;

import android.app.Activity;

import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapdaqConfig
{
	final List<TapdaqPlacement> placements = new ArrayList<TapdaqPlacement>();

	public TapdaqConfig(Activity activity)
	{
	}

	public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... placements)
	{
		this.placements.addAll(Arrays.asList(placements));
		return this;
	}
}
