package com.cyreno.solitaire;

/** The actions of the toolbar's buttons. */
public interface ToolbarListener
{
	void settings();

	void hints();

	void undo();

	void play();

	void crossPromo();

	void google();

	void winning();

	void daily();

	void autoComplete();
}
