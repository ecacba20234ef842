/*
 * Checks whether Google Play services can be used from the given activity. On success it does
 * nothing. For an error the user can resolve, it shows the library's error dialog and makes it
 * non-cancelable, so the user must act on it; any other error is only logged. Exceptions from the
 * library calls are caught and logged.
 */
package com.manage.managesdk.utils;

import tracking.AdTrackingHelper;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesChecker {

    private static final String TAG = "MANAGE."
            + GooglePlayServicesChecker.class.getSimpleName();

    /**
     * Request code passed to getErrorDialog; the activity receives it in onActivityResult when the
     * resolution flow returns.
     */
    public static final int APS_PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static void checkPlayServices(Activity activity) {

        boolean isAvailable = false;
        try {
            int resultCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(activity);
            isAvailable = resultCode == ConnectionResult.SUCCESS;
            if (!isAvailable) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    Dialog failedDialog = GooglePlayServicesUtil
                            .getErrorDialog(resultCode, activity,
                                    APS_PLAY_SERVICES_RESOLUTION_REQUEST);
                    failedDialog.setCanceledOnTouchOutside(false);
                    failedDialog.setCancelable(false);
                    failedDialog.show();
                } else {
                    AdTrackingHelper.log();
                }
            }
        } catch (Exception e) {
            AdTrackingHelper.log();
        }
    }
}
