/*
 * Each public method builds a ValueAnimator from the view's current state to the requested target,
 * with an update listener that applies each frame to the view. It then passes the animator to
 * run(), which sets duration and easing, adds the start and end notifications, and starts it.
 * Starting values are read when the method is called, so a new animation picks up where an
 * interrupted one left the view. Page notifications happen only when both a label and a bridge are
 * given.
 */
package com.manage.voxel.sdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.manage.voxel.sdk.bridge.JavascriptBridge;
import com.manage.voxel.sdk.view.AdNativeViewDialog.AnimEndListener;

/**
 * The animations the session page asks for: fade, move and colour change. A labelled animation
 * tells the page when it starts and ends; the end listener (may be null) hears the end.
 */
public class AnimationUtils {

    /**
     * An easing curve by name: "linear" (the default), "easeIn", "easeOut" or "easeInOut".
     */
    public static class EasingInfo {
        private final String name;

        public EasingInfo(String name) {
            this.name = name;
        }

        /**
         * Any other name, including null, falls back to linear. A new interpolator is built on
         * every call.
         */
        public Interpolator getInterpolator() {
            if ("easeIn".equals(name)) {
                return new AccelerateInterpolator();
            } else if ("easeOut".equals(name)) {
                return new DecelerateInterpolator();
            } else if ("easeInOut".equals(name)) {
                return new AccelerateDecelerateInterpolator();
            }
            return new LinearInterpolator();
        }
    }

    public static void alphaAnimation(View view, float alpha, long duration, EasingInfo easing,
                                      String label, AnimEndListener endListener, JavascriptBridge bridge) {
        // Starts from the view's current alpha rather than from 0 or 1, so fading a view that is
        // already half visible continues from 0.5.
        ValueAnimator animator = ValueAnimator.ofFloat(view.getAlpha(), alpha);
        final View target = view;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        run(animator, duration, easing, label, endListener, bridge);
    }

    /**
     * Moves the view to x, y (dp); a null coordinate stays where it is.
     */
    public static void translateAnimation(View view, Integer x, Integer y, long duration, EasingInfo easing,
                                          String label, AnimEndListener endListener, JavascriptBridge bridge) {
        final View target = view;
        final float fromX = view.getX();
        final float fromY = view.getY();
        final float toX = x != null ? dp(view, x) : fromX;
        final float toY = y != null ? dp(view, y) : fromY;
        // Animating 0 to 1 and reading the animated fraction lets a single animator move both
        // axes. That fraction already has the easing applied.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                // For example, starting at x 0px and moving to x 50dp at density 2 (100px), the
                // frame at fraction 0.5 sets x to 50px.
                target.setX(fromX + (toX - fromX) * f);
                target.setY(fromY + (toY - fromY) * f);
            }
        });
        run(animator, duration, easing, label, endListener, bridge);
    }

    /**
     * Changes the view's background to the colour red, green, blue (0-255) with alpha (0-1).
     */
    public static void backgroundColorAnimation(View view, int red, int green, int blue, float alpha,
                                                long duration, EasingInfo easing, String label,
                                                AnimEndListener endListener, JavascriptBridge bridge) {
        Drawable background = view.getBackground();
        // Only a plain colour background has a colour to start from; any other background, or
        // none, starts from transparent.
        int from = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
        // Alpha is scaled from 0-1 to 0-255 and rounded: 0.5 gives 128.
        int to = Color.argb(Math.round(alpha * 255), red, green, blue);
        // ofArgb interpolates each channel separately, so a fade from transparent also blends
        // through the colour channels rather than only the alpha.
        ValueAnimator animator = ValueAnimator.ofArgb(from, to);
        final View target = view;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        run(animator, duration, easing, label, endListener, bridge);
    }

    private static float dp(View view, int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                view.getResources().getDisplayMetrics());
    }

    private static void run(ValueAnimator animator, long duration, EasingInfo easing, final String label,
                            final AnimEndListener endListener, final JavascriptBridge bridge) {
        animator.setDuration(duration);
        // A null easing behaves like "linear".
        animator.setInterpolator(easing != null ? easing.getInterpolator() : new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (label != null && bridge != null) {
                    bridge.notifyStartingAnim(label);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The page hears of the end before the end listener runs. onAnimationEnd also
                // fires after a cancel, so both happen for a cancelled animation too.
                if (label != null && bridge != null) {
                    bridge.notifyAnimFinished(label);
                }
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });
        // ValueAnimator runs its frames on the calling thread's Looper, so this must be called
        // from a thread that has one, normally the main thread.
        animator.start();
    }
}
