package com.cyreno.mwx2.internal;

/**
 * State of ironSource banners won through the exchange. While one is showing, no new ironSource
 * banner bid is asked for.
 */
public class MWX2IronSourceBanner
{
	public static boolean isISBannerAdShowing;
}
