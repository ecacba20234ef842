package com.cyreno.solitaire;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * One of the seven table piles. It takes a card one rank lower than its top card and of the other
 * colour, or a king when empty; the cards below the top ones lie face down and the top one is
 * turned up as soon as it is uncovered.
 */
public class Tableau extends CardStack
{
	public Tableau(Context context, ImageManager im, int idx, Stack<Move> u)
	{
		super(context, im.TABLEAUSPOT, im, idx, u);
	}

	static int faceUpGap()
	{
		return ImageManager.getCardH() / 4;
	}

	static int faceDownGap()
	{
		return ImageManager.getCardH() / 8;
	}

	/**
	 * The y of the card at index i, each card fanned below the one under it.
	 */
	int cardY(int i)
	{
		int cy = y;
		for (int j = 0; j < i && j < size(); j++)
			cy += cards.get(j).getShowFront() ? faceUpGap() : faceDownGap();
		return cy;
	}

	@Override
	public int newCardY()
	{
		return cardY(size());
	}

	@Override
	public void repaint()
	{
		if (cards != null)
		{
			for (int i = 0; i < cards.size(); i++)
			{
				Card c = cards.get(i);
				c.setLocation(x, cardY(i));
				c.bringToFront();
			}
		}
	}

	boolean accepts(CardGroup cg)
	{
		Card first = cg.getFirst();
		if (first == null || cg.getStack() == this || !first.getShowFront())
			return false;

		Card last = getLastCard();
		if (last == null)
			return first.getRank() == 13;

		return last.getShowFront() && last.getRank() == first.getRank() + 1
				&& last.getSuit() % 2 != first.getSuit() % 2;
	}

	@Override
	public boolean add(CardGroup cg, boolean animate)
	{
		if (!accepts(cg))
			return false;

		CardStack from = cg.getStack();
		boolean wasEmpty = size() == 0;
		if (from != null)
			undos.push(new Move(from.getIndex(), getIndex(), cg.size()));

		for (Card c : new ArrayList<Card>(cg.getCards()))
		{
			if (animate)
				animateAdd(c, true);
			else
				add(c);
		}
		if (!animate)
			repaint();

		if (from != null)
			Score.moveMade(from.getIndex(), getIndex(), !wasEmpty || isCounted(from, this));
		return true;
	}

	/**
	 * Turns up the card left on top, and records the turn on the undo stack after the move that
	 * uncovered it.
	 */
	@Override
	public void remove(Card c)
	{
		super.remove(c);

		Card last = getLastCard();
		if (last != null && !last.getShowFront() && !Score.loadingGame)
		{
			last.setShowFrontAnimate(true);
			undos.push(new Move(getIndex(), getIndex(), 1));
			Score.cardTurned();
		}
	}

	/**
	 * The card and all the cards on it.
	 */
	@Override
	public CardGroup getCardGroup(Card c)
	{
		CardGroup cg = new CardGroup();
		int i = cards.indexOf(c);
		if (i < 0)
			return cg;
		for (; i < cards.size(); i++)
			cg.add(cards.get(i));
		return cg;
	}

	/**
	 * As MWView counts moves: neither a move between foundations nor a king moved between a pile it
	 * leaves empty and an empty pile.
	 */
	static boolean isCounted(CardStack from, CardStack to)
	{
		if (from instanceof Foundation && to instanceof Foundation)
			return false;
		if (from instanceof Tableau && to instanceof Tableau)
		{
			if (from.size() == 0 && to.size() > 0 && to.get(0).getRank() == 13)
				return false;
			if (to.size() == 0 && from.size() > 0 && from.get(0).getRank() == 13)
				return false;
		}
		return true;
	}
}
