/*
 * Ties two protocol singletons, the data manager and the UART binder, to the main activity's
 * lifecycle, and sets up a high-importance notification channel when constructed. Each lifecycle
 * method notifies the data manager first and the binder second, passing the binder the application
 * context. The activity must call onCreate, onStart, onStop and onDestroy from its matching
 * callbacks.
 */
package com.zaltator.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;

public class MainPresenter {
    private final Activity mActivity;
    private Handler mHandler;
    private static final String NOTIFICATION_CHANNEL_ID = "CTFIT: GPS Request";
    private static final String NOTIFICATION_CHANNEL_NAME = "CTFIT: GPS Request";

    public MainPresenter(MainActivity2 activity) {
        this.mActivity = activity;
        this.mHandler = new Handler();
        initNotificationChannel();
    }

    public void onCreate() {
        BHDataManager.getInstance().onMainActivityCreated();
        BHUartBinder.getInstance().onMainActivityCreated(getContext());
    }

    public void onStart() {
        // Clears every notification this app has posted whenever the main screen starts.
        requireNotificationManager().cancelAll();
        // message process & filter data
        BHDataManager.getInstance().onMainActivityStart();
        BHUartBinder.getInstance().onMainActivityStart(getContext());
    }

    public void onStop() {
        // message process & filter data
        BHDataManager.getInstance().onMainActivityStop();
        BHUartBinder.getInstance().onMainActivityStop(getContext());
    }

    public void onDestroy() {
        // Exceptions from teardown are printed and swallowed, so the activity's own destroy path
        // is not interrupted.
        try {
            mHandler.removeCallbacks(null);
            // message process & filter data
            BHDataManager.getInstance().onMainActivityDestroy();
            BHUartBinder.getInstance().onMainActivityDestroy(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context, which lives as long as the process, so the singletons are not
     * handed the activity itself.
     */
    private Context getContext() {
        return mActivity.getApplicationContext();
    }

    private NotificationManager requireNotificationManager() {
        return (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void initNotificationChannel() {
        NotificationManager notificationManager = requireNotificationManager();
        if (notificationManager != null) {
            // Notification channels exist only from API 26. Creating a channel again with an
            // existing ID does not duplicate it, so running this on each construction is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
