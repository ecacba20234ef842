package com.cyreno.solitaire;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * One hint: a move the player can make, shown by copies of the cards sliding from the source pile
 * to the destination pile (or glowing in place). A draw hint shows a card back going from the
 * stock to the waste; a recycle hint (no cards, waste to stock) a card back going back.
 */
public class HintMove
{
	public Card[] cards;
	public CardStack sourceStack;
	public CardStack destStack;
	public boolean isRecycleHint;

	private final Card[] originals;
	private final ViewGroup layout;
	private AnimationListener listener;
	private ObjectAnimator[] glows;

	public HintMove(CardGroup cg, CardStack source, CardStack dest, ImageManager im, Context context, ViewGroup vg)
	{
		sourceStack = source;
		destStack = dest;
		layout = vg;
		isRecycleHint = source instanceof Waste && dest instanceof Stock;

		if (cg.size() == 0 && source.getLastCard() != null)
			cg = new CardGroup(source.getLastCard());
		originals = cg.getCards().toArray(new Card[0]);

		boolean backs = source instanceof Stock || isRecycleHint;
		cards = new Card[originals.length];
		for (int i = 0; i < originals.length; i++)
		{
			cards[i] = new Card(context, im, originals[i].getSuit(), originals[i].getRank());
			cards[i].setShowFront(!backs);
		}
	}

	public void setAnimationListener(AnimationListener l)
	{
		listener = l;
	}

	private void show()
	{
		for (int i = 0; i < cards.length; i++)
		{
			Card c = cards[i];
			if (c.getParent() == null)
				layout.addView(c, new AbsoluteLayout.LayoutParams(c.getW(), c.getH(), originals[i].getCardX(), originals[i].getCardY()));
			c.setLocation(originals[i].getCardX(), originals[i].getCardY());
			c.bringToFront();
		}
	}

	/**
	 * Slides the copies to the destination; the last one tells the listener when it is there.
	 */
	public void animateHint()
	{
		show();
		int dx = destStack.getStackX();
		int dy = (destStack instanceof Tableau) ? destStack.newCardY() : destStack.getStackY();
		if (destStack instanceof Waste)
			dx = ((Waste) destStack).cardX(destStack.size());

		for (int i = 0; i < cards.length; i++)
		{
			boolean last = i == cards.length - 1;
			cards[i].hint = last;
			cards[i].setAnimationListener(last ? listener : null);
			cards[i].animateToDest(dx, dy + i * (destStack instanceof Tableau ? Tableau.faceUpGap() : 0));
		}
	}

	/**
	 * Makes the copies pulse where the cards lie, over and over when repeat, else once.
	 */
	public void animateGlowOnly(boolean repeat)
	{
		show();
		glows = new ObjectAnimator[cards.length];
		for (int i = 0; i < cards.length; i++)
		{
			glows[i] = ObjectAnimator.ofFloat(cards[i], "alpha", 1f, 0.2f, 1f);
			glows[i].setDuration(900);
			glows[i].setRepeatCount(repeat ? ValueAnimator.INFINITE : 0);
			glows[i].start();
		}
	}

	/**
	 * Takes the copies off the table.
	 */
	public void remove(ViewGroup vg)
	{
		if (glows != null)
		{
			for (ObjectAnimator a : glows)
				a.cancel();
			glows = null;
		}
		for (Card c : cards)
		{
			c.setAnimationListener(null);
			c.terminate();
			if (c.getParent() != null)
				vg.removeView(c);
		}
	}
}
