// Stand-in for the Helpshift support SDK's Metadata (an outside support service): the device and
// game details and tags sent along with a support request.
package com.helpshift.support;

import java.util.Map;

public class Metadata
{
	public final Map<String, Object> data;
	public final String[] tags;

	public Metadata(Map<String, Object> data, String[] tags)
	{
		this.data = data;
		this.tags = tags;
	}
}
