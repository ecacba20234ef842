/*
 * Shows a short message in a popup near the top of the screen, centred horizontally, that closes
 * after a timer. Because popupWindow and the single hideTask are static, show first removes any
 * current message and its pending timer. This way only the newest message's timer can close a
 * toast. A failed show leaves no popup and no timer.
 */
package com.cyreno.sfl.dailychallenge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.solitaire.R;

/**
 * A short message near the top of the table that fades out by itself, such as which daily
 * challenge is being played. A new message replaces the one showing.
 */
public class DailyToast
{
	/**
	 * Durations in milliseconds: 2.5 s for short messages and 4.5 s for long ones.
	 */
	private	static	final	long		SHORT_MILLIS	= 2500;
	private	static	final	long		LONG_MILLIS		= 4500;

	private	static			PopupWindow	popupWindow;
	/**
	 * Tied to the main looper, so hideTask runs on the UI thread whichever thread called show.
	 */
	private	static	final	Handler		handler			= new Handler(Looper.getMainLooper());
	private	static	final	Runnable	hideTask		= new Runnable()
	{
		@Override
		public void run()
		{
			hide();
		}
	};

	public static void show(String message, boolean longDuration)
	{
		// Clears the previous toast and cancels its timer, so that the old timer cannot close this
		// new message early.
		hide();
		try
		{
			Activity activity = SFLApp.getMainActivity();
			TextView text = (TextView) LayoutInflater.from(activity).inflate(R.layout.daily_toast, null);
			text.setText(message);
			// The popup is not focusable and, below, not touchable, so taps and keys still reach
			// the table underneath.
			popupWindow = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			popupWindow.setTouchable(false);
			popupWindow.setAnimationStyle(R.style.DailyToastFade);
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getY());
			handler.postDelayed(hideTask, longDuration ? LONG_MILLIS : SHORT_MILLIS);
		}
		catch (Throwable t)
		{
			// Nothing is shown, isShowing reports false, and no hide is pending.
			popupWindow = null;
		}
	}

	public static boolean isShowing()
	{
		return popupWindow != null && popupWindow.isShowing();
	}

	private static void hide()
	{
		// Cancels a pending timer even when the popup is already null, so a stale hideTask never
		// fires later.
		handler.removeCallbacks(hideTask);
		if (popupWindow != null)
		{
			try
			{
				popupWindow.dismiss();
			}
			catch (Throwable t)
			{
				// the window is gone already
			}
			popupWindow = null;
		}
	}

	private static int getY()
	{
		// The toast sits a fifth of the app height down; for example, a height of 1920 gives 384.
		return SFLApp.getHeight() / 5;
	}

	public static void onSizeChanged()
	{
		if (isShowing())
		{
			// Passing -1 for width and height keeps the current size while moving the toast to the
			// new offset.
			popupWindow.update(0, getY(), -1, -1);
		}
	}
}
