package com.elrilor.view.plugplay.sdk;

/**
 * Bidder settings: which ad server the bids are for, the default refresh interval and the app's
 * bundle id (set by the app, sent with bid requests).
 */
public class BFAConfiguration {

    public enum AdUnitIdentifierType {
        DFP,
        MoPub
    }

    /**
     * Seconds between refreshes when the bid gives none.
     */
    public static int default_refresh_interval = 30;

    private static String sPackageName = "";

    public static String getPackageName() {
        return sPackageName;
    }

    public static void setPackageName(String packageName) {
        sPackageName = packageName != null ? packageName : "";
    }
}
