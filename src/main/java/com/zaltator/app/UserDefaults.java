/*
 * Static helpers over one private SharedPreferences file named "UserDefaults", with named
 * accessors for the privacy and sound-effect flags and typed put and get overloads for any key.
 * Every write uses apply, so reads see the new value at once while the disk write happens in the
 * background.
 */
package com.zaltator.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class UserDefaults {
    private static final String SWITCH_HOME_PAGE_INTERFACE = "SWITCH_HOME_PAGE_INTERFACE";
    private static final String PREF_PRIVACY_STATE = "PREF_PRIVACY_STATE";
    private static final String PREF_SOUND_EFFECT_ENABLE = "PREF_SOUND_EFFECT_ENABLE";

    /**
     * Each call looks the file up again by name; the platform keeps one instance per name, so all
     * the helpers share the same data.
     */
    private static SharedPreferences standard(Context context) {
        return context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    public static boolean isPrivacyAgreed(Context context) {
        return standard(context).getBoolean(PREF_PRIVACY_STATE, false);
    }

    public static void setPrivacyAgreed(boolean state, Context context) {
        put(PREF_PRIVACY_STATE, state, context);
    }

    public static boolean isSoundEffectEnable(Context context) {
        return standard(context).getBoolean(PREF_SOUND_EFFECT_ENABLE, false);
    }

    public static void setPrefSoundEffectEnable(Context context, boolean enable) {
        standard(context).edit().putBoolean(PREF_SOUND_EFFECT_ENABLE, enable).apply();
    }

    /**
     * Builds the path only and creates nothing: the external storage root, a separator, then the
     * package name.
     */
    public static String getExternalRootPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + context.getPackageName();
    }

    /**
     * The overload is chosen by the value's static type, so put("k", 5, ctx) stores an int.
     * Reading it back with get("k", 5L, ctx) then fails with a ClassCastException, because the
     * stored type must match the getter.
     */
    public static void put(String key, int value, Context context) {
        standard(context).edit().putInt(key, value).apply();
    }

    public static void put(String key, float value, Context context) {
        standard(context).edit().putFloat(key, value).apply();
    }

    public static void put(String key, long value, Context context) {
        standard(context).edit().putLong(key, value).apply();
    }

    public static void put(String key, boolean value, Context context) {
        standard(context).edit().putBoolean(key, value).apply();
    }

    public static void put(String key, String value, Context context) {
        standard(context).edit().putString(key, value).apply();
    }

    public static boolean get(String key, boolean defaultValue, Context context) {
        return standard(context).getBoolean(key, defaultValue);
    }

    public static int get(String key, int defaultValue, Context context) {
        return standard(context).getInt(key, defaultValue);
    }

    /**
     * Returns a boxed Float, though the stored value and the default are plain floats.
     */
    public static Float get(String key, float defaultValue, Context context) {
        return standard(context).getFloat(key, defaultValue);
    }

    public static long get(String key, long defaultValue, Context context) {
        return standard(context).getLong(key, defaultValue);
    }

    public static String get(String key, String defaultValue, Context context) {
        return standard(context).getString(key, defaultValue);
    }

}
