/*
 * Keeps contextual ad state for the whole process in static fields and reads current device state
 * on demand. Per-format counters and the last click domain live in maps keyed by AdType. Their
 * getters return 0 or null until a setter has run, and the VAST click and skip values start at -1.
 * The device readers each query an Android system service, setting or broadcast when called, with
 * no caching. They encode the results mostly as 0/1 flags, but also as buckets, strings or JSON
 * arrays.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Stores contextual ad parameters and reads device state
 */
public class MWXContextualParamsUtil {

    /**
     * The keys for the per-format maps below; NONE is stored like any other value.
     */
    public enum AdType {
        MWX_BANNER,
        MWX_INTERSTITIAL,
        MWX_NATIVE,
        MWX_REWARDED,
        NONE;
    }

    /**
     * These maps are static and shared across the process. The capacity of 4 is only a sizing
     * hint, so all five AdType values can still be stored.
     */
    private static HashMap<AdType, Integer> clicks = new HashMap<>(4);
    private static HashMap<AdType, String> lastDomain = new HashMap<>(4);
    private static HashMap<AdType, Integer> lastClick = new HashMap<>(4);
    private static HashMap<AdType, Integer> impDepth = new HashMap<>(4);

    private static AdType adType;
    private static boolean isUnity;
    private static long startTime;
    /**
     * -1 marks that no value has been recorded yet. Both values are kept once for the process, not
     * per AdType.
     */
    private static int lastVastClickType = -1;
    private static int lastVastSkip = -1;

    /**
     * Overwrites the value rather than adding to it; getImpDepth reads 0 for a format that was
     * never set.
     */
    public static void setImpDepth(AdType adType, int value) {
        impDepth.put(adType, value);
    }

    public static int getImpDepth(AdType adType) {
        Integer v = impDepth.get(adType);
        return v != null ? v : 0;
    }

    public static void setLastClick(AdType adType, int value) {
        lastClick.put(adType, value);
    }

    public static int getLastClicked(AdType adType) {
        Integer v = lastClick.get(adType);
        return v != null ? v : 0;
    }

    /**
     * A missing count starts at 1, so the first click for a format reads back as 1.
     */
    public static void incClick(AdType adType) {
        Integer v = clicks.get(adType);
        clicks.put(adType, v != null ? v + 1 : 1);
    }

    public static int getClickCount(AdType adType) {
        Integer v = clicks.get(adType);
        return v != null ? v : 0;
    }

