// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveFullscreenUnitController (com.fyber.inneractive.sdk.external): shows a full-screen ad.
// show reports the impression on the main looper, then SHOW_MILLIS later the video's end, the reward (when a
// rewarded listener is set) and the dismissal. A spot with no ready ad reports an error state.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InneractiveFullscreenUnitController extends InneractiveUnitController
{
	public static final long SHOW_MILLIS = 1000;

	private InneractiveFullscreenVideoContentController content;
	private InneractiveFullScreenAdRewardedListener rewardedListener;
	private InneractiveFullscreenAdEventsListener eventsListener;

	public void addContentController(InneractiveFullscreenVideoContentController controller)
	{
		content = controller;
	}

	public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener)
	{
		rewardedListener = listener;
	}

	public void setEventsListener(InneractiveFullscreenAdEventsListener listener)
	{
		eventsListener = listener;
	}

	public void show(Activity activity)
	{
		final InneractiveAdSpot s = spot;
		final Handler handler = new Handler(Looper.getMainLooper());
		if (s == null || !s.isReady()) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (eventsListener != null)
						eventsListener.onAdEnteredErrorState(s, new AdDisplayError("No ad ready to show"));
				}
			});
			return;
		}
		s.used();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (eventsListener == null)
					return;
				eventsListener.onAdImpression(s);
				if (eventsListener instanceof InneractiveFullscreenAdEventsListenerWithImpressionData)
					((InneractiveFullscreenAdEventsListenerWithImpressionData) eventsListener).onAdImpression(s, new ImpressionData());
			}
		});
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (content != null && content.listener != null)
					content.listener.onCompleted();
				if (rewardedListener != null)
					rewardedListener.onAdRewarded(s);
				if (eventsListener != null)
					eventsListener.onAdDismissed(s);
			}
		}, SHOW_MILLIS);
	}
}
