/*
 * Runs the callback once after a delay, on the main thread whichever thread schedules it.
 */
package com.elrilor.view.plugplay.utils.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer on the main thread; destroy() cancels it.
 */
public class ClientTimeoutTask {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTask;

    public ClientTimeoutTask(final ClientTimeoutTriggered triggered) {
        mTask = new Runnable() {
            @Override
            public void run() {
                triggered.handleRefresh();
            }
        };
    }

    public void scheduleRefreshTask(int delayMillis) {
        // Removing first keeps at most one run pending, so a second call restarts the timer
        // instead of adding another run.
        mHandler.removeCallbacks(mTask);
        mHandler.postDelayed(mTask, delayMillis);
    }

    public void destroy() {
        mHandler.removeCallbacks(mTask);
    }
}
