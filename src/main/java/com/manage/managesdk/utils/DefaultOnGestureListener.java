package com.manage.managesdk.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener that handles nothing; subclasses override the gestures they want.
 */
public class DefaultOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
