/*
 * Blocks touches to the app by placing a clickable full-screen view over SFLApp's main view group,
 * and can fade that view to translucent black. setEnabled creates or removes the blocking view.
 * setDimmed animates its background from transparent to DIM_COLOR over DIM_TIME ms, or clears it
 * at once, so setEnabled(true) must come first. When the blocker is disabled while dimmed, the
 * view stops taking touches, is undimmed, and is then removed through the completion callback.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class SFLInputBlocker {

	/**
	 * Black at alpha 0xbe, which is 190 of 255, or roughly 75% opaque.
	 */
	protected static final int DIM_COLOR = Color.argb(0xbe, 0, 0, 0);
	protected static final int DIM_TIME = 130;

	protected Context context;
	protected View dimView;
	protected boolean enabled;
	protected boolean dimmed;
	protected ValueAnimator dimAnim;

	public SFLInputBlocker(Context context) {
		this.context = context;
	}

	public void setEnabled(boolean enabled)
	{
		// A call with the current value does nothing, so only one blocking view is ever added.
		if (this.enabled != enabled) {
			this.enabled = enabled;

			if (enabled) {
				// create view we use to intercept touches

				dimView = new View(context);
				dimView.setBackgroundColor(0);
				dimView.setClickable(true);

				// add the view to the root of the hierarchy

				if (SFLApp.getMainViewGroup() != null)
					SFLApp.getMainViewGroup().addView(dimView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			else if (dimmed) {

				dimView.setClickable(false);		// stop intercepting touches while dimming out

				// fade out view and remove it when done so it doesn't kill your dimming in progress if called quickly

				setDimmed(false, new Runnable() {
					@Override
					public void run() {

						// remove intercept view

						removeDimView();
					}
				});
			}
			else {
				// remove intercept view

				removeDimView();
			}
		}
	}

	private void removeDimView()
	{
		// If the main view group is gone, the view is only dropped from this object.
		if (dimView != null && SFLApp.getMainViewGroup() != null)
			SFLApp.getMainViewGroup().removeView(dimView);

		dimView = null;
	}

	public void setDimmed(boolean dimmed)
	{
		setDimmed(dimmed, null);
	}

	public void setDimmed(boolean dimmed, final Runnable onAnimationComplete)
	{
		// If the state already matches, nothing happens and onAnimationComplete is not run.
		if (this.dimmed != dimmed) {
			this.dimmed = dimmed;

			// Cancelling a running fade fires that fade's cancel and end callbacks, which run its
			// own pending completion and clear dimAnim before any new animator is assigned.
			if (dimAnim != null)
				dimAnim.cancel();

			if (dimmed) {
				dimAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0, DIM_COLOR);
				dimAnim.setDuration(DIM_TIME);

				dimAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation)
					{
						dimView.setBackgroundColor((Integer)animation.getAnimatedValue());
					}
				});

				dimAnim.addListener(new AnimatorListenerAdapter() {
					// Android calls onAnimationEnd after onAnimationCancel, so this flag keeps the
					// completion callback to a single run.
					private boolean completed;

					public void onAnimationEnd(Animator animation)
					{
						if (onAnimationComplete != null && !completed) {
							completed = true;
							onAnimationComplete.run();
						}

						dimAnim = null;
					}

					public void onAnimationCancel(Animator animation)
					{
						if (onAnimationComplete != null && !completed) {
							completed = true;
							onAnimationComplete.run();
						}

						dimAnim = null;
					}
				});

				dimAnim.start();
			}
			else {
				// Undimming is immediate rather than animated, and the callback runs synchronously
				// before setDimmed returns.
				dimView.setBackgroundColor(0);

				if (onAnimationComplete != null)
					onAnimationComplete.run();
			}
		}
	}

	/**
	 * Raises the blocking view above views added after it; this has no effect while the blocker is
	 * disabled, because dimView is then null.
	 */
	public void bringDimToFront()
	{
		if (dimView != null) {
			dimView.bringToFront();
		}
	}
};
