/*
 * Checks a remote update service for newer device firmware and, when one is found, opens a
 * FirmwareUpgradeFragment over the parent fragment. checkNewVersionAndUpgrade records the current
 * version and model and stops any running data sync on the shared BHUartBinder. It then builds a
 * query URL and hands it to VersionCheckHelper, whose outcome comes back through
 * versionCheckDelegate. The Bluetooth target stored by upgradeDfuTarg is only read when
 * goToUpgrade runs, so it should be set before a check completes. mLastFMVersion is the baseline
 * that the returned build number is compared against.
 */
package com.zaltator.app.fragments.device;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.davee.assistant.utils.ToastUtils;

import com.zaltator.app.fragments.BaseFragment;
import com.zaltator.product.ProductConfig;
import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.features.update.UpdateData;
import com.zaltator.protocol.manager.VersionCheckHelper;
import com.zaltator.protocol.util.StringUtils;
import com.shirajo.ctfit.R;

public class FmUpgradeManager {

    /**
     * The placeholders are filled in order by internalUpgrade: model (%s), version (%d), then
     * device id (%s).
     */
    private static final String UPDATE_URL_CURRENT = "http://ota.example/ota2/ctupgrade/check.php?devicemodel=%s&ver=%d&did=%s";

    /**
     * Baseline for onResult, which upgrades only when the server build is strictly greater; a
     * caller passing 0 accepts any build above 0.
     */
    private int mLastFMVersion = 0;
    /**
     * Target device and its name are forwarded to FirmwareUpgradeFragment; both stay null until
     * upgradeDfuTarg is called.
     */
    private BluetoothDevice mDfuTarg;
    private String dfuTargetName;
    private BaseFragment mParentFragment;
    private String mModel;

    public FmUpgradeManager(@NonNull BaseFragment parentFragment) {
        mParentFragment = parentFragment;
    }

    /**
     * Each call overwrites mLastFMVersion and mModel, so a result that arrives later is judged
     * against the most recent call's values, not the call that started it.
     */
    public void checkNewVersionAndUpgrade(String model, int version, String mac) {
        // to check new version and go upgrade

        mLastFMVersion = version;
        mModel = model;

        // 1. stop auto synchronize data
        if (BHUartBinder.getInstance().isSyncingData()) {
            BHUartBinder.getInstance().stopSynchronizeData();
        }

        // 2. check the version
        internalUpgrade(model, version, mac);
    }

    private void internalUpgrade(String model, int version, String mac) {
        // 1. get url
        String url = StringUtils.format(UPDATE_URL_CURRENT, model, version, mac);

        // 2. async checking
        VersionCheckHelper.getInstance().checkingFMUpgrade(url, versionCheckDelegate, mac);
    }

    /**
     * Only stores the target; nothing is sent to the device until a check result leads to
     * goToUpgrade.
     */
    public void upgradeDfuTarg(BluetoothDevice device, String dfuTargName){
        mDfuTarg = device;
        dfuTargetName = dfuTargName;
    }

    private void internalUpgrade(String deviceId) {
        // 1. cannot upgrade with empty device id
        if (TextUtils.isEmpty(deviceId)) {
            ToastUtils.toast(mParentFragment.getContext(), R.string.device_unknown);
            return;
        }

        // 2. log url
        Logger.d(ProductConfig.HTTP_URL_FIRMWARE_UPGRADE);

        // 3. async checking
        VersionCheckHelper.getInstance().checkingFMUpgrade(ProductConfig.HTTP_URL_FIRMWARE_UPGRADE, deviceId, versionCheckDelegate);
    }

    /**
     * The model placed in the bundle and passed to the fragment comes from the last check call,
     * not from the server response; Build is passed on unparsed as the Version string.
     */
    private void goToUpgrade(UpdateData data) {
        Bundle bundle = new Bundle();
        bundle.putString("FileName", data.FileName);
        bundle.putString("Version", data.Build);
        bundle.putString("UpdateUrl", data.FileURL);
        bundle.putString("DeviceModel", mModel);

        FirmwareUpgradeFragment fragment = new FirmwareUpgradeFragment();
        fragment.setArguments(bundle);
        fragment.setToUpgradeDfuTarg(mDfuTarg, dfuTargetName, mModel);
        mParentFragment.presentFragment(fragment);
    }

    private VersionCheckHelper.IVersionCheckDelegate versionCheckDelegate = new VersionCheckHelper.IVersionCheckDelegate() {

        @Override
        public void onChecking() {
            mParentFragment.showProgressWithMessage(R.string.device_upgrade_checking);
        }

        @Override
        public void onFailed(int errCode) {
            mParentFragment.dismissProgressDialog();
            // A failed check also disconnects the binder, so it ends the current Bluetooth link
            // besides closing the progress dialog.
            BHUartBinder.getInstance().disconnect();
            Toast.makeText(mParentFragment.getContext(), R.string.device_upgrade_checking_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResultNotFound() {
            mParentFragment.dismissProgressDialog();
            Toast.makeText(mParentFragment.getContext(), R.string.device_upgrade_newest, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResult(int code, Object obj) {
            mParentFragment.dismissProgressDialog();
            UpdateData updateData = (UpdateData) obj;

            // determine if to upgrade
            boolean toUpgrade = updateData != null && Integer.valueOf(updateData.Build) > mLastFMVersion;

            if (toUpgrade) {
                goToUpgrade(updateData);
            } else if (mParentFragment != null) {
                Toast.makeText(mParentFragment.getContext(), R.string.device_upgrade_newest, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
