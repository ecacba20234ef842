/*
 * Animates a view's alpha, its translation along a quadratic curve, or both, by driving a
 * ValueAnimator from 0 to 1. Callers chain the setters before start. The animator registers with
 * its manager on start and is removed when it finishes. Both end() and the animator's own end lead
 * into finish, which puts the view in its end state and runs the completion once.
 */
package com.cyreno.sfl.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** One animation of a view's alpha and position (along a quadratic curve), built by chained calls. */
public class MWViewPropertyAnimator
{
	private final MWViewPropertyAnimatorManager manager;
	private final View view;
	private final TimeInterpolator interpolator;
	private final String name;
	/**
	 * In milliseconds; this value is used unless setDuration is called before start.
	 */
	private int duration = 300;
	private boolean animateAlpha;
	private float fromAlpha;
	private float toAlpha;
	private Point curveStart;
	private Point curveControl;
	private Point curveEnd;
	private Runnable completion;
	private ValueAnimator animator;
	/**
	 * Guards finish so that the end state, the manager removal and the completion happen once,
	 * even if end() and onAnimationEnd both reach it.
	 */
	private boolean finished;

	MWViewPropertyAnimator(MWViewPropertyAnimatorManager manager, View view, TimeInterpolator interpolator, String name)
	{
		this.manager = manager;
		this.view = view;
		this.interpolator = interpolator;
		this.name = name;
	}

	public View getView()
	{
		return view;
	}

	public MWViewPropertyAnimator setDuration(int millis)
	{
		duration = millis;
		return this;
	}

	/** Fades from fromAlpha to toAlpha. */
	public MWViewPropertyAnimator alpha(float toAlpha, float fromAlpha)
	{
		animateAlpha = true;
		this.toAlpha = toAlpha;
		this.fromAlpha = fromAlpha;
		return this;
	}

	/** Moves the view (by its translation) from start to end, bent towards control. */
	public MWViewPropertyAnimator alongQuadCurve(Point start, Point control, Point end)
	{
		curveStart = start;
		curveControl = control;
		curveEnd = end;
		return this;
	}

	public MWViewPropertyAnimator onCompletion(Runnable runnable)
	{
		completion = runnable;
		return this;
	}

	public void start()
	{
		// Registered before the fallback check, so the removal in finish always has a matching
		// entry.
		manager.started(this);
		if (MWViewPropertyAnimatorManager.useFallback)
		{
			// With the fallback on, apply(1f) and the completion run synchronously inside start.
			end();
			return;
		}
		// Puts the view in its start state at once, so it does not show its old values until the
		// first frame.
		apply(0f);
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator != null ? interpolator : new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator a)
			{
				apply((Float) a.getAnimatedValue());
			}
		});
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator a) {}

			@Override
			public void onAnimationEnd(Animator a)
			{
				finish();
			}

			// A cancel does nothing here; Android calls onAnimationEnd after onAnimationCancel, so
			// a cancelled animation still jumps to its end state and finishes.
			@Override
			public void onAnimationCancel(Animator a) {}

			@Override
			public void onAnimationRepeat(Animator a) {}
		});
		animator.start();
	}

	/** Puts the view in its end state and runs the completion, once. */
	public void end()
	{
		if (animator != null && animator.isRunning())
		{
			// Ending a running animator fires onAnimationEnd, which calls finish, so this path
			// returns instead of calling finish itself.
			animator.end();
			return;
		}
		finish();
	}

	private void finish()
	{
		if (finished)
			return;
		finished = true;
		apply(1f);
		manager.finished(this);
		if (completion != null)
			completion.run();
	}

	private void apply(float t)
	{
		if (animateAlpha)
			view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * t);
		// Only curveStart is checked, so alongQuadCurve must be given a non-null control and end
		// along with it.
		if (curveStart != null)
		{
			float u = 1f - t;
			// This is a quadratic Bézier. At t=0.5 with start (0,0), control (100,0) and end
			// (100,100): x = 0.25·0 + 0.5·100 + 0.25·100 = 75, and y = 25.
			float x = u * u * curveStart.x + 2 * u * t * curveControl.x + t * t * curveEnd.x;
			float y = u * u * curveStart.y + 2 * u * t * curveControl.y + t * t * curveEnd.y;
			view.setTranslationX(x);
			view.setTranslationY(y);
		}
	}

	@Override
	public String toString()
	{
		return "MWViewPropertyAnimator " + name;
	}
}
