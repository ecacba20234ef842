package com.manage.managesdk;

/**
 * Build switches of the SDK.
 */
public class BuildConstant {
    /**
     * Turns on the extra debug timing logs of the video code.
     */
    public static boolean sIsDebugBuild = false;
}
