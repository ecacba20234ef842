package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

/**
 * Base of the library's full-screen popups: a dimmed layer over the main view group
 * (SFLApp.getMainViewGroup()) whose children are placed absolutely. show() fades it in, the back
 * key or removePopupView() fades it out. Subclasses place their views in layoutViews whenever the
 * size changes.
 */
public class SFLPopupView extends AbsoluteLayout
{
	private static final int FADE_MILLIS = 200;
	private static final int DIM_COLOR = Color.argb(153, 0, 0, 0);

	protected Context context;
	protected boolean isPortrait = true;

	private boolean removing;

	public SFLPopupView(Context context)
	{
		super(context);
		this.context = context;
		setBackgroundColor(DIM_COLOR);
		// touches stop here instead of reaching the game below
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void show()
	{
		ViewGroup parent = SFLApp.getMainViewGroup();
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		requestFocus();
		setAlpha(0f);
		animate().alpha(1f).setDuration(FADE_MILLIS).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				onShowAnimationFinished();
			}
		});
	}

	public void removePopupView()
	{
		if (removing || getParent() == null)
		{
			return;
		}
		removing = true;
		animate().cancel();
		animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				if (getParent() != null)
				{
					((ViewGroup) getParent()).removeView(SFLPopupView.this);
				}
				removing = false;
				onRemovePopupViewFinished();
			}
		});
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		isPortrait = h >= w;
		// placed after this layout pass, so the new layout params are taken up
		post(new Runnable()
		{
			@Override
			public void run()
			{
				layoutViews(w, h, true);
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	protected void setAbsParams(TextView view, int x, int y, int width, int height)
	{
		Shared.setAbsParams(view, x, y, width, height);
	}

	protected void layoutViews(int w, int h, boolean sizeChanged)
	{
	}

	protected void onShowAnimationFinished()
	{
	}

	protected void onRemovePopupViewFinished()
	{
	}

	/**
	 * The back key closes the popup; true when handled.
	 */
	protected boolean onBackPressed()
	{
		removePopupView();
		return true;
	}
}
