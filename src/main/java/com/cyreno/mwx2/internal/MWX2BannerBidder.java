package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXBanner;

/**
 * Base of the renderers that show a banner bid won by an SDK network inside an MWXBanner, which
 * they tell through bidderLoaded, bidderError and bidderClicked.
 */
public abstract class MWX2BannerBidder
{
	protected MWXBanner banner;
	protected int width;
	protected String placement;
	protected String payload;

	/** Starts loading; true when the load was started. */
	public abstract boolean processPayload();

	public abstract void clearBanner();

	/** The renderer for the network that won, or null when none can show it. */
	public static MWX2BannerBidder forResponse(AdResponse response)
	{
		String bidder = MWXFullScreenBidder.bidderName(response);
		if ("google".equals(bidder)) return new MWX2GoogleBanner();
		if ("fan".equals(bidder)) return new MWX2FANBanner();
		if ("vungle".equals(bidder)) return new MWX2VungleBanner();
		if ("dt".equals(bidder)) return new MWX2DigitalTurbineBanner();
		return null;
	}

	/** Hands the response's bid to this renderer and starts its load into the banner. */
	public boolean load(MWXBanner banner, AdResponse response)
	{
		this.banner = banner;
		this.width = banner.width;
		this.placement = MWXFullScreenBidder.placement(response);
		this.payload = response.getResponse();
		return processPayload();
	}
}
