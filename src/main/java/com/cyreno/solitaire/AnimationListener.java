package com.cyreno.solitaire;

/**
 * Told when a card has reached the destination of its animation (Card.animateToDest).
 */
public interface AnimationListener
{
	void animationFinished(Card c);
}
