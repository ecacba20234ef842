package com.cyreno.sfl.animation;

import android.animation.TimeInterpolator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Makes view property animations and keeps the running ones, so they can be ended per view or all at once. */
public class MWViewPropertyAnimatorManager
{
	/** When set, animations skip their frames: each view is put in its end state and the completion runs. */
	public static boolean useFallback = false;

	private static MWViewPropertyAnimatorManager sharedInstance;

	private final List<MWViewPropertyAnimator> running = new ArrayList<MWViewPropertyAnimator>();

	public static MWViewPropertyAnimatorManager getSharedInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new MWViewPropertyAnimatorManager();
		return sharedInstance;
	}

	/** A new animation of the view; a null interpolator means linear; the name is for logs. */
	public MWViewPropertyAnimator makeAnimation(View view, TimeInterpolator interpolator, String name)
	{
		return new MWViewPropertyAnimator(this, view, interpolator, name);
	}

	public void endAllAnimationsOnView(View view)
	{
		for (MWViewPropertyAnimator a : new ArrayList<MWViewPropertyAnimator>(running))
		{
			if (a.getView() == view)
				a.end();
		}
	}

	/** Ends every running animation, each in its end state. */
	public void stopAnimations()
	{
		for (MWViewPropertyAnimator a : new ArrayList<MWViewPropertyAnimator>(running))
			a.end();
	}

	void started(MWViewPropertyAnimator a)
	{
		running.add(a);
	}

	void finished(MWViewPropertyAnimator a)
	{
		running.remove(a);
	}
}
