/*
 * Builds a table of pseudo-random doubles from a seed and hands them out by index. initialize()
 * seeds a Random with the hash of the device's Android ID, or with the current time when that ID
 * is null. It then fills values once. getValue() reads from that shared table. It must come after
 * a successful initialize(); before that, or for an index outside 0..19, it logs an error and
 * returns 0. isSeeded() tells whether the ID-based seed was used.
 */
package com.cyreno.sfl.common;

import android.util.Log;

import java.util.Random;

/** Utility class that generates seed values and provides them to the caller upon request */
public class RandomSeeder {

    private static final String TAG = "SFL.RandomSeeder";

    private static final int NUM_VALUES = 20;

    private static Random random;
    private static double[] values;
    private static boolean initialized;
    private static boolean seeded;

    /** Generates the seed values. */
    public static void initialize() {
        try {
            String androidID = Shared.getAndroidID(SFLApp.getContext());

            long seedValue;
            if (androidID != null) {
                // String.hashCode gives an int that is widened to long, so the seed depends only
                // on the ID's text.
                seedValue = androidID.hashCode();
                seeded = true;
            }
            else {
                seedValue = System.currentTimeMillis();
                seeded = false;
                Log.e(TAG, "initialize() Error: Failed to seed");
            }

            random = new Random(seedValue);
            random.nextDouble(); // Discard the first value
            values = new double[NUM_VALUES];
            for (int i = 0; i < NUM_VALUES; i++) {
                values[i] = random.nextDouble();
            }

            // Set only after the table is fully filled; if anything above throws, getValue() keeps
            // returning 0.
            initialized = true;
        }
        catch(Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /** Returns the seed value for the given index */
    public static double getValue(int randomSeedIndex) {
        // 0 doubles as the failure result, so callers can't tell it apart from a stored value of
        // 0.
        double value = 0;

        if (!initialized) {
            Log.e(TAG, "getValue() Error: RandomSeeder has not been initialized");
        }
        else if ((randomSeedIndex >= 0) && (randomSeedIndex < values.length)) {
            value = values[randomSeedIndex];
        }
        else {
            Log.e(TAG, "getValue() Error: invalid seed index");
        }

        return value;
    }

    public static boolean isSeeded() {
        return seeded;
    }
}
