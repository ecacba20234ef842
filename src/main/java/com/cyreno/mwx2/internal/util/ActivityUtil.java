/*
 * Works out which ActivityInfo screen-orientation constant matches the current turn of the default
 * display. It reads the real display size and the rotation, and from them decides whether the
 * device's natural orientation is portrait. It then maps the rotation through one of two tables.
 * Any Throwable is logged, and the method then returns SCREEN_ORIENTATION_UNSPECIFIED.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {

    public static int getScreenOrientation(Context context)
    {
        try {

            final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

            final DisplayMetrics dm = new DisplayMetrics();
            // Real metrics give the full display size, and width and height swap as the device
            // turns; the portrait test below depends on that.
            display.getRealMetrics(dm);

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int rotation = display.getRotation();

            // Whether the device's natural orientation is portrait
            boolean isPortrait = false;

            // A screen taller than it is wide at rotation 0 or 180, or wider than it is tall at 90
            // or 270, is treated as portrait-natural. A square screen at 0 or 180 also counts as
            // portrait.
            if (screenHeight >= screenWidth) {
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180){
                    isPortrait = true;
                }
            }

            if (screenWidth >= screenHeight) {
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
                    isPortrait = true;
                }
            }

            boolean isLandscape = !isPortrait;

              if (isPortrait) {

                    // Example: a portrait-natural phone reporting 2400x1080 at ROTATION_90 sets
                    // isPortrait to true and returns SCREEN_ORIENTATION_LANDSCAPE.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        case Surface.ROTATION_90:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        case Surface.ROTATION_180:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        case Surface.ROTATION_270:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
                else if (isLandscape) {

                    // Example: a landscape-natural tablet reporting 2560x1600 at ROTATION_0
                    // returns SCREEN_ORIENTATION_LANDSCAPE. At ROTATION_90 it reports 1600x2560,
                    // still fails the portrait test, and returns
                    // SCREEN_ORIENTATION_REVERSE_PORTRAIT.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        case Surface.ROTATION_90:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        case Surface.ROTATION_180:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        case Surface.ROTATION_270:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
            }
            catch(Throwable throwable){
               throwable.printStackTrace();
            }

            // Reached only after a Throwable, because both branches above always return.
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
}
