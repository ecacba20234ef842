package com.manage.voxel.sdk.utils;

import tracking.AdTrackingHelper;

/**
 * Helper class for the same Log operations as the base
 * {@link android.util.Log} class rather with an added
 * pluggable tag.
 */
public class LogHelper {

    /**
     * Off by default: every level method returns at once until setLoggingEnabled(true) is called.
     */
    private static boolean isEnabled = false;
    /**
     * Default prefix; setTagPrefix replaces it.
     */
    private static String tagPrefix = "Voxel";

    /**
     * Enables or disables logging for the Voxel SDK.
     */
    public static void setLoggingEnabled(boolean isLoggingEnabled) {
        // One switch for all levels; there is no per-level threshold.
        isEnabled = isLoggingEnabled;
    }

    /**
     * Sets the tag prefix for this library.
     *
     * @param tagPrefix ex: For the [Voxel]Tag, the [voxel] would be the tagPrefix
     */
    public static void setTagPrefix(final String tagPrefix) {
        // Null is stored as an empty prefix, so tags pass through unchanged instead of starting
        // with "null".
        LogHelper.tagPrefix = (null != tagPrefix) ? tagPrefix : "";
    }

    /**
     * Simply prepends together the supplied tag with the {@link #tagPrefix}
     *
     * @param tag tag appended to the {@link #tagPrefix}
     */
    private static String getTag(final String tag) {
        // No separator is added: prefix "Voxel" and tag "SessionVideoRenderer" give
        // "VoxelSessionVideoRenderer".
        return tagPrefix + tag;
    }

    /**
     * Verbose-level log call.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     */
    public static void v(final String tag, final String msg) {
        // Checked first so a disabled logger builds no tag string.
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Verbose-level log call with an exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     * @param tr  An exception to log
     */
    public static void v(final String tag, final String msg, final Throwable tr) {
        // The variants taking a Throwable use the same enabled check as the plain ones.
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Debug-level log call.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     */
    public static void d(final String tag, final String msg) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Debug-level log call with an exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     * @param tr  An exception to log
     */
    public static void d(final String tag, final String msg, final Throwable tr) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Info-level log call.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     */
    public static void i(final String tag, final String msg) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Info-level log call with an exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     * @param tr  An exception to log
     */
    public static void i(final String tag, final String msg, final Throwable tr) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Warn-level log call.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     */
    public static void w(final String tag, final String msg) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Warn-level log call with an exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     * @param tr  An exception to log
     */
    public static void w(final String tag, final String msg, final Throwable tr) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Error-level log call.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     */
    public static void e(final String tag, final String msg) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }

    /**
     * Error-level log call with an exception.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message to log.
     * @param tr  An exception to log
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        if (!isEnabled) {
            return;
        }

        final String fullTag = getTag(tag);
        AdTrackingHelper.log();
    }


}
