package com.zaltator.app.managers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports Bluetooth on/off changes to an activity, asks the user to turn Bluetooth on when it is
 * off, and tells the activity to exit when the user refuses.
 */
public class BluetoothDelegate {
    private static final int REQUEST_ENABLE_BT = 0x4201;

    public interface BluetoothStateCallback {
        void onExitWhenBleDisabled();

        void onBluetoothStateChanged(boolean isEnabled);
    }

    private final Activity mActivity;
    private final BluetoothStateCallback mCallback;
    // set while the enable request is open, so a restart meanwhile does not ask again
    private boolean mRequestingEnable;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            mCallback.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
        }
    };

    public BluetoothDelegate(Activity activity, BluetoothStateCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onStart() {
        mActivity.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled() && !mRequestingEnable) {
            mRequestingEnable = true;
            mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    public void onStop() {
        mActivity.unregisterReceiver(mStateReceiver);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ENABLE_BT) return;
        mRequestingEnable = false;
        if (resultCode != Activity.RESULT_OK) mCallback.onExitWhenBleDisabled();
    }
}
