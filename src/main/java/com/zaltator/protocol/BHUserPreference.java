/*
 * Stores the protocol's persistent flags in a private SharedPreferences file, opened anew from the
 * given context on each call.
 */
package com.zaltator.protocol;

import android.content.Context;
import android.content.SharedPreferences;

/** The protocol's stored flags. */
public class BHUserPreference {
    private static final String NEED_SYNC_USERINFO = "NEED_SYNC_USERINFO";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("BHUserPreference", Context.MODE_PRIVATE);
    }

    public static void setNeedSyncUserinfo(Context context, boolean need) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(context).edit().putBoolean(NEED_SYNC_USERINFO, need).apply();
    }

    public static boolean isNeedSyncUserinfo(Context context) {
        // False until the flag is first set.
        return prefs(context).getBoolean(NEED_SYNC_USERINFO, false);
    }
}
