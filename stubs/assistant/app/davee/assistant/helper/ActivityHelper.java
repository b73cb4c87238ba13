package app.davee.assistant.helper;

import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.davee.assistant.fragment.ASFragment;

/**
 * Stand-in for ActivityHelper of the app.davee.assistant UI helper library (not served anywhere),
 * written from its callers: back press dispatch and "press twice to exit".
 */
public class ActivityHelper {
    private static final long TWICE_PRESSED_INTERVAL = 2000;
    private long mLastPressedTime;

    /** Gives the back press to the primary navigation fragment; true when it consumed it. */
    public boolean dispatchBackPressed(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.getPrimaryNavigationFragment();
        return fragment instanceof ASFragment && ((ASFragment) fragment).onBackPressed();
    }

    /** True when pressed twice within 2 s; otherwise remembers this press and returns false. */
    public boolean onTwicePressedToFinish() {
        long now = SystemClock.elapsedRealtime();
        if (mLastPressedTime > 0 && now - mLastPressedTime < TWICE_PRESSED_INTERVAL) return true;
        mLastPressedTime = now;
        return false;
    }
}
