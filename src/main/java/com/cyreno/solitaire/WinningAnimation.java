package com.cyreno.solitaire;

import android.animation.TimeAnimator;
import android.view.View;

import java.util.Random;

/**
 * After a win the cards leave the foundations one at a time, from the kings down, each thrown
 * sideways and bouncing on the bottom of the table until it is off the side. The table takes no
 * touch meanwhile (Solitaire.blocked) except the one that stops it.
 */
public class WinningAnimation
{
	private static final float	GRAVITY	= 0.0025f;	// px per ms², times the card height
	private static final float	BOUNCE	= 0.75f;

	private final Foundation[]	foundations;
	private final Random		random;
	private final TimeAnimator	animator	= new TimeAnimator();
	private int					next;
	private Card				flying;
	private float				fx, fy, vx, vy;
	private boolean				killing;

	private WinningAnimation(Card[] c, Foundation[] f, long seed)
	{
		foundations = f;
		random = new Random(seed);
	}

	/**
	 * Starts a throw with its own random directions and speeds.
	 */
	public static WinningAnimation generateRandomAnimation(Card[] cards, Foundation[] foundations)
	{
		WinningAnimation wa = new WinningAnimation(cards, foundations, System.nanoTime());
		wa.start();
		return wa;
	}

	private void start()
	{
		Solitaire.blocked = true;
		animator.setTimeListener(new TimeAnimator.TimeListener()
		{
			public void onTimeUpdate(TimeAnimator a, long total, long delta)
			{
				step(Math.min(delta, 50));
			}
		});
		animator.start();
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
				flying.bringToFront();
				fx = flying.getCardX();
				fy = flying.getCardY();
				float h = flying.getH();
				vx = (random.nextBoolean() ? 1 : -1) * h * (0.0015f + random.nextFloat() * 0.003f);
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

	private void finish()
	{
		animator.end();
		Solitaire.blocked = false;
	}

	/**
	 * True once the animation was stopped by a touch.
	 */
	public boolean killingWinAnimation()
	{
		return killing;
	}

	/**
	 * Stops it and puts the cards back on the foundations.
	 */
	public void stopAnimation()
	{
		killing = true;
		animator.setTimeListener(null);
		finish();
		for (Foundation f : foundations)
		{
			for (Card c : f.getCards())
				c.setVisibility(View.VISIBLE);
			f.repaint();
		}
	}
}
