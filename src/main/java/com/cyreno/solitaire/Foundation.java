package com.cyreno.solitaire;

import android.content.Context;

import java.util.Stack;

/**
 * One of the four piles built up by suit from the ace to the king.
 */
public class Foundation extends CardStack
{
	public Foundation(Context context, ImageManager im, int idx, Stack<Move> u)
	{
		super(context, im.FOUNDATIONSPOT, im, idx, u);
	}

	boolean accepts(CardGroup cg)
	{
		Card c = cg.getFirst();
		if (cg.size() != 1 || c == null || cg.getStack() == this)
			return false;

		Card last = getLastCard();
		if (last == null)
			return c.getRank() == 1;

		return last.getSuit() == c.getSuit() && c.getRank() == last.getRank() + 1;
	}

	@Override
	public boolean add(CardGroup cg, boolean animate)
	{
		if (!accepts(cg))
			return false;

		Card c = cg.getFirst();
		CardStack from = c.getStack();
		if (from != null)
			undos.push(new Move(from.getIndex(), getIndex(), 1));
		c.setShowFront(true);

		if (animate)
		{
			// MWView finishes the card's arrival with its glow and particles.
			c.movingToFoundation = !(from instanceof Foundation);
			animateAdd(c, true);
		}
		else
		{
			add(c);
			c.setLocation(x, y);
			c.bringToFront();
		}

		if (from != null)
			Score.moveMade(from.getIndex(), getIndex(), Tableau.isCounted(from, this));
		return true;
	}

	@Override
	public void repaint()
	{
		if (cards != null)
		{
			for (Card c : cards)
			{
				c.setLocation(x, y);
				c.bringToFront();
			}
		}
	}

	/**
	 * Only the top card is taken from a foundation.
	 */
	@Override
	public CardGroup getCardGroup(Card c)
	{
		return new CardGroup(getLastCard());
	}
}
