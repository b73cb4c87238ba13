package app.davee.assistant.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for ToastUtils of the app.davee.assistant UI helper library (not served anywhere),
 * written from its callers.
 */
public class ToastUtils {
    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
