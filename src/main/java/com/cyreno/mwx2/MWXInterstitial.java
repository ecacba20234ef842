package com.cyreno.mwx2;

import android.app.Activity;

import java.util.HashMap;

/**
 * An interstitial from the exchange: loadAd asks the exchange, the network that won the bid loads
 * it, showAd shows it. The listener hears each step.
 */
public class MWXInterstitial extends MWXFullScreenAd
{
	private MWXInterstitialListener listener;

	private MWXInterstitial(Activity activity, String unitId, HashMap<String, String> params)
	{
		super(activity, unitId, params, false);
	}

	public static MWXInterstitial getInterstitial(Activity activity, String unitId, HashMap<String, String> params)
	{
		return new MWXInterstitial(activity, unitId, params);
	}

	public void setListener(MWXInterstitialListener listener)
	{
		this.listener = listener;
	}

	/** The lowest price that would have won this auction, as the exchange gave it; may be null. */
	public String getMinToWin()
	{
		return getAdResponse() == null ? null : getAdResponse().getMTW();
	}

	/** Whether the exchange's bid is below the floor the request asked for. */
	public boolean isBelowFloor()
	{
		return getAdResponse() != null && getAdResponse().isBelowFloor();
	}

	/** Tells the exchange this ad won at price, the runner-up bidding runnerUp (OpenRTB macros). */
	public void sendWin(String price, String runnerUp)
	{
		if (getAdResponse() == null || getAdResponse().getnurl() == null)
			return;
		track(activity, getAdResponse().getnurl().replace("${AUCTION_PRICE}", price).replace("${AUCTION_MIN_TO_WIN}", runnerUp));
	}

	/** Tells the exchange this ad lost to an ad worth price ("" when unknown). */
	public void sendLoss(String price)
	{
		if (getAdResponse() == null || getAdResponse().getlurl() == null)
			return;
		track(activity, getAdResponse().getlurl().replace("${AUCTION_PRICE}", price).replace("${AUCTION_MIN_TO_WIN}", price));
	}

	void notifyLoaded() { if (listener != null) listener.onInterstitialLoaded(this); }

	void notifyFailed() { if (listener != null) listener.onInterstitialFailed(this); }

	void notifyShow() { if (listener != null) listener.onInterstitialShow(this); }

	void notifyShown() { if (listener != null) listener.onInterstitialShown(this); }

	void notifyClicked() { if (listener != null) listener.onInterstitialClicked(this); }

	void notifyDismissed() { if (listener != null) listener.onInterstitialDismissed(this); }

	void notifyReward(MWXReward reward) { }
}
