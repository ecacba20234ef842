/*
 * Assigns the device to one of three new-deal button variants and answers whether that button
 * should flash. initialize() must run before the query methods are meaningful. It reads the test
 * state from ad params, which the abstate launch parameter can override. Once the state names a
 * winner, that winner is stored for every user. While the test runs, the device instead reuses its
 * stored group or draws a new one, saves it and logs an event. The static userVariant and
 * chosenVariant fields it sets drive every query, which falls back to control when both are null.
 */
package com.cyreno.solitaire;

import tracking.AdTrackingHelper;

import java.util.Map;
import java.util.Random;

public class ABTestHelper {

    private static final String VARIANT_PREF_KEY = "ABVariant_NewDeal";
    private static final String VARIANT_CHOSEN_PREF_KEY = "ABVariantChosen_NewDeal";
    private static final String EVENT_NAME_PREFIX = "NewDeal_AB_";

    public static final String URL_LAUNCH_FORCE_VARIANT_KEY = "abvariant";
    public static final String URL_LAUNCH_FORCE_STATE_KEY = "abstate";

    private enum NewDealVariant {
        CONTROL, V1, V2;

        private static String[] VARIANT_NAMES = {"Control", "V1", "V2"};
        /**
         * Shares are read in ordinal order and sum to 1.0, so they must stay aligned with the
         * constant order and VARIANT_NAMES.
         */
        private static double[] VARIANT_PERCENTS = {.50, .25, .25};

        /**
         * Walks cumulative ranges: rand 0.6 fails 0.6 < 0.50, drops to 0.1, then passes 0.1 < 0.25
         * and returns V1. Seeding from the ID's hashCode gives the same group for the same ID on
         * every draw.
         */
        public static NewDealVariant getRandom() {
            // seed from the advertising ID so the same device lands in the same group
            long seed;
            if (Solitaire.getDeviceAdvertisingID() != null)
                seed = Solitaire.getDeviceAdvertisingID().hashCode();
            else
                seed = System.currentTimeMillis();
            double rand = new Random(seed).nextDouble();
            for (int i = 0; i < NewDealVariant.values().length; i++) {
                if (rand < VARIANT_PERCENTS[i])
                    return NewDealVariant.values()[i];
                else
                    rand -= VARIANT_PERCENTS[i];
            }
            // Reached only if floating-point rounding leaves rand at or beyond the last share, in
            // which case the last constant, V2, is returned.
            return NewDealVariant.values()[NewDealVariant.values().length - 1];
        }

        @Override
        public String toString() {
            return VARIANT_NAMES[ordinal()];
        }
    }

    /**
     * A state of 0 means the test is still running, while 1 to 3 name a variant to apply to all
     * users.
     */
    private static final int TEST_STATE_CONTROL_CHOSEN = 1;
    private static final int TEST_STATE_V1_CHOSEN = 2;
    private static final int TEST_STATE_V2_CHOSEN = 3;
    private static final int TEST_STATE_RUNNING = 0;
    private static final int DEFAULT_TEST_STATE_VALUE = TEST_STATE_RUNNING;
    private static final String TEST_STATE_ADPARAM_KEY = "ABNewDealState";
    private static NewDealVariant userVariant = null;
    private static NewDealVariant chosenVariant = null;

    private static int chosenTestStateToIntVariant(int testState) {
        switch (testState) {
            case TEST_STATE_CONTROL_CHOSEN:
                return NewDealVariant.CONTROL.ordinal();
            case TEST_STATE_V1_CHOSEN:
                return NewDealVariant.V1.ordinal();
            case TEST_STATE_V2_CHOSEN:
                return NewDealVariant.V2.ordinal();
        }
        // Any other state, such as 7 or -1, maps to control.
        return NewDealVariant.CONTROL.ordinal();
    }

    public static void initialize() {
        try
        {
            Map<String, String> launchParams = Solitaire.appInstance.getUrlLaunchParametersMap();

            int testState = Solitaire.adParams.getInt(TEST_STATE_ADPARAM_KEY, DEFAULT_TEST_STATE_VALUE);
            if (launchParams.containsKey(URL_LAUNCH_FORCE_STATE_KEY))
                testState = getIntFromUrlLaunchParameter(launchParams, URL_LAUNCH_FORCE_STATE_KEY);

            // The -1 sentinel means no winner is stored. A stored winner is kept even if the ad
            // param later changes, because it is only written while this value is negative.
            int intChosenVariant = Solitaire.settings.getInt(VARIANT_CHOSEN_PREF_KEY, -1);
            if (intChosenVariant < 0 && testState != TEST_STATE_RUNNING) {
                intChosenVariant = chosenTestStateToIntVariant(testState);
                Solitaire.settings.edit().putInt(VARIANT_CHOSEN_PREF_KEY, intChosenVariant).commit();
            }

            if (intChosenVariant >= 0) {
                chosenVariant = NewDealVariant.values()[intChosenVariant];
            } else { // we haven't chosen one yet (or test is still running)
                int intUserVariant = Solitaire.settings.getInt(VARIANT_PREF_KEY, -1);
                if (launchParams.containsKey(URL_LAUNCH_FORCE_VARIANT_KEY))
                    intUserVariant = getIntFromUrlLaunchParameter(launchParams, URL_LAUNCH_FORCE_VARIANT_KEY);
                if (intUserVariant >= 0) {
                    userVariant = NewDealVariant.values()[intUserVariant]; // re-use old user group (for consistency)
                } else {
                    // no stored group yet
                    userVariant = NewDealVariant.getRandom(); // choose a new group

                    // record user group
                    Solitaire.settings.edit().putInt(VARIANT_PREF_KEY, userVariant.ordinal()).commit();
                    // The event fires only when a group is first drawn, not when one is reused or
                    // forced.
                    Solitaire.logEvent(EVENT_NAME_PREFIX + userVariant.toString());
                }
            }
        }
        catch(Throwable t)
        {
            // Fields assigned before the failure keep their values, and the query methods default
            // whatever is still null.
            AdTrackingHelper.logException();
        }
    }

    /**
     * A missing or non-numeric value yields 0, which means running when used as a state and
     * Control when used as a variant.
     */
    private static int getIntFromUrlLaunchParameter(Map<String, String> launchParams, String paramKey) {
        int intValue = 0;
        try
        {
            intValue = Integer.parseInt(launchParams.get(paramKey));
        }
        catch(Throwable t) {} // parameter is not an integer, set to default value of 0
        return intValue;
    }

    private static NewDealVariant getBehavioralVariant() {
        // The chosen winner takes priority, then the user's test group, then control.
        return chosenVariant != null ? chosenVariant : (userVariant != null ? userVariant : NewDealVariant.CONTROL);
    }

    /**
     * This is true only while the test runs and a group has been assigned.
     */
    public static boolean isUserInTest() {
        return userVariant != null && chosenVariant == null;
    }

    public static String getUserVariantString() {
        return userVariant != null ? userVariant.toString() : "";
    }

    public static boolean shouldNewDealButtonFlash() {
        NewDealVariant variant = getBehavioralVariant();
        // Both V1 and V2 flash: V1 flashes once and V2 always, per the next two methods.
        return variant != NewDealVariant.CONTROL;
    }
    public static boolean shouldNewDealButtonFlashOnce() {
        NewDealVariant variant = getBehavioralVariant();
        return variant == NewDealVariant.V1;
    }
    public static boolean shouldNewDealButtonAlwaysFlash() {
        NewDealVariant variant = getBehavioralVariant();
        return variant == NewDealVariant.V2;
    }
}