    /**
     * These are instance accessors over a static field, so every instance reads and writes the
     * same adType, which is null until set.
     */
    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType adType) {
        MWXContextualParamsUtil.adType = adType;
    }

    public static void setIsUnity(boolean isUnity) {
        MWXContextualParamsUtil.isUnity = isUnity;
    }

    public static boolean isUnity() {
        return isUnity;
    }

    /**
     * Store app/session start time
     *
     * @param time
     */
    public static void setStartTime(long time) {
        startTime = time;
    }

    /**
     * Returns session length in seconds
     */
    public static String getSessionDuration() {
        // Whole seconds by integer division: a start of 1,000 ms and a current time of 61,500 ms
        // give 60. If setStartTime was never called, startTime is 0 and the result is seconds
        // since the epoch.
        return String.valueOf((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Return current night mode status of device
     *
     * @param context
     * @return 1 - enabled, 0 - disabled
     */
    public static int isDeviceNightModeEnabled(Context context) {
        // Keeps only the night-mode bits of uiMode, so both UI_MODE_NIGHT_UNDEFINED and
        // UI_MODE_NIGHT_NO give 0.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        return mode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    /**
     * Return current headset status of device
     *
     * @param context
     * @return 1 - headset plugged in, 0 - headset not plugged in
     */
    public static int isHeadsetPluggedIn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Only a wired headset is checked; Bluetooth outputs show up through getAudioOutputTypes
        // instead.
        return audioManager.isWiredHeadsetOn() ? 1 : 0;
    }

    /**
     * Return whether the device is in power save mode
     *
     * @param context
     * @return 1 - power save enabled, 0 - power save not enabled
     */
    public static int isDeviceInPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        return powerManager.isPowerSaveMode() ? 1 : 0;
    }

    public static int isDeviceCharging(Context context) {
        // A null receiver registers nothing and only returns the current sticky battery broadcast,
        // or null if there is none.
        Intent batteryStatusIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryStatusIntent != null) {
            int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A FULL status counts as charging, the same as CHARGING.
            return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
        }

        // With no battery broadcast available, the device is reported as not charging.
        return 0;
    }

    public static int isInAirplaneMode(Context context) {
        // Any nonzero value counts as airplane mode on, and a missing setting counts as off.
        int airplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        return airplaneMode != 0 ? 1 : 0;
    }

    public static int isInDoNotDisturbMode(Context context) {
        try {
            // Passes the raw zen_mode value through unchanged rather than mapping it to 0/1; a
            // missing setting gives 0.
            return Settings.Global.getInt(context.getContentResolver(), "zen_mode");

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int getRingMuteStatus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Returns 1 for a normal or vibrate ringer and 0 only for silent mode, so 1 means the
            // ringer is not silent.
            return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? 1 : 0;
        }
        return 0;
    }

    /**
     * Return current battery level of device as a bucket
     *
     * @param context
     * @return 1 (below 5%) to 8 (85% and above)
     */
    public static int getBatteryPercentage(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        int percent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Example: 62 percent fails the 85 and 70 checks and returns 6. Any value below 5,
        // including negatives, returns 1.
        if (percent >= 85) return 8;
        if (percent >= 70) return 7;
        if (percent >= 55) return 6;
        if (percent >= 40) return 5;
        if (percent >= 25) return 4;
        if (percent >= 10) return 3;
        if (percent >= 5) return 2;

        return 1;
    }

    /**
     * Return the available internal space, scaled down by formatSize
     *
     * @return String representation of an integer
     */
    public static String getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are long, so the byte count stays exact on large storage. Example: 786,432
        // free blocks of 4,096 bytes is 3,221,225,472 bytes, which formatSize turns into 3072.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Return the total internal space, scaled down by formatSize
     *
     * @return String representation of an integer
     */
    public static String getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        // The same calculation, using the total block count instead of the available one.
        long totalBlocks = stat.getBlockCount();

        return formatSize(totalBlocks * blockSize);
    }

    public static JSONArray getAudioInputTypes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // A set, so several devices of one type yield a single entry. Types that
            // processDeviceInfo does not handle are dropped, and the array order follows the
            // HashSet rather than the device order.
            Set<String> audioTypes = new HashSet<>();

            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo device : audioDevices) {
                processDeviceInfo(device, audioTypes);
            }

            return new JSONArray(audioTypes);
        }
        // Returns null rather than an empty array when no AudioManager is available.
        return null;
    }

    public static JSONArray getAudioOutputs(Context context) {
        // An alias that returns exactly what getAudioOutputTypes returns.
        return getAudioOutputTypes(context);
    }

    public static JSONArray getAudioOutputTypes(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Set<String> audioTypes = new HashSet<>();

            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo device : audioDevices) {
                processDeviceInfo(device, audioTypes);
            }

            return new JSONArray(audioTypes);
        }
        return null;
    }

    public static int lastVastClickType() {
        return lastVastClickType;
    }

    public static void setLastVastClickType(int vastClickType) {
        lastVastClickType = vastClickType;
    }

    public static int lastSkip() {
        return lastVastSkip;
    }

    public static void setLastVastSkip(int vastSkip) {
        lastVastSkip = vastSkip;
    }

    public static String lastDomain(AdType adType) {
        return lastDomain.get(adType);
    }

    public static void setLastDomain(AdType adType, String clickUrl) {
        // Stores the ad_domain value parsed from the click URL, or null when the URL has none, so
        // a later click without it clears the earlier domain. A null clickUrl throws inside
        // getValue.
        lastDomain.put(adType, getValue(clickUrl));
    }

    public static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network
        if (activeNetwork == null) {
            return null;
        }

        // WI-FI
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }
        // WWAN
        else {
            return getCellularNetworkType(activeNetwork);
        }
    }

    public static String radio(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network
        if (activeNetwork == null) {
            return null;
        }

        // WI-FI
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            // Unlike networkType, Wi-Fi yields null here, so this method only ever returns a
            // cellular generation or null.
            return null;
        }
        // WWAN
        else {
            return getCellularNetworkType(activeNetwork);
        }
    }

    private static String getCellularNetworkType(NetworkInfo activeNetwork) {
        try {
            // Any subtype not listed, such as UMTS, HSPA or a non-cellular network's subtype,
            // reaches default and gives null.
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an AudioDeviceInfo type constant to a lowercase label and adds it to the caller's set;
     * a type with no case adds nothing.
     */
    private static void processDeviceInfo(AudioDeviceInfo device, Set<String> audioTypes) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                audioTypes.add("builtin_earpiece");
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                audioTypes.add("builtin_speaker");
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                audioTypes.add("wired_headset");
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                audioTypes.add("wired_headphones");
                break;
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                audioTypes.add("line_analog");
                break;
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                audioTypes.add("line_digital");
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                audioTypes.add("bluetooth_sco");
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                audioTypes.add("bluetooth_a2dp");
                break;
            case AudioDeviceInfo.TYPE_HDMI:
                audioTypes.add("hdmi");
                break;
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                audioTypes.add("hdmi_arc");
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                audioTypes.add("usb_device");
                break;
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                audioTypes.add("usb_accessory");
                break;
            case AudioDeviceInfo.TYPE_DOCK:
                audioTypes.add("dock");
                break;
            case AudioDeviceInfo.TYPE_FM:
                audioTypes.add("fm");
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                audioTypes.add("builtin_mic");
                break;
            case AudioDeviceInfo.TYPE_FM_TUNER:
                audioTypes.add("fm_tuner");
                break;
            case AudioDeviceInfo.TYPE_TV_TUNER:
                audioTypes.add("tv_tuner");
                break;
            case AudioDeviceInfo.TYPE_TELEPHONY:
                audioTypes.add("telephony");
                break;
            case AudioDeviceInfo.TYPE_AUX_LINE:
                audioTypes.add("aux_line");
                break;
            case AudioDeviceInfo.TYPE_IP:
                audioTypes.add("ip");
                break;
            case AudioDeviceInfo.TYPE_BUS:
                audioTypes.add("bus");
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                audioTypes.add("usb_headset");
                break;
            case AudioDeviceInfo.TYPE_HEARING_AID:
                audioTypes.add("hearing_aid");
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                audioTypes.add("builtin_speaker_safe");
                break;
        }
    }

    // Divides by 1024 up to twice (bytes -> KB -> MB)
    private static String formatSize(long size) {
        // The unit is not recorded: 500 stays 500 (bytes), 1,500 becomes 1 (KB) and 3,221,225,472
        // becomes 3072 (MB). Sizes of 1 GB and up are still given in MB, for example 1,073,741,824
        // bytes gives 1024.
        if (size >= 1024) {
            size /= 1024;
            if (size >= 1024) {
                size /= 1024;
            }
        }

        return String.valueOf(size);
    }

    // Extracts the ad_domain query parameter value from a click URL
    private static String getValue(String clickUrl) {
        String key = "ad_domain";

        // The length of the text ad_domain= (10 characters), which is the distance from the match
        // to the start of the value.
        int start = key.length() + 1;
        // Finds the first occurrence of ad_domain= anywhere in the URL, including inside a longer
        // parameter name or in the path.
        int offset = clickUrl.indexOf(key + "=");

        if (offset < 0) return null;

        int end = clickUrl.indexOf("&", offset);
        if (end < 0) return clickUrl.substring(offset + start); // ad_domain is the last parameter

        return clickUrl.substring(offset + start, end);
    }
}
