package com.cyreno.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * The match bar: the time left as a filling bar, the opponent's name and score on the left and the
 * player's on the right. It slides up or down with the toolbar.
 */
public class MWProgressBar extends View
{
	private static final int	FRAME_MS	= 16;

	private int					max			= 100;
	private int					progress;
	private String				leftText	= "";
	private String				rightText	= "";
	private boolean				leftBold;
	private boolean				rightBold;
	private boolean				inMotion;
	private final Handler		handler		= new Handler(Looper.getMainLooper());
	private final Paint			paint		= new Paint(Paint.ANTI_ALIAS_FLAG);

	public MWProgressBar(Context context)
	{
		super(context);
	}

	public void setMax(int m)
	{
		max = Math.max(1, m);
		invalidate();
	}

	public void setProgress(int p)
	{
		progress = Math.max(0, Math.min(max, p));
		invalidate();
	}

	public void setLeftText(String text, boolean bold)
	{
		leftText = text;
		leftBold = bold;
		invalidate();
	}

	public void setRightText(String text, boolean bold)
	{
		rightText = text;
		rightBold = bold;
		invalidate();
	}

	/**
	 * Back to an empty bar with no names, for the next match.
	 */
	public void reset()
	{
		progress = 0;
		leftText = "";
		rightText = "";
		invalidate();
	}

	public boolean isInMotion()
	{
		return inMotion;
	}

	/**
	 * Slides the bar from y fromY to y toY by step pixels a frame (negative upwards).
	 */
	public void animateToDest(final int fromY, final int toY, final int step)
	{
		final ViewGroup.LayoutParams lp = getLayoutParams();
		if (!(lp instanceof AbsoluteLayout.LayoutParams) || step == 0)
			return;

		final AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) lp;
		alp.y = fromY;
		setLayoutParams(alp);
		inMotion = true;
		handler.post(new Runnable()
		{
			public void run()
			{
				int y = alp.y + step;
				boolean done = (step > 0) ? y >= toY : y <= toY;
				alp.y = done ? toY : y;
				setLayoutParams(alp);
				if (done)
					inMotion = false;
				else
					handler.postDelayed(this, FRAME_MS);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(200, 0, 0, 0));
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(Color.rgb(40, 160, 60));
		canvas.drawRect(0, 0, w * (float) progress / max, h, paint);

		paint.setColor(Color.WHITE);
		paint.setTextSize(h * 0.5f);
		float ty = h / 2f - (paint.descent() + paint.ascent()) / 2;
		paint.setTypeface(leftBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(leftText, h * 0.3f, ty, paint);
		paint.setTypeface(rightBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(rightText, w - h * 0.3f, ty, paint);
	}
}
