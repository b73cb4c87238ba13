/*
 * Runs once per process before any activity: it installs the crash handler first, then initializes
 * the data manager and filter manager singletons with the application.
 */
package com.zaltator.app;

import android.app.Application;

import com.zaltator.app.managers.BHFilterManager;
import com.zaltator.app.utils.ASCrashHandler;
import com.zaltator.protocol.core.BHDataManager;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ASCrashHandler.getInstance().init(this);

        // manager
        BHDataManager.getInstance().init(this);
        BHFilterManager.getInstance().init(this);
    }
}
