/*
 * Main screen host: it builds a navigation fragment stack rooted at the device search screen,
 * drives a navigation bar whose right button shows the device connection state, and passes its
 * lifecycle on to a presenter, a Bluetooth delegate and a connection delegate. onCreate creates
 * the presenter before the Bluetooth delegate. onStart and onStop forward to the Bluetooth
 * delegate, the presenter and the connection delegate, in that order. Runtime permission results
 * go through EasyPermissions, which calls back onPermissionsGranted or onPermissionsDenied. The
 * connection callbacks swap the right button between an animated connecting drawable and static
 * connected or disconnected icons.
 */
package com.zaltator.app;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.davee.assistant.fragment.NavigationFragment;
import app.davee.assistant.helper.ActivityHelper;
import app.davee.assistant.utils.ToastUtils;
import app.davee.assistant.widget.NavigationBar;

import com.zaltator.app.assistant.SoundEffectHelper;
import com.zaltator.app.fragments.device.SearchFragment;
import com.zaltator.app.managers.BluetoothDelegate;
import com.zaltator.app.managers.ConnectionDelegate;
import com.zaltator.protocol.Logger;
import com.shirajo.ctfit.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity2 extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, ConnectionDelegate.OnConnectionChangedListener, BluetoothDelegate.BluetoothStateCallback {
    private ActivityHelper mActivityHelper = new ActivityHelper();
    /**
     * Built during field initialization, before onCreate runs, so it holds this activity as its
     * listener from the start; the callbacks it triggers read mNavigationBar and
     * mConnectingDrawable, which exist only once onCreate has run.
     */
    private final ConnectionDelegate mConnectionDelegate = new ConnectionDelegate(this);

    private NavigationFragment mNavigationFragment;
    private NavigationBar mNavigationBar;
    /**
     * One shared instance: onConnecting shows and starts it, and onConnected and onDisconnected
     * stop it before replacing it, so it does not keep animating behind another icon.
     */
    private AnimationDrawable mConnectingDrawable;

    private BluetoothDelegate mBluetoothDelegate;
    private MainPresenter mMainPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.d("#### onCreate");

        setupView(savedInstanceState);

        mConnectingDrawable = (AnimationDrawable) getDrawable(R.drawable.animation_connecting);

        mMainPresenter = new MainPresenter(this);
        mMainPresenter.onCreate();

        mBluetoothDelegate = new BluetoothDelegate(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("#### onStart");
        mBluetoothDelegate.onStart();
        mMainPresenter.onStart();
        mConnectionDelegate.onStart();

        // sound effect
        SoundEffectHelper.getInstance().load(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("#### onStop");
        mBluetoothDelegate.onStop();
        mMainPresenter.onStop();
        mConnectionDelegate.onStop();
        // Released on each stop while onStart loads it again, so sound effects stay loaded only
        // between onStart and onStop.
        SoundEffectHelper.destroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("#### onDestroy");
        mMainPresenter.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setupView(Bundle savedInstanceState) {
        mNavigationBar = this.findViewById(R.id.main_navigationBar);

        // After recreation the fragment manager restores the fragments itself. The primary
        // navigation fragment set in the transaction below is found again here and reused, and
        // returning early avoids stacking a second root over it. If none was restored, the fresh
        // setup below runs as on first launch.
        if (savedInstanceState != null) {
            FragmentManager fm = this.getSupportFragmentManager();
            mNavigationFragment = (NavigationFragment) fm.getPrimaryNavigationFragment();
            if (mNavigationFragment != null) return;
        }

        // initialize as launch
        NavigationFragment navigationFragment = NavigationFragment.wrapWithRootFragment(new SearchFragment());
        navigationFragment.setSupportNavigationBar(mNavigationBar);
        navigationFragment.setRootSwipeEnable(false);
        mNavigationFragment = navigationFragment;

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The back stack name doubles as the fragment tag, so one string identifies both the
        // fragment and its back stack entry.
        transaction.add(R.id.main_framelayout_root, navigationFragment, navigationFragment.getBackStackName());
        transaction.addToBackStack(navigationFragment.getBackStackName());
        // Marking it primary is what lets the savedInstanceState branch above find it again after
        // recreation.
        transaction.setPrimaryNavigationFragment(mNavigationFragment);
        transaction.commit();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The delegate is only assigned at the end of onCreate, so this check keeps a result from
        // reaching a null field.
        if (mBluetoothDelegate != null) {
            mBluetoothDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onExitWhenBleDisabled() {
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only when the user has blocked further prompts does it open the app settings screen,
        // since EasyPermissions can no longer ask again there; plain denials are left alone.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments get the back press first. Only when none consumes it does the exit check run:
        // it finishes when the helper reports a second press, and otherwise shows a toast asking
        // the user to confirm the exit.
        if (!mActivityHelper.dispatchBackPressed(getSupportFragmentManager())) {
            if (mActivityHelper.onTwicePressedToFinish()) {
                finish();
            } else {
                ToastUtils.toast(getBaseContext(), R.string.all_confirm_to_exit);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // bluetooth

    @Override
    public void onConnected() {
        // Stops the connecting animation if it is running before swapping in the watch icon; the
        // title is left as it is, unlike the other two states, which clear it.
        if (mConnectingDrawable.isRunning()) {
            mConnectingDrawable.stop();
        }
        mNavigationBar.setRightButtonDrawable(getDrawable(R.drawable.ic_watch_white_24dp));
    }

    @Override
    public void onDisconnected() {
        if (mConnectingDrawable.isRunning()) {
            mConnectingDrawable.stop();
        }
        mNavigationBar.setRightButtonDrawable(getDrawable(R.drawable.ic_connection_none));
        mNavigationBar.setRightButtonTitle(null);
    }

    @Override
    public void onConnecting() {
        // Sets the shared animation as the button drawable before starting it, and clears any
        // title.
        mNavigationBar.setRightButtonDrawable(mConnectingDrawable);
        mConnectingDrawable.start();
        mNavigationBar.setRightButtonTitle(null);
    }

    @Override
    public void onBluetoothStateChanged(boolean isEnabled) {
    }
}
