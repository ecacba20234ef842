package com.cyreno.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A settings row with an optional icon at its right end (a badge or a service's logo) and an
 * optional long-press action. The settings list forwards long presses to rows that are
 * OnLongClickListeners.
 */
public class PreferenceWithIcon extends Preference implements View.OnLongClickListener
{
	private Bitmap iconBitmap;
	private Runnable longPressAction;

	public PreferenceWithIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_icon_widget);
	}

	public void setIconBitmap(Bitmap bitmap)
	{
		iconBitmap = bitmap;
		notifyChanged();
	}

	public void setLongPressAction(Runnable action)
	{
		longPressAction = action;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		ImageView icon = (ImageView) view.findViewById(R.id.prefIconWidget);
		if (icon != null)
		{
			icon.setImageBitmap(iconBitmap);
			icon.setVisibility(iconBitmap != null ? View.VISIBLE : View.GONE);
		}
	}

	public boolean onLongClick(View v)
	{
		if (longPressAction == null)
			return false;

		longPressAction.run();
		return true;
	}
}
