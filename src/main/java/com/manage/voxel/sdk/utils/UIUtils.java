/*
 * Converts dp to pixels and applies them to a view's layout size or to its x and y position,
 * changing only the values that are given.
 */
package com.manage.voxel.sdk.utils;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes and places views in dp, as the session page gives them; a null value leaves that one as it
 * is.
 */
public class UIUtils {

    public static void setViewsSize(Activity activity, Integer width, Integer height, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet in a layout has no params; it starts from match-parent in both directions
        // before the given sizes are applied.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (width != null) {
            params.width = px(activity, width);
        }
        if (height != null) {
            params.height = px(activity, height);
        }
        // Setting the params again, even when they are the same object, is what makes the view
        // request a new layout.
        view.setLayoutParams(params);
    }

    public static void setViewsPosition(Activity activity, Integer x, Integer y, View view) {
        if (x != null) {
            // setX and setY place the view relative to its parent's left and top, including any
            // translation already applied.
            view.setX(px(activity, x));
        }
        if (y != null) {
            view.setY(px(activity, y));
        }
    }

    /**
     * Truncates like a cast: 15dp at density 1.5 is 22.5, which becomes 22px.
     */
    private static int px(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }
}
