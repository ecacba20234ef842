package com.cyreno.sfl.common;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * The library's named images: an image name ("Img_Results_PopUp_Star_") is the drawable resource
 * of that name in lower case. One image serves both orientations. Buttons get a darker pressed
 * state (and a faded disabled one when asked).
 */
public class SFLFancyPants
{
	private static final int PRESSED_TINT = Color.argb(96, 0, 0, 0);

	public static Drawable getDrawable(String name, boolean portrait, View view)
	{
		return getDrawable(name, portrait, view, false);
	}

	/**
	 * The named image, or null when there is none; fitToView scales a bitmap image to the view's
	 * laid out size.
	 */
	public static Drawable getDrawable(String name, boolean portrait, View view, boolean fitToView)
	{
		if (name == null)
		{
			return null;
		}
		Drawable drawable = Shared.getDrawableFromResourceName(view.getContext(), name.toLowerCase(Locale.US));
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (fitToView && drawable instanceof BitmapDrawable && params != null && params.width > 0 && params.height > 0)
		{
			int id = Shared.getDrawableID(view.getContext(), name.toLowerCase(Locale.US));
			drawable = Shared.getDrawableResampleIfNeeded(view.getContext(), id, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), params.width, params.height);
		}
		return drawable;
	}

	public static Drawable getButtonDrawables(View view, String name, boolean portrait)
	{
		return getButtonDrawables(view, name, portrait, false);
	}

	public static Drawable getButtonDrawables(View view, String name, boolean portrait, boolean withDisabledState)
	{
		return getButtonDrawables(getDrawable(name, portrait, view), withDisabledState);
	}

	public static Drawable getButtonDrawables(Drawable drawable, boolean withDisabledState)
	{
		if (drawable == null || drawable.getConstantState() == null)
		{
			return drawable;
		}
		StateListDrawable states = new StateListDrawable();
		Drawable pressed = drawable.getConstantState().newDrawable().mutate();
		pressed.setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		if (withDisabledState)
		{
			Drawable disabled = drawable.getConstantState().newDrawable().mutate();
			disabled.setAlpha(128);
			states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		}
		states.addState(new int[0], drawable);
		return states;
	}
}
