/*
 * Wraps android.util.Log behind one static switch, which starts as true. Every method writes under
 * one fixed tag and does nothing once setLogEnabled(false) has been called. The varargs overloads
 * build the message with String.format. The r methods log at debug level, exactly like d.
 */
package com.eltenix.core.utils;

import android.util.Log;

public class Logger {

    /**
     * Single tag for every message, so filtering logcat by it shows all of this code's output.
     */
    private static final String TAG = "ElteNix";

    /**
     * Log flag
     */
    private static boolean logEnabled = true;

    /**
     * Set Logcat logs enable/disable
     */
    public static void setLogEnabled(boolean logEnabled) {
        // The flag is static, so this turns logging on or off for every caller in the process.
        Logger.logEnabled = logEnabled;
    }

    /**
     * Writes a debug message to system log
     *
     * @param log Message
     */
    public static void d(String log) {
        if (logEnabled) {
            Log.d(TAG, log);
        }
    }

    /**
     * Writes a debug message to system log
     *
     * @param log Message
     * @param  args Optional arguments
     */
    public static void d(String log, Object... args) {
        if (logEnabled) {
            // With null args the text is logged unchanged. With non-null args a malformed format
            // string makes String.format throw an IllegalFormatException to the caller.
            Log.d(TAG, args != null ? String.format(log, args) : log);
        }
    }

    /**
     * Writes an error message to system log
     *
     * @param log Message
     */
    public static void e(String log) {
        if (logEnabled) {
            Log.e(TAG, log);
        }
    }

    /**
     * Writes an error message to system log
     *
     * @param log Message
     * @param  args Optional arguments
     */
    public static void e(String log, Object... args) {
        if (logEnabled) {
            Log.e(TAG, args != null ? String.format(log, args) : log);
        }
    }


    /**
     * Same output as d(String): debug level, same tag.
     */
    public static void r(String log) {
        if (logEnabled) {
            Log.d(TAG, log);
        }
    }

    public static void r(String log, Object... args) {
        if (logEnabled) {
            Log.d(TAG, args != null ? String.format(log, args) : log);
        }
    }

}
