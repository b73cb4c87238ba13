/*
 * Keeps one lazily created, process-wide SoundPool that holds the app's sound effect, and builds
 * it only when the user setting allows sound effects. Call load with a context before the sound is
 * needed. destroy releases the pool and drops the instance, so the next getInstance starts fresh.
 */
package com.zaltator.app.assistant;

import android.content.Context;
import android.media.SoundPool;

import com.zaltator.app.UserDefaults;
import com.shirajo.ctfit.R;

/** Holds the app's sound effect in a SoundPool while sound effects are enabled in UserDefaults. */
public class SoundEffectHelper {
    private static SoundEffectHelper sInstance;

    private SoundPool mSoundPool;

    public static synchronized SoundEffectHelper getInstance() {
        if (sInstance == null) sInstance = new SoundEffectHelper();
        return sInstance;
    }

    public void load(Context context) {
        if (mSoundPool != null || !UserDefaults.isSoundEffectEnable(context)) return;
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
        mSoundPool.load(context, R.raw.sound_effect, 1);
    }

    public static synchronized void destroy() {
        if (sInstance != null && sInstance.mSoundPool != null) sInstance.mSoundPool.release();
        sInstance = null;
    }
}
