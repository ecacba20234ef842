/*
 * Assembles the flat string-to-string parameter map that is sent with an interstitial ad bid
 * request. The static create method runs init, which adds device, app, screen, location and
 * network details only when an Activity is given. In every case init then adds a random bid ID, OS
 * details, time zone offset, timestamp and a verify hash computed over some of those values.
 * Callers can chain the public with... methods to add or overwrite entries before build returns
 * the builder's own live map. The verify hash is computed inside init, so later changes to zid,
 * bidid or ts through withAdOptions are not reflected in it.
 */
package com.manage.managesdk.net;

import tracking.AdTrackingHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.manage.managesdk.InterstitialAd;
import com.manage.managesdk.settings.SettingsManagerFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AdRequestBuilder {

    private static final String TAG = "ADSDK." + AdRequestBuilder.class.getSimpleName();

    /**
     * Appended, URI-encoded, as the last dot-separated segment of the string that withVerify
     * hashes.
     */
    private static final String APS_API_SECRET = "YOUR_API_SECRET";

    private static final String APS_HEIGHT_KEY = "height";
    private static final String APS_WIDTH_KEY = "width";
    private static final String APS_BUNDLE_INFO_KEY = "bi";
    private static final String APS_BUNDLE_NAME_KEY = "bn";
    private static final String APS_BUNDLE_DISPLAY_NAME = "bdn";
    private static final String APS_OS_KEY = "os";
    private static final String APS_OS_VERSION_KEY = "osv";
    private static final String APS_REQUEST_ORIENTATION_KEY = "orient";
    private static final String APS_KEYWORDS_KEY = "keywords";

    private static final String APS_REQUEST_ORIENTATION_PORTRAIT_VALUE = "p";
    private static final String APS_REQUEST_ORIENTATION_LANDSCAPE_VALUE = "l";
    private static final String APS_LANGUAGE_KEY = "lang";
    private static final String APS_DEVICE_ID_KEY = "dpid";

    private static final String APS_GOOGLE_DEVICE_ID_KEY = "dpid.ext";
    private static final String APS_GOOGLE_IS_LIMIT_AD_KEY = "dnt";

    private static final String APS_SESSION_DEPTH_KEY = "sd";
    private static final String APS_TIMEZONE_KEY = "tz";
    private static final String APS_LATITUDE_KEY = "lat";
    private static final String APS_LONGITUDE_KEY = "lon";
    private static final String APS_NETWORK_PROVIDER_INFO_KEY = "nw";
    private static final String APS_SUB_PARAMETER_KEY = "sub8";

    private static final String APS_NETWORK_LATENCY_KEY = "nl";
    private static final String APS_ZONE_ID_KEY = "zid";
    private static final String APS_SDK_VERSION_KEY = "sdkv";
    private static final String APS_PRODUCT_NAME_KEY = "make";
    private static final String APS_MODEL_NAME_KEY = "model";
    private static final String APS_ZONE_TYPE_KEY = "zone_type";
    private static final String APS_VAST_KEY = "vast";
    private static final String APS_TIME_STAMP_KEY = "ts";
    private static final String APS_UNIQUE_BID_ID_KEY = "bidid";
    private static final String APS_VERIFY_KEY = "verify";
    private static final String APS_CARRIER_KEY = "carrier";

    private static final String APS_INTERSTITIAL_KEY = "instl";

    private static final String CARRIER_NAME_UNKNOWN = "Unknown";

    /**
     * Tried in this order by withLocationInfo until one of them returns a last known location.
     */
    private static final String[] LOCATION_PROVIDERS = new String[] {
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
    };

    /**
     * Created in init and returned as-is by build, so the caller and any later chained calls share
     * the same map.
     */
    private Map<String, String> requestParameters;

    public static AdRequestBuilder create(String zoneId, Activity activity) {
        AdRequestBuilder builder = new AdRequestBuilder();
        builder.init(zoneId, activity);
        return builder;
    }

    /**
     * Order matters: withVerify runs last because it reads zid, bidid and ts, so withUUID and
     * withTimeStamp must come before it. Without an Activity, no zid, device ID, size, location or
     * network keys are added.
     */
    private AdRequestBuilder init(String zoneId, Activity activity) {
        requestParameters = new HashMap<String, String>();

        if (activity != null) {
            withBasicParameters(zoneId, activity);
            withSessionDepth(zoneId, activity);
            withGoogleAdId(activity);
            withBundleParameters(activity);
            withSize(activity);
            withLocationInfo(activity);
            withNetworkParameters(activity);
            withCarrierName(activity);
        }
        withUUID();
        withDeviceInformation();
        withTimeZone();
        withTimeStamp();
        withVerify();
        return this;
    }


    /**
     * Returns the internal map itself, not a copy, so changes made by the caller also change the
     * builder's state.
     */
    public Map<String, String> build() {
        return requestParameters;
    }

    /**
     * Joins zid, bidid, ts and the secret with dots and stores the MD5 hex of the result. zid was
     * already URI-encoded in withBasicParameters, so it is encoded a second time here: zone "a b"
     * is stored as "a%20b" and enters the hash as "a%2520b".
     */
    private void withVerify() {
        StringBuffer verify = new StringBuffer();
        verify.append(Uri.encode(requestParameters.get(APS_ZONE_ID_KEY))).append(".");
        verify.append(Uri.encode(requestParameters.get(APS_UNIQUE_BID_ID_KEY))).append(".");
        verify.append(String.valueOf(requestParameters.get(APS_TIME_STAMP_KEY))).append(".");
        verify.append(Uri.encode(APS_API_SECRET));
        String md5 = encodeMD5(verify.toString());
        requestParameters.put(APS_VERIFY_KEY, md5);
    }


    /**
     * Returns 32 lowercase hex characters, or null if MD5 is unavailable. getBytes uses the
     * platform default charset.
     */
    private String encodeMD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits so substring keeps a leading zero:
                // byte 0x0A becomes 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    private void withTimeStamp() {
        requestParameters.put(APS_TIME_STAMP_KEY, Long.toString(System.currentTimeMillis()));
    }


    /**
     * One random bid ID per builder; it is also part of the verify hash.
     */
    private void withUUID() {
        requestParameters.put(APS_UNIQUE_BID_ID_KEY, UUID.randomUUID().toString());
    }

    /**
     * Any exception from the advertising ID lookup leaves adInfo null and falls back to the
     * Android ID. The lookup blocks, and it throws IllegalStateException when called on the main
     * thread, which lands in the catch blocks.
     */
    private void withGoogleAdId(Activity activity) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException e) {
            AdTrackingHelper.isAdTrackingLimited();
        } catch (GooglePlayServicesNotAvailableException e) {
            AdTrackingHelper.isAdTrackingLimited();
        } catch (IllegalStateException e) {
            AdTrackingHelper.isAdTrackingLimited();
        } catch (Exception e) {
            AdTrackingHelper.isAdTrackingLimited();
        }
        if (adInfo != null) {
            // The raw ID goes under dpid.ext and the "gaid:"-prefixed copy under dpid. dnt is
            // added as "1" only when tracking is limited; otherwise the key is absent.
            requestParameters.put(APS_GOOGLE_DEVICE_ID_KEY,  adInfo.getId());
            requestParameters.put(APS_DEVICE_ID_KEY, "gaid:" + adInfo.getId());
            if (AdTrackingHelper.isAdTrackingLimited()) {
                requestParameters.put(APS_GOOGLE_IS_LIMIT_AD_KEY, "1");
            }
        } else {
            withAndroidId(activity);
        }
    }

    private void withAndroidId(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If ANDROID_ID is null, no dpid key is written at all.
        if (androidId != null) {
            requestParameters.put(APS_DEVICE_ID_KEY, "and:" + androidId);
        }
    }

    private void withCarrierName(Activity activity) {
        TelephonyManager telephonyManager = (((TelephonyManager) activity
                .getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)));
        String carrierName = telephonyManager.getNetworkOperatorName();
        // A null or empty operator name, for example with no SIM, is sent as "Unknown".
        if (TextUtils.isEmpty(carrierName)) {
            carrierName = CARRIER_NAME_UNKNOWN;
        }
        requestParameters.put(APS_CARRIER_KEY, carrierName);
    }

    private void withBasicParameters(String zoneId, Activity activity) {
        // zid is stored already URI-encoded, so a zone ID such as "a b" is sent as "a%20b".
        requestParameters.put(APS_ZONE_ID_KEY, Uri.encode(zoneId));
        requestParameters.put(APS_SDK_VERSION_KEY, InterstitialAd.getSDKVersion());
        requestParameters.put(APS_PRODUCT_NAME_KEY, Build.PRODUCT);
        requestParameters.put(APS_MODEL_NAME_KEY, Build.MODEL);
        requestParameters.put(APS_BUNDLE_INFO_KEY, activity.getPackageName());
    }

    private void withBundleParameters(Activity activity) {
        String appName = "";
        // labelRes is 0 when the application label is not a string resource; in that case both bn
        // and bdn are sent as an empty string.
        if (activity.getApplicationInfo().labelRes > 0) {
            appName = activity.getString(activity.getApplicationInfo().labelRes);
        }
        requestParameters.put(APS_BUNDLE_NAME_KEY, appName);
        requestParameters.put(APS_BUNDLE_DISPLAY_NAME, appName);
    }

    /**
     * Reports width and height in density-independent pixels, not raw pixels.
     */
    @TargetApi(13)
    private void withSize(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        float currentDeviceWidth = view.getMeasuredWidth();
        float currentDeviceHeight = view.getMeasuredHeight();
        // Measured sizes are 0 before the content view has been laid out, so the whole display
        // size is used instead: getSize from API 13 on, DisplayMetrics below that.
        if (currentDeviceWidth < 1|| currentDeviceHeight < 1){
            WindowManager windowManager = activity.getWindowManager();
            if (android.os.Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                currentDeviceWidth = size.x;
                currentDeviceHeight = size.y;
                AdTrackingHelper.isAdTrackingLimited();
            }
            else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics ();
                display.getMetrics(outMetrics);
                currentDeviceWidth = outMetrics.widthPixels;
                currentDeviceHeight = outMetrics.heightPixels;
                AdTrackingHelper.isAdTrackingLimited();
            }
        }
        Resources resources = activity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Divides by density to convert to dp: 1080 x 1920 px at density 3.0 are sent as "360.0"
        // and "640.0".
        currentDeviceWidth = currentDeviceWidth / displayMetrics.density;
        currentDeviceHeight = currentDeviceHeight / displayMetrics.density;

        requestParameters.put(APS_WIDTH_KEY, Float.toString(currentDeviceWidth));
        requestParameters.put(APS_HEIGHT_KEY, Float.toString(currentDeviceHeight));
    }


    private void withDeviceInformation() {
        requestParameters.put(APS_OS_KEY, "Android");
        requestParameters.put(APS_OS_VERSION_KEY, Build.VERSION.RELEASE);
        // Marks every request built here as interstitial.
        requestParameters.put(APS_INTERSTITIAL_KEY, "1");
        requestParameters.put(APS_LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }

    private void withTimeZone() {
        // The "Z" pattern gives a numeric offset such as "+0530" or "-0800". Locale.US keeps the
        // digits in ASCII.
        SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.US);
        requestParameters.put(APS_TIMEZONE_KEY, formatter.format(new Date()));
    }

    private void withSessionDepth(String zoneId, Activity activity) {
        // Session depth is a per-zone counter read from the private settings.
        requestParameters.put(APS_SESSION_DEPTH_KEY, Integer.toString(SettingsManagerFactory.getPrivateSettingsManager(activity).getSessionDepthCount(zoneId)));
    }

    private void withLocationInfo(Activity activity) {
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Lookup is attempted only when the GPS provider is enabled. It then takes the first
            // non-null last known fix from GPS, network or passive, in that order. Missing
            // permissions raise SecurityException, which is caught, so lat and lon are simply
            // omitted.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location lastKnownLocation = null;
                for (int i = 0; lastKnownLocation == null && i < LOCATION_PROVIDERS.length; i++) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LOCATION_PROVIDERS[i]);
                }

                if (lastKnownLocation != null) {
                    requestParameters.put(APS_LATITUDE_KEY, Double.toString(lastKnownLocation.getLatitude()));
                    requestParameters.put(APS_LONGITUDE_KEY, Double.toString(lastKnownLocation.getLongitude()));
                }
            }
        } catch (SecurityException e) {
            AdTrackingHelper.isAdTrackingLimited();
        } catch (IllegalArgumentException e) {
            AdTrackingHelper.isAdTrackingLimited();
        } catch (Exception e) {
            AdTrackingHelper.isAdTrackingLimited();
        }
    }


    private void withNetworkParameters(Activity activity) {
        ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Codes: "2" Wi-Fi connected, "1" mobile connected, "0" neither. Wi-Fi is checked first,
        // so when both are connected the code is "2".
        String networkCode = "0";
        if (mWifi != null && mWifi.isConnected()) {
            networkCode = "2";
        } else {
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isConnected()) {
                networkCode = "1";
            }
        }
        requestParameters.put(APS_NETWORK_PROVIDER_INFO_KEY, networkCode);
    }

    /**
     * putAll overwrites any existing key, including zid, bidid, ts and verify. A null map throws
     * NullPointerException.
     */
    public AdRequestBuilder withAdOptions(Map<String, String> map) {
        requestParameters.putAll(map);
        return this;
    }

    public AdRequestBuilder withOrientationInfoParameters(int screenOrientation) {
        // Any value other than ORIENTATION_LANDSCAPE, including ORIENTATION_UNDEFINED, is sent as
        // portrait "p".
        String orientation = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? APS_REQUEST_ORIENTATION_LANDSCAPE_VALUE : APS_REQUEST_ORIENTATION_PORTRAIT_VALUE;
        requestParameters.put(APS_REQUEST_ORIENTATION_KEY, orientation);
        return this;
    }

    public AdRequestBuilder withAdConfigurationParameters(String zoneType) {
        requestParameters.put(APS_VAST_KEY, "1");
        requestParameters.put(APS_ZONE_TYPE_KEY, zoneType);
        return this;
    }

    /**
     * false adds nothing and leaves any sub8 value already in the map unchanged.
     */
    public AdRequestBuilder withPrecache(boolean isPrecache)   {
        if (isPrecache) {
            requestParameters.put(APS_SUB_PARAMETER_KEY, "1");
        }
        return this;
    }

    public AdRequestBuilder withLatency(long latencyTime) {
        requestParameters.put(APS_NETWORK_LATENCY_KEY, String.valueOf(latencyTime));
        return this;
    }

    /**
     * Splitting and rejoining on the same comma only drops trailing empty items: "a,b,," is sent
     * as "a,b" and ",a" stays ",a". Spaces are not trimmed. A lone "," splits into an empty array,
     * so no keywords key is added.
     */
    public AdRequestBuilder withKeywords(String keywords) {
        String[] keywordArray = null;
        if ( !(keywords == null || keywords.isEmpty()) ) {
            keywordArray = keywords.split(",");
        }
        if (keywordArray != null && keywordArray.length > 0) {
            requestParameters.put(APS_KEYWORDS_KEY, TextUtils.join(",", keywordArray));
        }
        return this;
    }
}
