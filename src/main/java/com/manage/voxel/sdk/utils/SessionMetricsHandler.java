/*
 * Keeps one process-wide frame counter behind a lazily created instance; every access is
 * synchronized so increments and reads from different threads are not lost.
 */
package com.manage.voxel.sdk.utils;

import android.app.Activity;

/**
 * Counts the frames a session has rendered.
 */
public class SessionMetricsHandler {
    private static SessionMetricsHandler sInstance;

    private long mFrameCount;

    /**
     * The first call creates the single instance; later calls return it whatever activity they
     * pass.
     */
    public static synchronized SessionMetricsHandler getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new SessionMetricsHandler();
        }
        return sInstance;
    }

    public synchronized void incrFrameCount() {
        mFrameCount++;
    }

    public synchronized long getFrameCount() {
        return mFrameCount;
    }
}
