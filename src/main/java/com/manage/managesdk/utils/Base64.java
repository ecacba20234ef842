package com.manage.managesdk.utils;

/**
 * Base64 for the ad markup, with the platform's flags.
 */
public class Base64 {
    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
