package com.cyreno.mwes;

import android.content.Context;
import android.util.Log;

import com.cyreno.mwes.geo.GeoController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwid.MWIDController;

/**
 * Entry to the MWES services: the player id (MWID), the device's advertising id and the country
 * code. The app calls start(context) once at launch; the ad layer then reads getMWID() and
 * getCountryISOCode().
 */
public class MWESController {

    private static final String TAG = "MWES";

    public static String deviceAdvertisingId;
    public static boolean isLimitAdTracking;

    /**
     * Starts the geo lookup and the MWID request (both run in the background). The callback, if
     * any, gets the MWID when known.
     */
    public static void start(Context context, final MWCallback callback) {
        GeoController.requestGeoLocation(context);
        new MWIDController(context, new MWCallback() {
            @Override
            public void onMWIDReceived(String mwid) {
                log("MWID " + mwid);
                if (callback != null) callback.onMWIDReceived(mwid);
            }

            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError() {
                if (callback != null) callback.onError();
            }
        }).requestMWID();
    }

    public static String getMWID() {
        return MWIDController.getCachedMWID();
    }

    public static String getCountryISOCode(Context context) {
        return GeoController.getCountryISOCode(context);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logCriticalError(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
