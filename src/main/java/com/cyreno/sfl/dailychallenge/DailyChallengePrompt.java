/*
 * Shows the daily challenge invitation as a modal popup over a dimmed backdrop, and provides the
 * popup builder and resizer that DailyStyleTutorial also uses. The static popupWindow remembers
 * the prompt, so calling show while it is visible does nothing, and onSizeChanged stretches it to
 * the new app size. If building the popup fails, showPopup returns null, nothing is shown, and a
 * later show tries again.
 */
package com.cyreno.sfl.dailychallenge;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.solitaire.R;

/**
 * The invitation to play the daily challenge (first try and daily reminder): Play opens the
 * calendar, Not now closes the prompt. One prompt shows at a time.
 */
public class DailyChallengePrompt
{
	/**
	 * Null before the first show and after a failed build; a dismissed popup stays here but
	 * reports isShowing false.
	 */
	private	static	PopupWindow	popupWindow;

	public static void show()
	{
		if (popupWindow != null && popupWindow.isShowing())
		{
			return;
		}
		// Play dismisses the prompt before it opens the calendar; Not now only dismisses it.
		popupWindow = showPopup(R.string.daily_prompt_title, R.string.daily_prompt_text, R.string.daily_prompt_play, R.string.daily_prompt_later, new Runnable()
		{
			@Override
			public void run()
			{
				SFLApp.showDailyCalendar();
			}
		});
	}

	public static boolean isShowing()
	{
		return popupWindow != null && popupWindow.isShowing();
	}

	public static void onSizeChanged()
	{
		// Can be called with nothing showing, because updatePopup ignores a null or dismissed
		// popup.
		updatePopup(popupWindow);
	}

	/**
	 * A dimmed window-sized popup with a title, a text and up to two buttons; either button closes
	 * it, button1 then runs its action.
	 */
	static PopupWindow showPopup(int titleID, int textID, int button1TextID, int button2TextID, final Runnable button1Action)
	{
		try
		{
			Activity activity = SFLApp.getMainActivity();
			// This full-window translucent black frame holds the centred box, so the table behind
			// stays visible but dimmed.
			FrameLayout dim = new FrameLayout(activity);
			dim.setBackgroundColor(0xa0000000);
			// The backdrop is passed only to resolve layout params (attachToRoot is false);
			// addView below attaches the box with centred wrap-content params.
			View box = LayoutInflater.from(activity).inflate(R.layout.daily_popup, dim, false);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			dim.addView(box, params);
			((TextView) box.findViewById(R.id.daily_popup_title)).setText(titleID);
			((TextView) box.findViewById(R.id.daily_popup_text)).setText(textID);
			// The popup is focusable and as large as the app area, so the backdrop covers
			// everything and the popup receives key input such as Back.
			final PopupWindow popup = new PopupWindow(dim, SFLApp.getWidth(), SFLApp.getHeight(), true);
			Button button1 = (Button) box.findViewById(R.id.daily_popup_button1);
			button1.setText(button1TextID);
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Dismissing first means the action runs after the popup is gone; a null
					// action just closes it.
					popup.dismiss();
					if (button1Action != null)
					{
						button1Action.run();
					}
				}
			});
			Button button2 = (Button) box.findViewById(R.id.daily_popup_button2);
			// A text ID of 0 means a single-button popup, as the tutorial requests; the second
			// button is then removed from the layout.
			if (button2TextID != 0)
			{
				button2.setText(button2TextID);
				button2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popup.dismiss();
					}
				});
			}
			else
			{
				button2.setVisibility(View.GONE);
			}
			popup.setAnimationStyle(R.style.DailyStyleScreenPopup);
			popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
			return popup;
		}
		catch (Throwable t)
		{
			// On any failure nothing is shown and callers store null, which their isShowing checks
			// treat as not showing.
			return null;
		}
	}

	static void updatePopup(PopupWindow popup)
	{
		if (popup != null && popup.isShowing())
		{
			// Keeps the popup at the origin and resizes it to the current app size.
			popup.update(0, 0, SFLApp.getWidth(), SFLApp.getHeight());
		}
	}
}
