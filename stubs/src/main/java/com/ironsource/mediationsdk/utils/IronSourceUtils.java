// Stand-in for ironSource's IronSourceUtils (com.ironsource.mediationsdk.utils).
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils
{
	public static String getSDKVersion()
	{
		return "0.0.1-standin";
	}
}
