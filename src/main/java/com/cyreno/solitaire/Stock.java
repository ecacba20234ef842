package com.cyreno.solitaire;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The face-down cards left after the deal. Its top card is at index 0: draws take cards from the
 * front, and the waste turned back comes in with its first card in front again.
 */
public class Stock extends CardStack
{
	public Stock(Context context, ImageManager im, int idx, Stack<Move> u)
	{
		super(context, im.STOCKSPOT, im, idx, u);
	}

	/**
	 * Puts a dealt card on top of the stock.
	 */
	public void addFromDeal(Card c)
	{
		c.setShowFront(false);
		addToFront(c);
	}

	/**
	 * Shows the red X on the empty stock when no more passes are allowed, else the plain spot.
	 */
	public void needRedX()
	{
		spot = imageManager.getSpot(Score.stockBlocked() ? imageManager.REDXSPOT : imageManager.STOCKSPOT);
		invalidate();
	}

	public void noRedX()
	{
		spot = imageManager.getSpot(imageManager.STOCKSPOT);
		invalidate();
	}

	/**
	 * A card of the waste turned back: it goes under the cards already here, face down.
	 */
	@Override
	public void animateAdd(Card c, boolean undo)
	{
		c.setShowFront(false);
		super.animateAdd(c, undo);
	}

	/**
	 * Undoing a draw puts the drawn cards back on top in the order they were drawn.
	 */
	@Override
	public void undoAdd(ArrayList<Card> cl)
	{
		if (cards == null)
			return;
		for (int i = cl.size() - 1; i >= 0; i--)
		{
			Card c = cl.get(i);
			c.setShowFront(false);
			addToFront(c);
			c.animateToDest(x, y);
		}
	}

	/**
	 * Nothing is played onto the stock.
	 */
	@Override
	public boolean add(CardGroup cg, boolean animate)
	{
		return false;
	}
}
