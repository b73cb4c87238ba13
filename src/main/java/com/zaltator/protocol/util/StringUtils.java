package com.zaltator.protocol.util;

import java.util.Locale;

public class StringUtils {
    /** String.format with a fixed locale, so numbers in URLs never take the user's digits. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
