/*
 * Gets a per-device ID (the MWID) from a server and keeps it cached in shared preferences.
 * requestMWID() starts the lookup once per process, reading the advertising ID either from Google
 * Play Services or from the system secure settings. The ID source then calls
 * requestMWID(String,String,String), which uses network state, the stored IDs and the cached MWID
 * to choose between posting to MWID_URL, reporting the cached value, or making a random offline
 * ID. A successful post stores the answer through cacheMWID, clears the offline flag and starts
 * event upload, and makeMWIDReceivedCallback reports the result on the main thread. The context,
 * cached MWID and offline flag are static and shared by all instances, so a constructor must run
 * before getCachedMWID or getPreferences can return anything.
 */
package com.cyreno.mwes.mwid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwes.mwes.MWEventService;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the MWCallback for the event upload started in postMWID, passing its results on
 * to the caller's callback.
 */
public class MWIDController implements MWCallback {

    private static final String TAG = "MWIDController";
    /**
     * Not contacted here; it is the key under which the MWID is stored in the "MWIDs" preferences
     * file.
     */
    private static final String hostname = "api.prod.mwx.ext.cyreno.com";
    public static String MWID_URL = "https://api.mwid.example/api/mw-id";
    /**
     * In-memory copy of the stored MWID, filled lazily by getCachedMWID and kept lowercase.
     */
    private static String mwid;
    /**
     * Static, so the lookup runs only once per process across all instances; it is set when the
     * lookup starts, not when it completes.
     */
    private static boolean hasMWIDBeenRequested = false;
    private static SharedPreferences preferences;

    /**
     * Static and replaced by each constructor call; getCachedMWID returns null while it is unset.
     */
    private static Context context;
    private final MWCallback callback;

    /**
     * Mirrors the "isOffline" preference and is true while the cached MWID was made locally and
     * has not been confirmed by a successful post.
     */
    private static boolean isOffline = false;


    public MWIDController(Context ctx, MWCallback cb) {
        // Keeping the application context stops the static field from holding on to an Activity.
        context = ctx.getApplicationContext();
        callback = cb;
    }


    /**
     * Chooses the Google advertising ID when Play Services report SUCCESS; otherwise it tries the
     * secure-settings route, which does nothing unless the manufacturer matches, so on other
     * devices no MWID is requested.
     */
    public void requestMWID() {
        if (!hasMWIDBeenRequested) {
            if (isGoogleServicesAvail()) {
                handleGoogleAdvertisingID();
            } else {
                handleAmazonAdvertisingID();
            }

            hasMWIDBeenRequested = true;
        }
    }


