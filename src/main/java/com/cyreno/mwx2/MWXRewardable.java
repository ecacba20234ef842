package com.cyreno.mwx2;

import android.app.Activity;

import java.util.HashMap;

/**
 * A rewarded ad from the exchange: loaded and shown like MWXInterstitial; when the network reports
 * the ad watched, the listener is told to reward the user.
 */
public class MWXRewardable extends MWXFullScreenAd
{
	private MWXRewardableListener listener;

	private MWXRewardable(Activity activity, String unitId, HashMap<String, String> params)
	{
		super(activity, unitId, params, true);
	}

	public static MWXRewardable getRewardable(Activity activity, String unitId, HashMap<String, String> params)
	{
		return new MWXRewardable(activity, unitId, params);
	}

	public void setListener(MWXRewardableListener listener)
	{
		this.listener = listener;
	}

	void notifyLoaded() { if (listener != null) listener.onRewardableLoaded(this); }

	void notifyFailed() { if (listener != null) listener.onRewardableFailed(this); }

	void notifyShow() { if (listener != null) listener.onRewardableShow(this); }

	void notifyShown() { if (listener != null) listener.onRewardableShown(this); }

	void notifyClicked() { if (listener != null) listener.onRewardableClicked(this); }

	void notifyDismissed() { if (listener != null) listener.onRewardableDismissed(this); }

	void notifyReward(MWXReward reward) { if (listener != null) listener.onRewardableRewardUser(this, reward); }
}
