/*
 * The latency figures go into the SDK's private shared preferences, so they outlive the process.
 * The per-zone show counts live in one static map that every instance shares, so they last only as
 * long as the process.
 */
package com.manage.managesdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own state: the last network latency measured and when, kept across runs, and how many
 * ads each zone has shown in this session (this process).
 */
public class PrivateSettingsManager {
    private static final String PREFS_NAME = "managesdk_private";
    private static final String CHECK_TIME_KEY = "latency_check_time";
    private static final String LATENCY_KEY = "latency";

    private static final Map<String, Integer> sSessionDepth = new HashMap<String, Integer>();

    private final SharedPreferences preferences;

    PrivateSettingsManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void increaseSessionDepthCount(String zoneId) {
        synchronized (sSessionDepth) {
            // The read and the write sit under one lock, so two increases at the same time both
            // count. The lock taken again inside getSessionDepthCount is re-entrant.
            sSessionDepth.put(zoneId, getSessionDepthCount(zoneId) + 1);
        }
    }

    public int getSessionDepthCount(String zoneId) {
        synchronized (sSessionDepth) {
            Integer count = sSessionDepth.get(zoneId);
            return count != null ? count : 0;
        }
    }

    public long getCheckTime() {
        return preferences.getLong(CHECK_TIME_KEY, 0);
    }

    public void setCheckTime(long checkTime) {
        // apply() writes to disk in the background, but a get made right after already sees the
        // new value in memory.
        preferences.edit().putLong(CHECK_TIME_KEY, checkTime).apply();
    }

    public long getLatency() {
        return preferences.getLong(LATENCY_KEY, 0);
    }

    public void setLatency(long latency) {
        preferences.edit().putLong(LATENCY_KEY, latency).apply();
    }
}
