/*
 * Shows how daily challenges work in the shared popup from DailyChallengePrompt, with one OK
 * button that only closes it. A second show while it is visible does nothing.
 */
package com.cyreno.sfl.dailychallenge;

import android.widget.PopupWindow;

import com.cyreno.solitaire.R;

/**
 * How the daily challenges work, opened from the calendar's info button.
 */
public class DailyStyleTutorial
{
	private	static	PopupWindow	popupWindow;

	public static void show()
	{
		if (popupWindow != null && popupWindow.isShowing())
		{
			return;
		}
		// The 0 text ID removes the second button, and the null action makes OK just close the
		// popup.
		popupWindow = DailyChallengePrompt.showPopup(R.string.daily_challenge_title, R.string.daily_tutorial_text, R.string.daily_tutorial_ok, 0, null);
	}

	public static void onSizeChanged()
	{
		DailyChallengePrompt.updatePopup(popupWindow);
	}
}
