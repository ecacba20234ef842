/*
 * Counts low-memory trim callbacks from the system and adds memory readings to an event map. A
 * single shared instance registers itself with a context through startObservingMemoryWarnings. The
 * system then calls onTrimMemory, which raises a warning counter and records the time.
 * addTelemetryToEvent writes available system memory, native heap allocation and a snapshot of the
 * warning fields into the map. One lock guards the context, the observing flag and the warning
 * fields, which are shared across threads.
 */
package com.cyreno.advertising;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;

import java.util.HashMap;

class MWMemoryTelemetry implements ComponentCallbacks2 {

    private static final String AVAILABLE_BYTES_KEY = "mem_available_bytes";
    private static final String TOTAL_BYTES_KEY = "mem_total_bytes";
    private static final String WARNING_COUNT_KEY = "mem_warning_count";
    private static final String WARNING_LAST_TIMESTAMP_KEY = "mem_warning_last_timestamp";

    /**
     * Created eagerly; callers reach it through sharedTelemetry(), so the whole process shares one
     * registration and one set of counters.
     */
    private static final MWMemoryTelemetry sharedTelemetry = new MWMemoryTelemetry();

    /**
     * Guards context, observing and both warning fields; readers copy values out under the lock
     * and do the slower work outside it.
     */
    private final Object lock = new Object();

    private Context context;
    private boolean observing;
    private int memoryWarningCount;
    private long memoryWarningLastTimestamp;

    static MWMemoryTelemetry sharedTelemetry() {
        return sharedTelemetry;
    }

    void startObservingMemoryWarnings(Context context) {
        if (context == null) return;

        // Prefers the application context; if that is null, the passed context is kept.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }

        synchronized (lock) {
            // The context is replaced even when already observing, so a repeat call changes which
            // context memory queries use but does not register again.
            this.context = context;
            if (observing) return;
            try {
                context.registerComponentCallbacks(this);
                // observing stays false if registration throws, so a later call will try again.
                observing = true;
            } catch (Throwable e) {
            }
        }
    }

    void stopObservingMemoryWarnings() {
        synchronized (lock) {
            // Does nothing when not registered; a failing unregister still clears the state below.
            if (!observing || context == null) return;
            try {
                context.unregisterComponentCallbacks(this);
            } catch (Throwable e) {
            }
            observing = false;
            context = null;
        }
    }

    void addTelemetryToEvent(HashMap<String, Object> event) {
        if (event == null) return;

        // A negative reading means it could not be taken, and that key is left out of the map. The
        // warning count and timestamp are always written, as 0 when no warning has arrived.
        long availableBytes = getAvailableMemoryBytes();
        if (availableBytes >= 0) {
            event.put(AVAILABLE_BYTES_KEY, availableBytes);
        }

        long totalBytes = getNativeHeapAllocatedBytes();
        if (totalBytes >= 0) {
            event.put(TOTAL_BYTES_KEY, totalBytes);
        }

        int warningCount;
        long warningLastTimestamp;
        // Copying both fields under one lock keeps the count and the timestamp from the same
        // moment.
        synchronized (lock) {
            warningCount = memoryWarningCount;
            warningLastTimestamp = memoryWarningLastTimestamp;
        }
        event.put(WARNING_COUNT_KEY, warningCount);
        event.put(WARNING_LAST_TIMESTAMP_KEY, warningLastTimestamp);
    }

    private long getAvailableMemoryBytes() {
        Context ctx;
        synchronized (lock) {
            ctx = context;
        }
        // Returns -1 before start and after stop, because the context is null then.
        if (ctx == null) return -1;
        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return -1;
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.availMem;
        } catch (Throwable e) {
            return -1;
        }
    }

    private long getNativeHeapAllocatedBytes() {
        try {
            return Debug.getNativeHeapAllocatedSize();
        } catch (Throwable e) {
            return -1;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        if (!isRunningLowMemoryWarning(level)) return;

        synchronized (lock) {
            memoryWarningCount++;
            // Stored in whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
            memoryWarningLastTimestamp = System.currentTimeMillis() / 1000;
        }
    }

    private boolean isRunningLowMemoryWarning(int level) {
        // Counts only running-level trims from RUNNING_LOW up to but not including UI_HIDDEN, so
        // RUNNING_LOW and RUNNING_CRITICAL count. RUNNING_MODERATE is ignored, as are UI_HIDDEN
        // and the background levels above it.
        return level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
            && level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
    }
}
