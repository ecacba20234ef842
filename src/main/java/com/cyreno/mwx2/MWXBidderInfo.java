package com.cyreno.mwx2;

import org.json.JSONObject;

/**
 * One SDK network's bidding signal for an ad request: sent in the request body as an object under
 * the network's name, with its token, placement, app id and any added values.
 */
public class MWXBidderInfo
{
	public final String name;
	public final JSONObject values = new JSONObject();

	public MWXBidderInfo(String name, String token, String placement, String appId)
	{
		this.name = name;
		add("token", token);
		add("placement", placement);
		add("appid", appId);
	}

	public void add(String key, String value)
	{
		try
		{
			if (value != null)
				values.put(key, value);
		}
		catch (Exception ignored) { }
	}

	public void add(String key, boolean value)
	{
		try
		{
			values.put(key, value);
		}
		catch (Exception ignored) { }
	}
}
