package com.cyreno.solitaire;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * After a win the cards leave the foundations, from the kings down, a card thrown every quarter
 * second sideways and bouncing on the bottom of the table until it is off the side. The table
 * takes no touch meanwhile (Solitaire.blocked) except the one that stops it; then the
 * congratulations follow.
 */
public class WinningAnimation
{
	private static final float	GRAVITY		= 0.00004f;	// px per ms², times the card height
	private static final float	BOUNCE		= 0.75f;
	private static final int	FRAME_MS	= 16;
	private static final int	LAUNCH_MS	= 250;		// a card thrown every quarter second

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
	private long				sinceLaunch	= LAUNCH_MS;
	private final ArrayList<Flight> flights	= new ArrayList<Flight>();
	private boolean				killing;
	private boolean				done;

	/** A card in the air. */
	private static class Flight
	{
		Card	card;
		float	x, y, vx, vy;
	}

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
				Flight fl = new Flight();
				fl.card = f.get(i);
				fl.card.setVisibility(View.VISIBLE);
				fl.card.bringToFront();
				fl.x = fl.card.getCardX();
				fl.y = fl.card.getCardY();
				float h = fl.card.getH();
				fl.vx = (random.nextBoolean() ? 1 : -1) * h * (0.003f + random.nextFloat() * 0.003f);
				fl.vy = -h * random.nextFloat() * 0.004f;
				flights.add(fl);
				return true;
			}
		}
		return false;
	}

	private void step(long ms)
	{
		sinceLaunch += ms;
		boolean more = next < 52;
		if (sinceLaunch >= LAUNCH_MS && more)
		{
			sinceLaunch = 0;
			more = launchNext();
		}
		if (flights.isEmpty() && !more)
		{
			finish();
			return;
		}

		for (int k = flights.size() - 1; k >= 0; k--)
		{
			Flight fl = flights.get(k);
			Card c = fl.card;
			View table = (View) c.getParent();
			int bottom = (table != null && table.getHeight() > 0) ? table.getHeight() : Solitaire.height;
			int right = (table != null && table.getWidth() > 0) ? table.getWidth() : Solitaire.width;
			float h = c.getH();

			fl.vy += GRAVITY * h * ms;
			fl.x += fl.vx * ms;
			fl.y += fl.vy * ms;
			if (fl.y + h > bottom)
			{
				fl.y = bottom - h;
				fl.vy = -fl.vy * BOUNCE;
			}
			c.setLocation(Math.round(fl.x), Math.round(fl.y));

			if (fl.x + c.getW() < 0 || fl.x > right)
			{
				c.setVisibility(View.INVISIBLE);
				flights.remove(k);
			}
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
