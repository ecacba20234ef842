// Stand-in for Amazon Publisher Services' SDKUtilities (com.amazon.device.ads): what a bid is passed on as.
package com.amazon.device.ads;

public class SDKUtilities
{
	public static String getBidInfo(DTBAdResponse response)
	{
		return response.bidId;
	}

	public static String getPricePoint(DTBAdResponse response)
	{
		DTBAdSize size = response.getDTBAds().get(0);
		return size.getWidth() + "x" + size.getHeight();
	}
}
