package com.cyreno.solitaire;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The cards drawn from the stock, face up; the top three are fanned to the right.
 */
public class Waste extends CardStack
{
	public Waste(Context context, ImageManager im, int idx, Stack<Move> u)
	{
		super(context, 0, im, idx, u);
	}

	int cardX(int i)
	{
		int first = Math.max(0, size() - 3);
		return i <= first ? x : x + (i - first) * ImageManager.getCardW() / 4;
	}

	@Override
	public void repaint()
	{
		if (cards != null)
		{
			for (int i = 0; i < cards.size(); i++)
			{
				Card c = cards.get(i);
				c.setLocation(cardX(i), y);
				c.bringToFront();
			}
		}
	}

	private void fan(Card moving)
	{
		for (int i = 0; i < size(); i++)
		{
			Card c = cards.get(i);
			if (c != moving && !c.animating)
				c.setLocation(cardX(i), y);
			else if (c != moving)
				c.animateToDest(cardX(i), y);
		}
	}

	private void place(Card c)
	{
		add(c);
		c.setShowFront(true);
		fan(c);
		c.animateToDest(cardX(size() - 1), y);
	}

	/**
	 * Draws the group from the stock (the first card drawn lies lowest).
	 */
	@Override
	public boolean add(CardGroup cg, boolean animate)
	{
		CardStack from = cg.getStack();
		if (!(from instanceof Stock) || cg.size() == 0)
			return false;

		undos.push(new Move(from.getIndex(), getIndex(), cg.size()));
		for (Card c : new ArrayList<Card>(cg.getCards()))
			place(c);
		Score.moveMade(from.getIndex(), getIndex(), true);
		return true;
	}

	/**
	 * With draw true, a card drawn from the stock (the move is recorded); else a card given back
	 * by an undo.
	 */
	@Override
	public void animateAdd(Card c, boolean draw)
	{
		CardStack from = c.getStack();
		if (draw && from instanceof Stock)
		{
			undos.push(new Move(from.getIndex(), getIndex(), 1));
			Score.moveMade(from.getIndex(), getIndex(), true);
		}
		place(c);
	}

	@Override
	public void remove(Card c)
	{
		super.remove(c);
		if (cards != null)
			fan(null);
	}

	/**
	 * Only the top card is played from the waste.
	 */
	@Override
	public CardGroup getCardGroup(Card c)
	{
		return new CardGroup(getLastCard());
	}
}
