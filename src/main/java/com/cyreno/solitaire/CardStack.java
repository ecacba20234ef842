/*
 * Models one pile of cards as an Android view: it keeps an ordered list of cards, a top-left
 * corner and a placeholder bitmap that onDraw paints. A card belongs to one stack at a time: add
 * and addToFront insert the card, point it at this stack, then take it out of its old stack.
 * Animated moves go through animateAdd. moveToStack records a whole-stack move on the shared undo
 * stack. setLocation stores the corner and calls repaint, which snaps every card to it.
 */
package com.cyreno.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Stack;

public class CardStack extends View
{
	/**
	 * Card size shared by all stacks. Each constructor overwrites it from ImageManager, so the
	 * last stack built sets the size for all.
	 */
	protected static int	w						= 43;
	protected static int	h						= 64;

	protected int			x;
	protected int			y;

	private int				index;
	protected Bitmap		spot;

	private final Paint		spotPaint				= new Paint();

	protected ArrayList<Card>	cards;
	protected ImageManager	imageManager;

	/**
	 * Undo history shared with the caller; moveToStack pushes onto it.
	 */
	protected Stack<Move> undos;

	/**
	 * After this, size returns 0 and onDraw draws nothing. add, get and getCardIndex use the list
	 * without a null check and must not be called afterwards.
	 */
	public void terminate()
	{
		spot	 = null;
			
		cards = null;
	}
	
	public final int getCardIndex(Card c)
	{
		return cards.indexOf(c);
	}
	
	public final Card getLastCard()
	{
		return (cards == null || cards.size() == 0 ? null : cards.get(cards.size() - 1));
	}
	
	public final int getIndex()
	{
		return index;
	}
	
	public void clear()
	{
		if(cards != null)
		{
			for(Card card : cards)
				card.setStack(null);

			cards.clear();
		}
	}
		
	public void refreshLocation()
	{
		setLocation(x, y);
		
		repaint();	
	}

	public CardStack(Context context, int spotID, ImageManager im, int idx, Stack<Move> u)
	{
		super(context);
	
		undos		= u;
		index		= idx;
		imageManager 	= im;
		
		w			= ImageManager.getCardW();
		h			= ImageManager.getCardH();
		
		cards 		= new ArrayList<Card>();

		spot 		= imageManager.getSpot(spotID);
	}

	/**
	 * Moves each card to (x, y) but does not invalidate this view.
	 */
	public void repaint()
	{
		if(cards != null)
		{
			for(Card c : cards)
				c.setLocation(x, y);
		}
	}
		
	public void animateAdd(Card c, boolean undo)
	{
		// destY is read before add, so a newCardY that depends on the current cards sees the stack
		// without this card.
		int destY = newCardY();
		
		add(c);
		c.animateToDest(x, destY);
	}

	public final void moveToStack(CardStack stack)
	{
		int cnt = size();
		
		// One Move records the whole count: moving 3 cards from stack 2 to stack 5 pushes Move(2,
		// 5, 3).
		Move move = new Move(getIndex(), stack.getIndex(), cnt);
		
		undos.push(move);
		
		for(int i = 0;i < cnt;i++)
		{
			Card c = cards.get(i);
			
			// Detaching first stops stack.add from calling remove on this list while the loop
			// walks it by index. The list is cleared in one step afterwards.
			c.setStack(null);
			
			stack.animateAdd(c, false);
		}
	
		cards.clear();
	}
		
	public int newCardY()
	{
		return y;
	}

	public final int size()
	{
		return (cards == null ? 0 : cards.size());
	}
	
	public final ArrayList<Card> getCards()
	{
		return cards;
	}
  
	public void remove(Card c)
	{
		if(cards != null)
			cards.remove(c);
	}
	
	/**
	 * Requires at least one card, since getLastCard returns null on an empty stack.
	 */
	public final void unflipCard()
	{
		getLastCard().setShowFrontAnimate(false);
		repaint();
		Score.undoFromTableau();
	}
	
	public void undoAdd(ArrayList<Card> cl)
	{
		if(cards != null)
		{
			for(Card c : cl)
				animateAdd(c, false);
		}
	}

	public final void undoAdd(CardGroup cg)
	{
		int destY = newCardY();		
		ArrayList<Card> cl = cg.getCards();

		for(Card c : cl)
			add(c);
		
		cg.animateToDest(getStackX(), destY);
	}

	protected final void addToFront(Card c)
	{
		CardStack cs = c.getStack();
		
		cards.add(0, c);
		c.setStack(this);
		
		if(cs != null)
			cs.remove(c);
	}
		
	/**
	 * If the card already sits here, remove drops its first, earlier occurrence, so the card ends
	 * up on top.
	 */
	public void add(Card c)
	{
		CardStack cs = c.getStack();

		cards.add(c);
		c.setStack(this);

		if(cs != null)
			cs.remove(c);
	}
	
	public boolean add(CardGroup cg, boolean animate)
	{
		for(Card c : cg.getCards())
		{			
			if(animate)
				animateAdd(c, true);
			else
				add(c);
		}

		return true;
	}
	
	public final Card get(int i)
	{
		return cards.get(i);
	}

	public CardGroup getCardGroup(Card c)
	{
		CardGroup cg = new CardGroup();

		cg.add(cards.get(0));
		
		return cg;
	}
	
	public final int getW()
	{
		return w;
	}

	public final int getH()
	{
		return h;
	}

	public final int getStackX()
	{
		return x;
	}

	public final int getStackY()
	{
		return y;
	}

	public void setLocation(int x, int y)
	{
		this.x	= x;
		this.y	= y;

		repaint();
	}
	
	public boolean intersects(Rect r)
	{
 		return Rect.intersects(getRect(), r);	
	}
	
	public Rect getRect()
	{
		return new Rect(x, y, x+w, y+h);
	}
	
	/**
	 * Bounds are inclusive: with x = 10 and w = 43, any touch from 10 to 53 counts.
	 */
	public boolean hit(float x, float y)
	{
		return x >= this.x && x <= this.x+w &&
			   y >= this.y && y <= this.y+h;
	}

	public boolean allCardsShowingFront()
	{
		for(Card card : cards)
		{
			if(card.getShowFront() == false)
				return false;
		}

		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		if(spot != null)
			canvas.drawBitmap(spot, x, y, spotPaint);
	}
}
