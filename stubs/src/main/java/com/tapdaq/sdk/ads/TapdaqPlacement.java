// Stand-in for the Tapdaq ad SDK's placement: a tag with the creative types it serves.
package com.tapdaq.sdk.ads;

import com.tapdaq.sdk.CreativeType;

import java.util.ArrayList;
import java.util.List;

public class TapdaqPlacement
{
	public final List<CreativeType> creativeTypes;
	public final String tag;

	private TapdaqPlacement(List<CreativeType> creativeTypes, String tag)
	{
		this.creativeTypes = new ArrayList<CreativeType>(creativeTypes);
		this.tag = tag;
	}

	public static TapdaqPlacement createPlacement(List<CreativeType> creativeTypes, String tag)
	{
		return new TapdaqPlacement(creativeTypes, tag);
	}
}
