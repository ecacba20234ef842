/*
 * Ties one ad display to a follow-up action. attemptToShowAd() asks the AdControl2 to display; if
 * it does, it stores the action and starts polling with checkIfAdShowingTask. Unless disabled, it
 * also enables an SFLInputBlocker that dims after one delay and switches off after another.
 * onAdNoLongerShowing() is the single exit: it clears the flag and the blocker, drops pending
 * callbacks on all three handlers, and runs the stored action once. Polling or a late touch via
 * onTouchCheckCancelAdShowing() reaches it. With no control, or when displayAd() returns false,
 * the action runs at once.
 */
package com.cyreno.sfl.common;

import android.os.Handler;
import android.os.SystemClock;

import com.cyreno.advertising.AdControl2;

/**
 * Handles displaying ads on an AdControl.
 */
public class SFLAdDisplayHandler
{
	private static final String TAG = "SFLAdDisplayHandler";

	private AdControl2 adControl;
	public boolean adShouldBeShowing;

	/**
	 * Uptime in milliseconds when displayAd() succeeded; onTouchCheckCancelAdShowing() measures
	 * elapsed time from here.
	 */
	private long adShouldBeShowingTime;

	private int checkAdShowingInitialDelay;
	private int checkAdShowingRepeatDelay;
	private int delayBeforeDimmingScreen;
	private int adShowingCancelOnTouchDelay;

	private SFLInputBlocker inputBlocker;

	private Runnable actionWhenAdFinished;

	/**
	 * Handlers returned by Shared.postDelayed, kept so onAdNoLongerShowing() can clear everything
	 * still queued on each one.
	 */
	private Handler checkIfAdShowingHandler;
	private Handler dimInputBlockerHandler;
	private Handler disableInputBlockerHandler;

	private boolean blockInputWhileWaitingForAd = true;

	public SFLAdDisplayHandler(AdControl2 adControl, int checkAdShowingInitialDelay, int checkAdShowingRepeatDelay, int delayBeforeDimmingScreen, int adShowingCancelOnTouchDelay)
	{
		this.adControl = adControl;
		this.checkAdShowingInitialDelay = checkAdShowingInitialDelay;
		this.checkAdShowingRepeatDelay = checkAdShowingRepeatDelay;
		this.delayBeforeDimmingScreen = delayBeforeDimmingScreen;
		this.adShowingCancelOnTouchDelay = adShowingCancelOnTouchDelay;
		inputBlocker = new SFLInputBlocker(SFLApp.getMainActivity());
	}

	public void setBlockInputWhileWaitingForAd(boolean blockInputWhileWaitingForAd)
	{
		this.blockInputWhileWaitingForAd = blockInputWhileWaitingForAd;
	}

	public void attemptToShowAd(Runnable actionWhenAdFinished)
	{
		if (adControl == null)
		{
			if (actionWhenAdFinished != null)
			{
				actionWhenAdFinished.run();
			}
			return;
		}

		// False means no ad is on screen, so the caller's action runs synchronously and nothing is
		// scheduled.
		adShouldBeShowing = adControl.displayAd();

		if (!adShouldBeShowing)
		{
			if (actionWhenAdFinished != null)
			{
				actionWhenAdFinished.run();
			}
			return;
		}

		checkIfAdShowingHandler = Shared.postDelayed(checkIfAdShowingTask, checkAdShowingInitialDelay);
		this.actionWhenAdFinished = actionWhenAdFinished;
		adShouldBeShowingTime = SystemClock.uptimeMillis();
		
		// Block input while waiting, unless disabled or an internal ad is already showing
		if (blockInputWhileWaitingForAd && !adControl.getInternalAdShowing())
		{
			inputBlocker.setEnabled(true);

			dimInputBlockerHandler = Shared.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					inputBlocker.setDimmed(true);
				}
			}, delayBeforeDimmingScreen);

			// Once adShowingCancelOnTouchDelay passes, the blocker switches itself off even if the
			// ad is still considered showing.
			disableInputBlockerHandler = Shared.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					inputBlocker.setEnabled(false);
				}
			}, adShowingCancelOnTouchDelay);
		}
	}

	public void onAdNoLongerShowing()
	{
		adShouldBeShowing = false;
		inputBlocker.setEnabled(false);

		if (dimInputBlockerHandler != null)
		{
			dimInputBlockerHandler.removeCallbacksAndMessages(null);
			dimInputBlockerHandler = null;
		}
		if (disableInputBlockerHandler != null)
		{
			disableInputBlockerHandler.removeCallbacksAndMessages(null);
			disableInputBlockerHandler = null;
		}
		if (checkIfAdShowingHandler != null)
		{
			checkIfAdShowingHandler.removeCallbacksAndMessages(null);
			checkIfAdShowingHandler = null;
		}
		// Nulling the action after running it stops a second call, such as polling after a touch
		// cancel, from running it twice.
		if (actionWhenAdFinished != null)
		{
			actionWhenAdFinished.run();
			actionWhenAdFinished = null;
		}
	}

	public void onTouchCheckCancelAdShowing()
	{
		// For example, with a delay of 3000, a touch 2500 ms after display is ignored, but a touch
		// at 3500 ms ends the wait.
		if (adShouldBeShowing && SystemClock.uptimeMillis() - adShouldBeShowingTime > adShowingCancelOnTouchDelay)
		{
			onAdNoLongerShowing();
		}
	}

	private Runnable checkIfAdShowingTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (adShouldBeShowing)
			{
				// Keep polling until the ad is no longer displaying (checks are skipped while the app is paused)
				if (adControl != null && !SFLApp.isPaused() && !adControl.isAdDisplaying())
				{
					onAdNoLongerShowing();
				}
				else
				{
					// The field is overwritten each round so onAdNoLongerShowing() can cancel the
					// most recent repost.
					checkIfAdShowingHandler = Shared.postDelayed(checkIfAdShowingTask, checkAdShowingRepeatDelay);
				}
			}
		}
	};

	/**
	 * Returns the input blocker used while waiting for an ad.
	 */
	public SFLInputBlocker getInputBlocker()
	{
		return inputBlocker;
	}
}
