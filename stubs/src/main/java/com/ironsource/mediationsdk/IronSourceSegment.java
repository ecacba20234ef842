// Stand-in for ironSource's IronSourceSegment (com.ironsource.mediationsdk): custom segment values.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSourceSegment
{
	final Map<String, String> custom = new HashMap<>();

	public void setCustom(String key, String value)
	{
		custom.put(key, value);
	}
}
