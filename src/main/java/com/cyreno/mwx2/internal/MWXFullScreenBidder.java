package com.cyreno.mwx2.internal;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Base of the renderers that show an interstitial or rewarded bid won by an SDK network. The
 * exchange's response names the network; forResponse picks its renderer, which loads the bid
 * payload on the network's placement and reports back to its Owner.
 */
public abstract class MWXFullScreenBidder
{
	/** What a renderer reports to the ad that holds it. */
	public interface Owner
	{
		void bidderLoaded();

		void bidderFailed(String message);

		void bidderClicked();

		void bidderDismissed();

		void bidderRewarded();

		void bidderExpired();

		void bidderDisplayError(String message);
	}

	protected Activity activity;
	protected String placement;
	protected String payload;
	protected boolean rewarded;
	private Owner owner;

	/** Starts loading; true when the load was started. */
	public abstract boolean processPayload();

	/** Shows the loaded ad; true when the show was started. */
	public abstract boolean display();

	/** Stops reporting to the owner. */
	public void cleanup()
	{
		owner = null;
	}

	/**
	 * The network the response's bid was won by: from the X-Custom-Event-Class-Name flags, else the
	 * "bidder" of its custom data ("dt" for Digital Turbine). Null for an ad of the exchange's own.
	 */
	public static String bidderName(AdResponse response)
	{
		if (response.isGoogleAd()) return "google";
		if (response.isFANAd()) return "fan";
		if (response.isVungleAd()) return "vungle";
		if (response.isIronSourceAd()) return "ironsource";
		if (response.isUnityAd()) return "unity";
		return customData(response).optString("bidder", null);
	}

	/** The network placement the bid is for, from the response's custom data. */
	public static String placement(AdResponse response)
	{
		return customData(response).optString("placement", null);
	}

	private static JSONObject customData(AdResponse response)
	{
		try
		{
			if (response.getCustomData() != null)
				return new JSONObject(response.getCustomData());
		}
		catch (Exception ignored) { }
		return new JSONObject();
	}

	/** The renderer for the network that won, or null when none can show it. */
	public static MWXFullScreenBidder forResponse(AdResponse response)
	{
		String bidder = bidderName(response);
		if ("google".equals(bidder)) return new MWXGoogleFullScreen();
		if ("fan".equals(bidder)) return new MWXFANFullScreen();
		if ("vungle".equals(bidder)) return new MWXVungleFullScreen();
		if ("dt".equals(bidder)) return new MWXDigitalTurbineFullScreen();
		return null;
	}

	/** Hands the response's bid to this renderer and starts its load. */
	public boolean load(Owner owner, Activity activity, AdResponse response, boolean rewarded)
	{
		this.owner = owner;
		this.activity = activity;
		this.placement = placement(response);
		this.payload = response.getResponse();
		this.rewarded = rewarded;
		return processPayload();
	}

	protected void loadSuccess()
	{
		if (owner != null) owner.bidderLoaded();
	}

	protected void loadError(String message)
	{
		if (owner != null) owner.bidderFailed(message);
	}

	protected void click()
	{
		if (owner != null) owner.bidderClicked();
	}

	protected void dismiss()
	{
		if (owner != null) owner.bidderDismissed();
	}

	protected void grantReward()
	{
		if (owner != null) owner.bidderRewarded();
	}

	protected void expire()
	{
		if (owner != null) owner.bidderExpired();
	}

	protected void displayError(String message)
	{
		if (owner != null) owner.bidderDisplayError(message);
	}
}
