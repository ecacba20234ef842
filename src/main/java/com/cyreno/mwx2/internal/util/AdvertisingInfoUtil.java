/*
 * Builds an AdvertiserInfo for the device. It prefers the Google Play services advertising ID,
 * then on Amazon devices the ID held in system settings, and otherwise falls back to a random UUID
 * tagged MOPUB. The Google classes are reached only through reflection, so when they are absent
 * the lookups throw, the exception is logged and the fallbacks run. A Google lookup that gets an
 * ID also stores it in a static field that getGoogleAdvertisingID returns.
 */
package com.cyreno.mwx2.internal.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyreno.mwx2.internal.AdvertiserInfo;
import com.cyreno.mwx2.internal.DeviceInfoType;

import java.lang.reflect.Method;
import java.util.UUID;

public final class AdvertisingInfoUtil {

    private static final String ID_ZEROS = "00000000-0000-0000-0000-000000000000";
    private static final String ADVERTISER_ID_CLIENT_INFO_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient$Info";

    /**
     * Null until a getAdvertiserInfo call gets past getId; each such call overwrites it.
     */
    private static String googleAdvertisingID;

    public static String getGoogleAdvertisingID(){
        return googleAdvertisingID;
    }

    public static AdvertiserInfo getAdvertiserInfo(Context context) {
        String advertisingId = null;
        boolean isLAT = false;

        try {
            Object advertisingIdClientInfo = getAdvertisingIdInfo(context);
            Class<?> advertisingIdClientInfoClass = Class.forName(ADVERTISER_ID_CLIENT_INFO_CLASS);
            Method getIdMethod = advertisingIdClientInfoClass.getMethod("getId");
            // If getAdvertisingIdInfo returned null, invoking this instance method on null throws.
            // The catch below handles it and advertisingId stays null.
            advertisingId = (String) getIdMethod.invoke(advertisingIdClientInfo);

            googleAdvertisingID = advertisingId;

            Method isLATMethod = advertisingIdClientInfoClass.getMethod("isLimitAdTrackingEnabled");
            isLAT = (Boolean) isLATMethod.invoke(advertisingIdClientInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }

        AdvertiserInfo advertiser = null;

        // An ID equal to ID_ZEROS is handled the same as no ID.
        if (advertisingId != null && !advertisingId.equals(ID_ZEROS)) {
            advertiser = new AdvertiserInfo(DeviceInfoType.IFA, advertisingId, isLAT);
        } else if ("Amazon".equals(Build.MANUFACTURER)) {
            // Amazon devices: read Amazon's advertising ID and ad tracking setting.
            // If the advertising ID is missing, use a non-persistent UUID.
            ContentResolver resolver = context.getContentResolver();

            // Defaults to 2 when the setting is missing. The flag passed on below is true only
            // when the setting holds 0.
            int amazonLAT = Settings.Secure.getInt(resolver, "limit_ad_tracking", 2);

            String amazonAdvertisingId = Settings.Secure.getString(resolver, "advertising_id");
            if (null != amazonAdvertisingId) {
                advertiser = new AdvertiserInfo(DeviceInfoType.IFA, amazonAdvertisingId, amazonLAT == 0);
            } else {
                // A new UUID is generated on each call, so this ID differs between calls.
                String uuid = UUID.randomUUID().toString();
                advertiser = new AdvertiserInfo(DeviceInfoType.MOPUB, uuid, amazonLAT == 0);
            }

        } else {
            String uuid = UUID.randomUUID().toString();
            // isLAT is false here unless the Google path read the flag before reaching this
            // branch.
            advertiser = new AdvertiserInfo(DeviceInfoType.MOPUB, uuid, isLAT);
        }

        return advertiser;
    }

    private static Object getAdvertisingIdInfo(Context context) {
        try {
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            return getAdvertisingIdInfoMethod.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
