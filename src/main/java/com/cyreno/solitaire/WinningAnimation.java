package com.cyreno.solitaire;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Random;

/**
 * After a win the cards leave the foundations one at a time, from the kings down, each thrown
 * sideways and bouncing on the bottom of the table until it is off the side. The table takes no
 * touch meanwhile (Solitaire.blocked) except the one that stops it.
 */
public class WinningAnimation
{
	private static final float	GRAVITY		= 0.00004f;	// px per ms², times the card height
	private static final float	BOUNCE		= 0.75f;
	private static final int	FRAME_MS	= 16;

	private final Foundation[]	foundations;
	private final Random		random;

	private final Handler		handler		= new Handler(Looper.getMainLooper());
	private final Runnable		frame		= new Runnable()
	{
		public void run()
		{
			step(FRAME_MS);
			if (!done)
				handler.postDelayed(this, FRAME_MS);
		}
	};
	private int					next;
	private Card				flying;
	private float				fx, fy, vx, vy;
	private boolean				killing;
	private boolean				done;

	private WinningAnimation(Foundation[] f, long seed)
	{
		foundations = f;
		random = new Random(seed);
	}

	/**
	 * Starts a throw with its own random directions and speeds; the cards are those on the
	 * foundations.
	 */
	public static WinningAnimation generateRandomAnimation(Card[] cards, Foundation[] foundations)
	{
		WinningAnimation wa = new WinningAnimation(foundations, System.nanoTime());
		wa.start();
		return wa;
	}

	private void start()
	{
		Solitaire.blocked = true;
		handler.post(frame);
	}

	private boolean launchNext()
	{
		// kings first: the top card of each foundation in turn
		while (next < 52)
		{
			Foundation f = foundations[next % 4];
			int i = f.size() - 1 - next / 4;
			next++;
			if (i >= 0)
			{
				flying = f.get(i);
				flying.setVisibility(View.VISIBLE);
				flying.bringToFront();
				fx = flying.getCardX();
				fy = flying.getCardY();
				float h = flying.getH();
				vx = (random.nextBoolean() ? 1 : -1) * h * (0.003f + random.nextFloat() * 0.003f);
				vy = -h * random.nextFloat() * 0.004f;
				return true;
			}
		}
		return false;
	}

	private void step(long ms)
	{
		if (flying == null && !launchNext())
		{
			finish();
			return;
		}

		View table = (View) flying.getParent();
		int bottom = (table != null && table.getHeight() > 0) ? table.getHeight() : Solitaire.height;
		int right = (table != null && table.getWidth() > 0) ? table.getWidth() : Solitaire.width;
		float h = flying.getH();

		vy += GRAVITY * h * ms;
		fx += vx * ms;
		fy += vy * ms;
		if (fy + h > bottom)
		{
			fy = bottom - h;
			vy = -vy * BOUNCE;
		}
		flying.setLocation(Math.round(fx), Math.round(fy));

		if (fx + flying.getW() < 0 || fx > right)
		{
			flying.setVisibility(View.INVISIBLE);
			flying = null;
		}
	}

	/**
	 * Once: the table takes touches again and the congratulations follow.
	 */
	private void finish()
	{
		if (done)
			return;
		done = true;
		handler.removeCallbacks(frame);
		Solitaire.blocked = false;
		if (Solitaire.mwview != null)
			Solitaire.mwview.showCongratsScreen();
	}

	/**
	 * True once the animation was stopped by a touch.
	 */
	public boolean killingWinAnimation()
	{
		return killing;
	}

	/**
	 * Stops it and puts the cards back on the foundations; once it has ended, nothing is left to do.
	 */
	public void stopAnimation()
	{
		killing = true;
		if (done)
			return;
		finish();
		for (Foundation f : foundations)
		{
			for (Card c : f.getCards())
				c.setVisibility(View.VISIBLE);
			f.repaint();
		}
	}
}
