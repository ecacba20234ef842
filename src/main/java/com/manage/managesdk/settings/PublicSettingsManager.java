package com.manage.managesdk.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings an app may change: the ad server's base url (scheme and host, e.g.
 * "https://ads.example.com"), the url used to measure network latency, and whether the ad screens
 * check for Google Play services (off by default).
 */
public class PublicSettingsManager {
    private static final String PREFS_NAME = "managesdk_public";
    private static final String AD_SERVER_URL_KEY = "ad_server_url";
    private static final String LATENCY_CHECK_URL_KEY = "latency_check_url";
    private static final String PLAY_SERVICES_CHECK_KEY = "play_services_check";

    private final SharedPreferences preferences;

    PublicSettingsManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPlayServicesCheckEnabled() {
        return preferences.getBoolean(PLAY_SERVICES_CHECK_KEY, false);
    }

    public void setPlayServicesCheckEnabled(boolean enabled) {
        preferences.edit().putBoolean(PLAY_SERVICES_CHECK_KEY, enabled).apply();
    }

    public String getAdServerUrl(String defaultUrl) {
        return preferences.getString(AD_SERVER_URL_KEY, defaultUrl);
    }

    public void setAdServerUrl(String url) {
        preferences.edit().putString(AD_SERVER_URL_KEY, url).apply();
    }

    public String getLatencyCheckUrl(String defaultUrl) {
        return preferences.getString(LATENCY_CHECK_URL_KEY, defaultUrl);
    }

    public void setLatencyCheckUrl(String url) {
        preferences.edit().putString(LATENCY_CHECK_URL_KEY, url).apply();
    }
}
