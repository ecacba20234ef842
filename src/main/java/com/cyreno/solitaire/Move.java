package com.cyreno.solitaire;

/**
 * One entry of the undo stack, or one step of a winning deal's solution. Stack indexes are those of
 * MWView.allStacks: tableaus 0-6, foundations 7-10, stock 11, waste 12. A move whose fromStack
 * equals its toStack records a tableau card turned face up.
 *
 * Solution steps carry a type that SolutionPlayer plays: 0 cards from tableau to tableau, 1 the
 * waste card to a tableau or foundation, 2 the waste turned back into the stock, 3 a draw from the
 * stock, 4 a tableau card to a foundation, 5 a foundation card back to a tableau.
 */
public class Move
{
	public static final int TABLEAU_TO_TABLEAU		= 0;
	public static final int FROM_WASTE				= 1;
	public static final int RECYCLE					= 2;
	public static final int DRAW					= 3;
	public static final int TABLEAU_TO_FOUNDATION	= 4;
	public static final int FOUNDATION_TO_TABLEAU	= 5;

	public int type;
	public int fromStack;
	public int toStack;
	public int count;

	public Move(int from, int to, int cnt)
	{
		fromStack	= from;
		toStack		= to;
		count		= cnt;
	}

	public Move(int t, int from, int to, int cnt)
	{
		this(from, to, cnt);
		type = t;
	}
}
