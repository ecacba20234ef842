package com.cyreno.solitaire;

/**
 * One card of a saved game: its deal position (index into Deck.cards), suit and rank, the pile it
 * lies in (MWView.allStacks index), its place in that pile (0 the bottom) and 1 when face up.
 */
public class SaveGameCard
{
	public final int cardIndex;
	public final int suit;
	public final int rank;
	public final int stackIndex;
	public final int cardIndexInStack;
	public final int front;

	public SaveGameCard(int cardIndex, int suit, int rank, int stackIndex, int cardIndexInStack, int front)
	{
		this.cardIndex			= cardIndex;
		this.suit				= suit;
		this.rank				= rank;
		this.stackIndex			= stackIndex;
		this.cardIndexInStack	= cardIndexInStack;
		this.front				= front;
	}
}
