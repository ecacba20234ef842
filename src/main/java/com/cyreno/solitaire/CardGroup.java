package com.cyreno.solitaire;

import java.util.ArrayList;

/**
 * Cards picked up and moved together, in pile order (the first is the lowest). The group's pile
 * is the pile of its first card.
 */
public class CardGroup
{
	public ArrayList<Card> cards = new ArrayList<Card>();

	public CardGroup()
	{
	}

	public CardGroup(Card c)
	{
		add(c);
	}

	public void add(Card c)
	{
		if (c != null)
			cards.add(c);
	}

	public void add(ArrayList<Card> cl)
	{
		for (Card c : cl)
			add(c);
	}

	public ArrayList<Card> getCards()
	{
		return cards;
	}

	public int size()
	{
		return cards.size();
	}

	public Card getFirst()
	{
		return cards.isEmpty() ? null : cards.get(0);
	}

	public CardStack getStack()
	{
		Card c = getFirst();
		return c == null ? null : c.getStack();
	}

	public void bringToFront()
	{
		for (Card c : cards)
			c.bringToFront();
	}

	/**
	 * Drags the group: the first card to (x, y), the others fanned below it as in a tableau.
	 */
	public void setLocation(int x, int y)
	{
		int gap = Tableau.faceUpGap();
		for (int i = 0; i < cards.size(); i++)
			cards.get(i).setLocation(x, y + i * gap);
	}

	/**
	 * Slides the group to (x, y), the others fanned below the first as in a tableau.
	 */
	public void animateToDest(int x, int y)
	{
		int gap = (getStack() instanceof Tableau) ? Tableau.faceUpGap() : 0;
		for (int i = 0; i < cards.size(); i++)
			cards.get(i).animateToDest(x, y + i * gap);
	}

	/**
	 * Slides each card back to its place in its own pile.
	 */
	public void animateToDest()
	{
		for (Card c : cards)
		{
			CardStack s = c.getStack();
			if (s == null)
				continue;

			int i = c.getStackIndex();
			int cx = s.getStackX();
			int cy = s.getStackY();
			if (s instanceof Tableau)
				cy = ((Tableau) s).cardY(i);
			else if (s instanceof Waste)
				cx = ((Waste) s).cardX(i);
			c.animateToDest(cx, cy);
		}
	}
}
