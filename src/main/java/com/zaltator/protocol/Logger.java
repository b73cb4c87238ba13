/*
 * Thin wrapper over android.util.Log that formats messages with String.format under one tag.
 */
package com.zaltator.protocol;

import android.util.Log;

/**
 * The protocol's log: format strings as in String.format, tag "Protocol".
 */
public class Logger {
    private static final String TAG = "Protocol";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as is, so a literal % in a plain message cannot
        // make String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
