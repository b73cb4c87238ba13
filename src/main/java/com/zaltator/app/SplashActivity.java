/*
 * Launch screen that waits one second, makes sure the required permissions have been requested,
 * then opens the main activity and finishes itself. The launch goes through a handler message. The
 * flag mNeedsShowSettingsDialog decides whether the main screen opens right after the permission
 * result or only when the app settings screen returns through onActivityResult.
 */
package com.zaltator.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaltator.app.utils.PermissionHelper;
import com.shirajo.ctfit.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "SplashActivity";
    private static final int REQUEST_CODE_PERMISSION = 0x8141;
    protected static final int FLAG_LOAD_MAIN = 0x1;
    protected static final int FLAG_REQUEST_PERMISSION = 0x2;

    private boolean mNeedsShowSettingsDialog = false;
    /**
     * Created on the main thread, so messages are handled there. FLAG_LOAD_MAIN starts the main
     * activity with a slide transition and finishes the splash, so pressing back does not return
     * here.
     */
    private Handler mHandler = new Handler(msg -> {
        if (msg.what == FLAG_LOAD_MAIN) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), MainActivity2.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        } else if (msg.what == FLAG_REQUEST_PERMISSION) {
            requestPermission();
        }
        return true;
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flags = getIntent().getFlags();
        // The system sets this flag when an existing task is brought forward, for example by
        // tapping the launcher icon while the app is already running. The splash then closes
        // instead of opening a second main screen.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        final Window window = getWindow();
        window.getDecorView().setBackground(null);

        setContentView(R.layout.activity_splash);
        // After the one-second delay, missing permissions trigger the EasyPermissions request,
        // whose outcome arrives in onRequestPermissionsResult; otherwise the main screen opens
        // directly.
        mHandler.postDelayed(() -> {
            if (!EasyPermissions.hasPermissions(this, PermissionHelper.Needs_Permissions)) {
                EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), REQUEST_CODE_PERMISSION, PermissionHelper.Needs_Permissions);
            } else {
                gotoMain();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed check and any queued launch message, so nothing starts the
        // main activity after the splash is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void gotoMain() {
        mHandler.sendEmptyMessage(FLAG_LOAD_MAIN);
    }

    private void requestPermission() {
        if (!EasyPermissions.hasPermissions(this, PermissionHelper.Needs_Permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), REQUEST_CODE_PERMISSION, PermissionHelper.Needs_Permissions);
        } else {
            gotoMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // EasyPermissions has already run onPermissionsDenied synchronously by this point, so the
        // flag is set only while the settings dialog is showing, and in that case the launch waits
        // for onActivityResult.
        if (!mNeedsShowSettingsDialog) {
            gotoMain();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            mNeedsShowSettingsDialog = true;
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gotoMain();
    }
}
