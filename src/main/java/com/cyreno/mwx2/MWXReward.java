package com.cyreno.mwx2;

import org.json.JSONObject;

/**
 * The reward a rewarded ad earned. Its type is the currency the exchange named in the
 * x-rewarded-currencies header ({"rewards":[{"name":…}]} or a plain name), else "reward".
 */
public class MWXReward
{
	private final String type;

	MWXReward(String currencyData)
	{
		String name = currencyData;
		try
		{
			name = new JSONObject(currencyData).getJSONArray("rewards").getJSONObject(0).getString("name");
		}
		catch (Exception ignored) { }
		type = (name == null || name.length() == 0) ? "reward" : name;
	}

	public String getType()
	{
		return type;
	}
}
