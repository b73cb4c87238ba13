package com.zaltator.app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught exception handler: writes the crash (time, thread, stack trace) to
 * files/crash/crash-<time>.log, then hands it to the handler that was installed before.
 */
public class ASCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final ASCrashHandler sInstance = new ASCrashHandler();

    private Thread.UncaughtExceptionHandler mPreviousHandler;
    private File mCrashDir;

    public static ASCrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mCrashDir = new File(context.getFilesDir(), "crash");
        // installed once: a second init must not make this its own previous handler
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        mCrashDir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(mCrashDir, "crash-" + time + ".log")))) {
            writer.println("time: " + time + ", thread: " + thread.getName());
            e.printStackTrace(writer);
        } catch (IOException ignored) {
            // nothing more to do: the previous handler still gets the crash
        }
        if (mPreviousHandler != null) mPreviousHandler.uncaughtException(thread, e);
    }
}
