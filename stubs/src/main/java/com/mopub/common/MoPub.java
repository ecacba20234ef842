// Stand-in for the MoPub SDK's MoPub class (com.mopub.common): settings and rewarded video.
// loadRewardedVideo reports loaded on the main looper (failure when the ad unit id is empty); showRewardedVideo
// reports started, then SHOW_MILLIS later completed (the reward) and closed.
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MoPub
{
	public static final String SDK_VERSION = "0.0.1-standin";
	public static final long SHOW_MILLIS = 1000;

	private static final Set<ExternalViewabilitySessionManager.ViewabilityVendor> disabledVendors = EnumSet.noneOf(ExternalViewabilitySessionManager.ViewabilityVendor.class);
	private static final Set<String> readyRewarded = new HashSet<>();
	private static MoPubRewardedVideoListener rewardedListener;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor vendor)
	{
		disabledVendors.add(vendor);
	}

	public static void initializeRewardedVideo(Activity activity)
	{
	}

	public static void setRewardedVideoListener(MoPubRewardedVideoListener listener)
	{
		rewardedListener = listener;
	}

	public static void loadRewardedVideo(final String adUnitId)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adUnitId == null || adUnitId.length() == 0) {
					if (rewardedListener != null)
						rewardedListener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
					return;
				}
				readyRewarded.add(adUnitId);
				if (rewardedListener != null)
					rewardedListener.onRewardedVideoLoadSuccess(adUnitId);
			}
		});
	}

	public static boolean hasRewardedVideo(String adUnitId)
	{
		return readyRewarded.contains(adUnitId);
	}

	public static void showRewardedVideo(final String adUnitId)
	{
		if (!readyRewarded.remove(adUnitId)) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (rewardedListener != null)
						rewardedListener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
				}
			});
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (rewardedListener != null)
					rewardedListener.onRewardedVideoStarted(adUnitId);
			}
		});
		// In this stub no video is played: started is posted at once, and SHOW_MILLIS later a
		// fixed reward (label "reward", amount 1) and closed follow, whereas the MoPub SDK plays a
		// real ad and grants the reward set for the ad unit.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (rewardedListener == null)
					return;
				rewardedListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward("reward", 1));
				rewardedListener.onRewardedVideoClosed(adUnitId);
			}
		}, SHOW_MILLIS);
	}
}
