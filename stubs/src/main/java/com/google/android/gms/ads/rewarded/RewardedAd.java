// Stand-in for Google Mobile Ads' RewardedAd (com.google.android.gms.ads.rewarded).
// load reports loaded (no fill when the ad unit id is empty); show reports shown, grants one reward and reports
// closed SHOW_MILLIS later, all on the main looper. Each ad shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Simulated ad: nothing is fetched or drawn, the paid event carries a zero USD value of unknown
 * precision, and the reward is always type "reward", amount 1, whereas the real SDK reports the
 * served ad's earnings and the ad unit's configured reward.
 */
public class RewardedAd
{
	public static final long SHOW_MILLIS = 1000;

	private final ResponseInfo responseInfo = new ResponseInfo();
	private FullScreenContentCallback callback;
	private OnPaidEventListener paidListener;
	private boolean shown;

	RewardedAd()
	{
	}

	public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adUnitId == null || adUnitId.length() == 0)
					loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
				else
					loadCallback.onAdLoaded(new RewardedAd());
			}
		});
	}

	public ResponseInfo getResponseInfo()
	{
		return responseInfo;
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback)
	{
		this.callback = callback;
	}

	public void setOnPaidEventListener(OnPaidEventListener listener)
	{
		paidListener = listener;
	}

	public void show(Activity activity, final OnUserEarnedRewardListener rewardListener)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		if (shown) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (callback != null)
						callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
				}
			});
			return;
		}
		shown = true;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null)
					callback.onAdShowedFullScreenContent();
				if (paidListener != null)
					paidListener.onPaidEvent(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
			}
		});
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (rewardListener != null)
					rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
				if (callback != null)
					callback.onAdDismissedFullScreenContent();
			}
		}, SHOW_MILLIS);
	}
}
