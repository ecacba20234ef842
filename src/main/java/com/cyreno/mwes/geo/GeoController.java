/*
 * Finds the device's country code, preferring a remote geo endpoint and caching its answer in
 * default shared preferences. requestGeoLocation loads the cached code, date and failure flag. It
 * starts a background fetch only when the last call failed or the cache is CACHE_LIFETIME days old
 * or older. The fetch takes country.isoCode from the JSON reply and caches it; on any failure it
 * falls back to the SIM country, then the default locale. getCountryISOCode applies the same
 * fallback when no code is known. The static fields are shared between caller threads and the
 * fetch thread.
 */
package com.cyreno.mwes.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cyreno.mwes.MWESController;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class GeoController {

    /**
     * Volatile because the fetch thread writes these fields while callers read them.
     */
    private static volatile String countryISOCode;
    private static volatile boolean requestFailed;
    public static String GEO_URL = "https://api.example/ads/adserver/geo";
    private static volatile long cachedCountryISOCodeDate;

    /**
     * Measured in whole days.
     */
    public static int CACHE_LIFETIME = 7;

    public static void requestGeoLocation(final Context context) {
        try {
            getCachedCountryData(context);

            // Whole days since the last cached fetch, truncated; e.g. 6.9 days gives 6, still
            // under 7. With no cache the date is 0, so days is very large and a fetch starts.
            int days = (int) ((System.currentTimeMillis() - GeoController.cachedCountryISOCodeDate) / (1000 * 60 * 60 * 24));

            /**
             * If the last cached call was successful
             * And the cache time is not passed
             * Use cached data and do not call the url
             */
            if (!requestFailed && days < CACHE_LIFETIME)
                return;

            // Runs off the caller's thread. The fetch method is synchronized on the class, so
            // overlapping requests fetch one after another.
            new Thread(() -> getGeoLocationFromServer(context)).start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static synchronized void getGeoLocationFromServer(final Context context) {
        HttpURLConnection con = null;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(GEO_URL);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json; utf-8");

            // Any status other than 200 counts as a failure, so the next requestGeoLocation call
            // fetches again whatever the cache age.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                requestFailed = true;
                useBackupCountryISOCode(context);
                return;
            }

            StringBuilder response = new StringBuilder();
            int read;
            byte[] buffer = new byte[8092];
            bis = new BufferedInputStream(con.getInputStream());

            // Reads the whole body into the builder in chunks of up to 8092 bytes.
            while ((read = bis.read(buffer)) != -1) {
                if (read > 0)
                    response.append(new String(buffer, 0, read, "utf-8"));
            }

            JSONObject object = new JSONObject(response.toString().trim());
            // Expects a body shaped like {"country":{"isoCode":...}}. A missing field throws and
            // takes the fallback path below.
            countryISOCode = object.getJSONObject("country").getString("isoCode");
            requestFailed = false;
            // Only successful responses are cached, so the stored date marks the last success and
            // the stored failure flag is false.
            cacheCountryISOCode(countryISOCode, context);
            MWESController.log("Country code from endpoint: " + GeoController.countryISOCode);
        } catch (Throwable e) {
            requestFailed = true;
            useBackupCountryISOCode(context);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ignored) {
                }
            }
            if (con != null)
                con.disconnect();
        }
    }

    public static String getCountryISOCode(Context context) {
        // When no code is known, the backup is resolved here on the caller's thread and also
        // stored in the shared field.
        if (GeoController.countryISOCode == null || GeoController.countryISOCode.isEmpty()) {
            useBackupCountryISOCode(context);
        }
        return GeoController.countryISOCode;
    }

    private static void cacheCountryISOCode(String isoCode, Context context) {
        if (isoCode == null || isoCode.isEmpty())
            return;

        cachedCountryISOCodeDate = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cachedCountryISOCode", isoCode);
        editor.putLong("cachedCountryISOCodeDate", cachedCountryISOCodeDate);
        editor.putBoolean("cachedCountryISOCodeCallFailed", requestFailed);
        editor.apply();
    }

    private static void getCachedCountryData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        GeoController.countryISOCode = preferences.getString("cachedCountryISOCode", null);
        GeoController.cachedCountryISOCodeDate = preferences.getLong("cachedCountryISOCodeDate", 0);
        // Falls back to the in-memory flag when nothing is stored.
        requestFailed = preferences.getBoolean("cachedCountryISOCodeCallFailed", requestFailed);
    }

    private static void useBackupCountryISOCode(Context context) {
        try {
            // A code that is already present, from the cache or the endpoint, is kept and only
            // upper-cased.
            if (GeoController.countryISOCode == null || GeoController.countryISOCode.isEmpty()) {
                GeoController.countryISOCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                if (GeoController.countryISOCode == null || GeoController.countryISOCode.isEmpty())
                    GeoController.countryISOCode = Locale.getDefault().getCountry();
            }
            // Upper-cases with the root locale so the result does not depend on the device
            // language, e.g. "us" becomes "US".
            GeoController.countryISOCode = GeoController.countryISOCode.toUpperCase(Locale.ROOT);
        } catch (Throwable ex) {
            // Any error here leaves the code null, so callers of getCountryISOCode may receive
            // null.
            GeoController.countryISOCode = null;
        }
    }
}
