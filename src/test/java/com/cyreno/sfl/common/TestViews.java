package com.cyreno.sfl.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views in tests by what they show. */
public final class TestViews
{
	private TestViews()
	{
	}

	/** The first text view under view (itself included) that shows exactly text, or null. */
	public static TextView findText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