    /**
     * The catch covers Play Services classes missing at runtime as well as a failing call, and
     * both give false.
     */
    public boolean isGoogleServicesAvail() {
        boolean isAvailable = false;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                isAvailable = true;
            }
        } catch (Throwable ignored) {
            MWESController.log("Google Play Services Unavailable.");
        }
        return isAvailable;
    }


    public void handleGoogleAdvertisingID() {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup and the
        // server request that follows both run on a worker thread.
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                MWESController.deviceAdvertisingId = adInfo.getId();
                MWESController.isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                MWESController.log("*deviceAdvertisingID=" + MWESController.deviceAdvertisingId);

                requestMWID(MWESController.deviceAdvertisingId, null, null);
            } catch (Throwable t) {
                // On failure, limited ad tracking is assumed and this path requests no MWID.
                MWESController.isLimitAdTracking = true;
                t.printStackTrace();
            }
        }).start();
    }


    public void handleAmazonAdvertisingID() {
        try {
            // Runs on the caller's thread; the ID goes in the third argument, so it is sent with
            // type AAID.
            if(Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                ContentResolver cr = context.getContentResolver();
                MWESController.deviceAdvertisingId = Settings.Secure.getString(cr, "advertising_id");
                // getInt without a default throws when the setting is missing, and the catch then
                // assumes limited tracking.
                MWESController.isLimitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") == 1;
                MWESController.log("*deviceAdvertisingID=" + MWESController.deviceAdvertisingId);
                requestMWID(null, null, MWESController.deviceAdvertisingId);
            }
        } catch (Throwable t) {
            MWESController.isLimitAdTracking = true;
            t.printStackTrace();
        }
    }


    /**
     * Any status other than 200, any exception, or a placeholder ID falls back to
     * generateOfflineMWID, which keeps an MWID that is already cached.
     */
    public void postMWID(final URL url, final JSONObject data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            byte[] input = data.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
            os.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                MWESController.logError("postMWID error " + responseCode);
                generateOfflineMWID();
                return;
            }

            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[8092];
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            for(int bytesRead; (bytesRead = in.read(buffer)) != -1; ) {
                if(bytesRead > 0)
                    sb.append(new String(buffer, 0, bytesRead, "utf-8"));
            }
            in.close();

            JSONObject json = new JSONObject(sb.toString().trim());
            String newMWID = json.getString("cyrenoId");

            // Throughout the class, the all-zero and all-one UUIDs are treated as no ID.
            if (newMWID.equals("00000000-0000-0000-0000-000000000000") || newMWID.equals("11111111-1111-1111-1111-111111111111")) {
                generateOfflineMWID();
                return;
            }

            // An empty ID ends the request with no cache write and no callback.
            if(newMWID.length() > 0) {
                // cacheMWID keeps an existing valid 36-character MWID, so after an offline run the
                // locally made ID stays cached even if the server returns a different one.
                cacheMWID(newMWID);

                if (MWEventService.sharedInstance != null) {
                    // Passing this sends the upload's onSuccess and onError back through this
                    // class to the caller's callback.
                    MWEventService.sharedInstance().uploadEventsWithCallback(this);
                }

                SharedPreferences prefs = getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                // The stored flag and the field are cleared together, so later requests no longer
                // add isoffline to the payload.
                editor.remove("isOffline");
                editor.apply();
                isOffline = false;

                makeMWIDReceivedCallback();
            }

        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }


    /**
     * Opened lazily and holds the IDs last sent and the offline flag; the context must be set
     * first.
     */
    public static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }


    /**
     * Records the IDs sent so a later request can detect a change; storing null removes the key,
     * so it reads back as null.
     */
    public void cacheIDValues(String cachedGAID, String cachedASID, String cachedAAID) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cachedGAID", cachedGAID);
        editor.putString("cachedASID", cachedASID);
        editor.putString("cachedAAID", cachedAAID);
        editor.apply();
    }


    public void requestMWID(String idfa, String cachedASID, String cachedAAID) {
        SharedPreferences prefs = getPreferences();

        try {
            String cachedMWID = getCachedMWID();

            // With no ID at all, only a missing MWID leads to the offline ID; an existing one is
            // left alone and no callback fires.
            if (idfa == null && cachedASID == null && cachedAAID == null) {
                MWESController.log("GAID, ASID, AAID are null");
                if (cachedMWID == null) {
                    generateOfflineMWID();
                }
                return;
            }

            isOffline = prefs.getBoolean("isOffline", false);

            String knownGAID = prefs.getString("cachedGAID", null);
            String knownASID = prefs.getString("cachedASID", null);
            String knownAAID = prefs.getString("cachedAAID", null);

            String url = MWID_URL;

            // With no network, a missing or all-zero MWID is replaced by an offline one; any other
            // cached value is reported as it is.
            if (!isNetAvail() && (cachedMWID == null || cachedMWID.equals("00000000-0000-0000-0000-000000000000"))) {
                generateOfflineMWID();
                return;
            } else if (!isNetAvail() && cachedMWID != null) {
                makeMWIDReceivedCallback();
                return;
            }

            boolean idsChanged = false;

            // && binds tighter than ||, so the GAID counts as changed when one appears with none
            // stored, or when the stored one differs; stored "a" with idfa null also counts as
            // changed.
            if (idfa != null && knownGAID == null || knownGAID != null && !knownGAID.equals(idfa)) {
                idsChanged = true;
            }

            // An all-zero GAID means tracking is limited, so the App Set ID is fetched first;
            // handleDeviceASID calls back in with it, and that second call skips this branch
            // because cachedASID is set.
            if (cachedASID == null && idfa != null
                    && (idfa.equals("00000000-0000-0000-0000-000000000000") || idfa.equals("0000-0000"))) {
                handleDeviceASID();
                return;  // must return due to an asynchronous callback waiting for the ASID
            } else if (cachedASID != null && knownASID == null || knownASID != null && !knownASID.equals(cachedASID)) {
                idsChanged = true;
            }

            if (cachedAAID != null && knownAAID == null || knownAAID != null && !knownAAID.equals(cachedAAID)) {
                idsChanged = true;
            }

            if (isNetAvail()) {
                // The IDs are stored before the post, so a later run compares against them even if
                // the post fails, unless generateOfflineMWID clears them.
                cacheIDValues(idfa, cachedASID, cachedAAID);
            }

            // Posts when the MWID is missing, too short or a placeholder, when it was made
            // offline, or when any ID changed; otherwise the cached value is reported.
            if (isOffline || cachedMWID == null || cachedMWID.length() <= 1 || idsChanged ||
                    cachedMWID.equals("00000000-0000-0000-0000-000000000000")
                    || cachedMWID.equals("11111111-1111-1111-1111-111111111111")) {

                JSONObject payload = new JSONObject();
                JSONArray identifiers = new JSONArray();
                JSONObject identifier = new JSONObject();

                // The all-zero GAID is never sent as an identifier.
                if (idfa != null && !idfa.equals("00000000-0000-0000-0000-000000000000")) {
                    identifier.put("identifierValue", idfa);
                    identifier.put("identifierType", "GAID");
                    identifiers.put(identifier);
                }

                if (cachedASID != null) {
                    identifier.put("identifierValue", cachedASID);
                    identifier.put("identifierType", "APPSETID");
                    identifiers.put(identifier);
                }

                if (cachedAAID != null) {
                    identifier.put("identifierValue", cachedAAID);
                    identifier.put("identifierType", "AAID");
                    identifiers.put(identifier);
                }

                payload.put("identifiers", identifiers);

                // On an offline ID or an ID change, the MWID the device already uses is sent
                // along; placeholders and one-character values are left out.
                if ((isOffline || idsChanged) && cachedMWID != null
                        && !cachedMWID.equals("00000000-0000-0000-0000-000000000000")
                        && cachedMWID.length() > 1) {
                    payload.put("cyrenoId", cachedMWID);
                }

                if (isOffline) {
                    payload.put("isoffline", true);
                }

                postMWID(new URL(url), payload);

            } else {
                makeMWIDReceivedCallback();
            }
        } catch (Throwable t) {
            MWESController.logCriticalError("requestMWID exception", t);
        }
    }


    /**
     * Reads the cached MWID at call time and delivers it 300 ms later on the main looper, whatever
     * thread made the call; with a null callback nothing happens.
     */
    public void makeMWIDReceivedCallback() {
        if (callback != null) {
            final String mwid = getCachedMWID();
            new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onMWIDReceived(mwid), 300);
        }
    }


    public void generateOfflineMWID() {
        String cachedMWID = getCachedMWID();
        SharedPreferences prefs = getPreferences();
        boolean offline = prefs.getBoolean("isOffline", false);

        // A new MWID is made at most once: it needs no cached MWID and no stored offline flag.
        // Clearing the cached IDs makes the next online run see every present ID as changed, and
        // isoffline is sent with it. An MWID already cached is reported as it is.
        if (cachedMWID == null && !offline) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cachedGAID");
            editor.remove("cachedASID");
            editor.remove("cachedAAID");
            editor.putBoolean("isOffline", true);
            editor.apply();
            isOffline = true;
            // No MWID is cached at this point, so cacheMWID stores this one.
            String mwid = UUID.randomUUID().toString().toLowerCase();
            cacheMWID(mwid);
            makeMWIDReceivedCallback();
        } else if (cachedMWID != null) {
            makeMWIDReceivedCallback();
        }
    }


    /**
     * Lowercases the ID and stores it under the hostname key. It replaces a cached value only when
     * that value is missing, not 36 characters long, or a placeholder; for example, a cached
     * all-zero ID with new "A1B2…" stores "a1b2…".
     */
    public void cacheMWID(String mwid) {
        String cachedMWID = getCachedMWID();
        if (mwid != null) mwid = mwid.toLowerCase();

        if (cachedMWID != null && cachedMWID.equals(mwid)) {
            return;
        }

        try {
            if (cachedMWID != null && cachedMWID.length() == 36 &&
                    !cachedMWID.equals("00000000-0000-0000-0000-000000000000") &&
                    !cachedMWID.equals("11111111-1111-1111-1111-111111111111")) {
                Log.i(TAG, "already have a valid MWID, ignore new one");
                return;
            }

            // This file is separate from the default preferences, so clearing the IDs or the
            // offline flag leaves the MWID in place.
            SharedPreferences prefs = context.getSharedPreferences("MWIDs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(hostname, mwid);
            editor.apply();

            // The memory copy is updated right away, so reads see the new value before apply's
            // asynchronous write completes.
            MWIDController.mwid = mwid;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Static and lazy: the first read loads the MWID from the "MWIDs" file and also loads the
     * offline flag.
     */
    public static String getCachedMWID() {
        if (mwid == null) {
            try {
                if (context == null)
                    return null;

                SharedPreferences prefs = context.getSharedPreferences("MWIDs", Context.MODE_PRIVATE);
                mwid = prefs.getString(hostname, null);
                // The flag is read only while the field is false, so this method never resets a
                // true value.
                if (!isOffline) {
                    SharedPreferences preferences = getPreferences();
                    isOffline = preferences.getBoolean("isOffline", false);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (mwid != null) mwid = mwid.toLowerCase();

        return mwid;
    }


    public boolean isNetAvail() {
        // assume the network is available if connectivity can't be queried
        boolean available = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            available = netInfo != null && netInfo.isConnected();
        } catch (Throwable ignored) { }

        return available;
    }


    /**
     * Task listeners added without an executor run on the main thread, and requestMWID does
     * network I/O, so the success path starts a worker thread.
     */
    public void handleDeviceASID() {
        try {
            Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
            task.addOnSuccessListener(appSetIdInfo -> {
                try {
                    String cachedASID = appSetIdInfo.getId();
                    MWESController.log("*deviceASID=" + cachedASID);
                    new Thread(() -> {
                        try {
                            // The all-zero GAID is passed back so the change check compares it
                            // with the stored GAID while the payload leaves it out.
                            requestMWID("00000000-0000-0000-0000-000000000000", cachedASID, null);
                        } catch (Throwable t) {
                            MWESController.logError("Call to requestMWID() failed");
                            generateOfflineMWID();
                        }
                    }).start();
                } catch (Throwable t) {
                    t.printStackTrace();
                    generateOfflineMWID();
                }
            });
            // If the App Set ID lookup fails, the cached or offline ID is used.
            task.addOnFailureListener(e -> {
                e.printStackTrace();
                generateOfflineMWID();
            });
        } catch (Throwable t) {
            t.printStackTrace();
            generateOfflineMWID();
        }
    }


    /**
     * Returns the field as last refreshed from preferences by getCachedMWID or requestMWID.
     */
    public static boolean getOffline() {
        return isOffline;
    }


    /**
     * These three methods forward to the caller's callback; the last two receive the results of
     * the event upload started in postMWID.
     */
    @Override
    public void onMWIDReceived(String mwid) {
        callback.onMWIDReceived(mwid);
    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }

    @Override
    public void onError() {
        callback.onError();
    }

}
