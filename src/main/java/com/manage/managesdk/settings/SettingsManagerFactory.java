package com.manage.managesdk.settings;

import android.content.Context;

/**
 * Hands out the SDK's settings: the private ones it keeps for itself and the public ones an app
 * may set.
 */
public class SettingsManagerFactory {

    public static PrivateSettingsManager getPrivateSettingsManager(Context context) {
        return new PrivateSettingsManager(context.getApplicationContext());
    }

    public static PublicSettingsManager getPublicSettingsManager(Context context) {
        return new PublicSettingsManager(context.getApplicationContext());
    }
}
