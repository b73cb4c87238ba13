/*
 * Runs a device firmware update screen. It downloads the firmware named by the URL in the
 * arguments into filesDir/firmware, asks DfuManager to switch the device into DFU mode, searches
 * for the device in that mode and uploads the file, showing each step on a text view and a round
 * progress bar. Control passes through onResume, then the download delegate's completion,
 * readyToOpenDFU, the open-state and scanner-state callbacks and finally onUpload. While resumed,
 * a DFU service progress listener reports the transfer. On completion or error it cancels the DFU
 * notification and returns to the navigation root.
 */
package com.zaltator.app.fragments.device;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.davee.assistant.utils.ToastUtils;

import com.zaltator.app.fragments.BaseFragment;
import com.zaltator.app.managers.BHFilterManager;
import com.zaltator.app.widgets.RoundProgressBar;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.dfu.DfuManager;
import com.zaltator.protocol.dfu.IDfuManagerDelegate;
import com.zaltator.protocol.manager.DownloadManager;
import com.shirajo.ctfit.R;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpgradeFragment extends BaseFragment {

    private static final String TAG = "FirmwareUpgradeFragment";
    private DownloadManager downloadManager;
    private DfuManager dfuManager;
    /**
     * When non-null, readyToOpenDFU hands this device straight to DfuManager and skips the request
     * to open DFU mode.
     */
    private BluetoothDevice mToUpgradeDfuTarg = null;//待升级设备（如果已准备好升级设备的mac地址）
    /**
     * A non-empty value makes initialize build the DfuManager from it. A value starting with "DFU"
     * makes onResume reuse an already downloaded file.
     */
    private String dfuTargetName;
    public static final String EXTRA_FILE_NAME = "FileName";
    public static final String EXTRA_FM_VERSION = "Version";
    public static final String EXTRA_UPDATE_URL = "UpdateUrl";
    public static final String EXTRA_UPDATE_CONTENT = "UpdateContent";
    public static final String EXTRA_UPDATE_DATE = "UpdateDate";
    public static final String EXTRA_DEVICE_MODEL = "DeviceModel";
    public static final String EXTRA_MAC_ADDRESS = "MacAddress";
    public static final String EXTRA_DEVICE_NAME = "DeviceNmae";

    private String fileHttpUrl;
    private String newFMFilePath;
    /**
     * Starts true and is cleared when a download or cached upload begins. onResume only starts
     * work while it is true, so resuming mid-flow does not start a second download. It is not set
     * back to true here.
     */
    private boolean isDone = true;
    private String mModel;
    private TextView mTextView;
    private RoundProgressBar progressBar;

    /**
     * Each tag selects which label updateUpLoadBtnState writes to mTextView.
     */
    private static final int UPLOAD_BTN_TAG_OPEN_DFU = 0;
    private static final int UPLOAD_BTN_TAG_SCAN_DFUTARG = 1;
    private static final int UPLOAD_BTN_TAG_UPLOAD = 2;

    // DFU 服务通知的 ID
    private static final int DFU_NOTIFICATION_ID = 283;

    public FirmwareUpgradeFragment() {

    }

    /**
     * initialize reads these values in onViewCreated, so they take effect only if set before the
     * view is created. mModel is then overwritten by updateUpgradeInfos whenever arguments exist.
     */
    public void setToUpgradeDfuTarg(BluetoothDevice toUpgradeDfuTarg, String dfuTargetName, String mModel) {
        mToUpgradeDfuTarg = toUpgradeDfuTarg;
        this.dfuTargetName = dfuTargetName;
        this.mModel = mModel;
    }

    /**
     * Without arguments, fileHttpUrl stays null and onDownloadFile later returns without
     * downloading.
     */
    private void updateUpgradeInfos() {
        Bundle args = getArguments();
        if (args == null) return;
        fileHttpUrl = args.getString(EXTRA_UPDATE_URL);
        mModel = args.getString(EXTRA_DEVICE_MODEL);
    }

    private void initialize() {
        String name = getDataManager().deviceInfoExtension.getDeviceName();
        String address = getDataManager().deviceInfoExtension.getMacAddress();
        // This branch needs the connected device to report both a name and a MAC address while no
        // target name was supplied. The target name then comes from BHFilterManager, and the
        // DFU-mode name is "DFU_" plus the model, e.g. model "X1" gives "DFU_X1".
        if (!(TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) && TextUtils.isEmpty(dfuTargetName)) {
            mTextView.setText(name);
            String targetName = BHFilterManager.getInstance().getDfuTargetName(name, address);
            String dfuName = "DFU_" + mModel;
            dfuManager = DfuManager.create(targetName, dfuManagerDelegate, dfuName);
        } else {
            mTextView.setText(dfuTargetName);
            // A model that already contains "DFU_" is passed with an empty DFU name instead of
            // being prefixed a second time.
            if (mModel.contains("DFU_")) {
                dfuManager = DfuManager.create(dfuTargetName, dfuManagerDelegate, "");
            } else {
                String dfuName = "DFU_" + mModel;
                dfuManager = DfuManager.create(dfuTargetName, dfuManagerDelegate, dfuName);
            }
        }
        Log.d(TAG, "initialize: dfuTargetName = "+dfuTargetName);
    }

    private void onDownloadFile() {
        if (TextUtils.isEmpty(fileHttpUrl)) {
            Log.d(TAG, "The fileHttpUrl is empty.");
            return;
        }

        if (downloadManager == null) {
            downloadManager = DownloadManager.create(downloadDelegate);
        }
        // Cleared before the request so that a resume during the download does not start another
        // one.
        this.isDone = false;
        String path = requireActivity().getFilesDir() + "/firmware/";
        // The file name is the URL's last path segment: ".../fw/app_v2.zip" gives "app_v2.zip". A
        // URL without "/" gives lastIndexOf -1, so substring(0) keeps the whole URL.
        String fileName = fileHttpUrl.substring(fileHttpUrl.lastIndexOf("/") + 1);
        downloadManager.downloadFile(fileHttpUrl, path, fileName);
    }

    private void updateUpLoadBtnState(boolean isEnable, int tag) {
        if (tag == UPLOAD_BTN_TAG_OPEN_DFU) {
            mTextView.setText(R.string.dfu_btn_OpenDfu);
        } else if (tag == UPLOAD_BTN_TAG_SCAN_DFUTARG) {
            mTextView.setText(R.string.dfu_btn_ScanDfu);
        } else if (tag == UPLOAD_BTN_TAG_UPLOAD) {
            mTextView.setText(R.string.dfu_btn_Upload);
        }
    }

    /**
     * Reports every back press as handled without acting, so BaseFragment.popOut does nothing here
     * when the page is outside a navigation stack.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (RoundProgressBar) findViewById(R.id.firmware_upgrade);
        mTextView = (TextView) findViewById(R.id.upgrade_state);
        // Arguments are read before initialize because initialize uses mModel. The DfuManager must
        // exist before onResume reaches readyToOpenDFU.
        updateUpgradeInfos();
        updateUpLoadBtnState(false, UPLOAD_BTN_TAG_OPEN_DFU);
        initialize();

    }

    @Override
    public boolean shouldHideSupportNavigationBar() {
        return true;
    }

    /**
     * Each callback posts its view updates with runOnUiThread. State values not matched by a case
     * are ignored.
     */
    private IDfuManagerDelegate dfuManagerDelegate = new IDfuManagerDelegate() {
        @Override
        public void onOpenDfuStateChanged(int state) {
            runOnUiThread(() -> {
                switch (state) {
                    case 0: {
                        mTextView.setText(R.string.dfu_status_opening);
                        progressBar.setTextContent(getString(R.string.dfu_status_opening));
                        updateUpLoadBtnState(false, UPLOAD_BTN_TAG_OPEN_DFU);
                    }
                    break;
                    case 4: {
                        mTextView.setText(R.string.dfu_status_open_failed);
                        progressBar.setTextContent(getString(R.string.dfu_status_open_failed));
                        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
                    }
                    break;
                    case 1: {
                        runOnUiThread(() -> {
                            mTextView.setText(R.string.dfu_status_open_success);
                            progressBar.setTextContent(getString(R.string.dfu_status_open_success));
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                        });
                        // Opening DFU mode succeeded, so the scan for the target starts at once;
                        // its outcome arrives through onScannerStateChanged.
                        dfuManager.searchDfuTarget();
                    }
                    break;
                    // States 5 and 6 show a toast and reset the label to the open-DFU text without
                    // retrying.
                    case 5: {
                        ToastUtils.toast(getContext(), R.string.device_msg_no_connection);
                        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
                    }
                    break;
                    case 6: {
                        ToastUtils.toast(getContext(), R.string.device_msg_syncing);
                        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
                    }
                    break;
                }
            });
        }

        @Override
        public void onScannerStateChanged(int state) {
            runOnUiThread(() -> {
                switch (state) {
                    case 0: {
                        mTextView.setText(R.string.dfu_status_searching);
                        progressBar.setTextContent(getString(R.string.dfu_status_searching));
                        updateUpLoadBtnState(false, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                    }
                    break;
                    case 3: {
                        progressBar.setTextContent(getString(R.string.dfu_status_target_not_found));
                        mTextView.setText(R.string.dfu_status_target_not_found);
                        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                    }
                    break;
                    case 2: {
                        runOnUiThread(() -> {
                            progressBar.setTextContent(getString(R.string.dfu_status_target_found));
                            mTextView.setText(R.string.dfu_status_target_found);
                            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_UPLOAD);
                        });
                        // Finding the target starts the upload immediately, with no user action.
                        onUpload();
                    }
                    break;
                    case 1: {
                        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_SCAN_DFUTARG);
                    }
                    break;
                }
            });
        }
    };

    /**
     * State 2 carries the saved file's path in extras, and that path feeds the DFU sequence. State
     * 3 clears the path.
     */
    private DownloadManager.IDownloadDelegate downloadDelegate = new DownloadManager.IDownloadDelegate() {
        @Override
        public void onDownloadStateChanged(int state, Object extras) {
            runOnUiThread(() -> {
                switch (state) {
                    case 0: {
                        mTextView.setText(R.string.dfu_status_download_start);
                        progressBar.setTextContent(getString(R.string.dfu_status_download_start));
                        progressBar.setProgress(0);
                    }
                    break;
                    case 1: {
                        mTextView.setText(R.string.dfu_status_downloading);
                        progressBar.setTextContent(getString(R.string.dfu_status_downloading));
                    }
                    break;
                    case 2: {
                        progressBar.setTextContent(getString(R.string.dfu_status_download_complete));
                        mTextView.setText(R.string.dfu_status_download_complete);
                        newFMFilePath = (String) extras;
                        readyToOpenDFU();
                        Log.d(TAG, "下载完成：" + newFMFilePath);
                    }
                    break;
                    case 3: {
                        mTextView.setText(R.string.dfu_status_download_failed);
                        progressBar.setTextContent(getString(R.string.dfu_status_download_failed));
                        progressBar.setProgress(0);
                        newFMFilePath = null;
                    }
                    break;
                }
            });
        }

        @Override
        public void onDownloadProgressChanged(int percent, long currentLength, long totalLength) {
            runOnUiThread(() -> {
                // The percent is formatted into the progress string, e.g. 42 fills the placeholder
                // with 42.
                String msg = getString(R.string.dfu_status_download_progress, percent);
                progressBar.setTextContent(getString(R.string.dfu_status_downloading));
                progressBar.setProgress(percent);
                mTextView.setText(msg);
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so DFU events sent while
        // paused do not reach these views.
        DfuServiceListenerHelper.registerProgressListener(this.getActivity(), mDfuProgressListener);

        if (isDone) {
            // A target name starting with "DFU" means a file may already be on disk. If
            // getFilesAllName finds none, it starts the download itself and returns null, so
            // readyToOpenDFU is skipped.
            if (!TextUtils.isEmpty(dfuTargetName) && dfuTargetName.startsWith("DFU")){
                newFMFilePath = getFilesAllName(requireActivity().getFilesDir() + "/firmware/");
                if (!TextUtils.isEmpty(newFMFilePath)) {
                    isDone = false;
                    readyToOpenDFU();
                }
            }else {
                onDownloadFile();
            }
        }
    }

    public String getFilesAllName(String path) {
        File file = new File(path);
        // listFiles returns null when the directory does not exist. The filter matches only the
        // URL's last segment, so a file from another URL is not picked up.
        File[] files = file.listFiles((dir, name) -> !TextUtils.isEmpty(fileHttpUrl)
                && name.equals(fileHttpUrl.substring(fileHttpUrl.lastIndexOf("/") + 1)));
        if (files == null || files.length == 0) {
            Log.e("error", "空目录");
            onDownloadFile();
            return null;
        }
        // Only the first match is used. With an exact name filter, at most one file can match.
        return files[0].getAbsolutePath();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering must mirror onResume so the listener is not registered twice on the next
        // resume.
        DfuServiceListenerHelper.unregisterProgressListener(this.getActivity(), mDfuProgressListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called after a finished download or when a cached file is found; both paths need dfuManager
     * built by initialize.
     */
    private void readyToOpenDFU() {
        //如果向上一个界面传来待升级的设备信息
        if (mToUpgradeDfuTarg != null) {
            //直接指定dfu目标设备
            dfuManager.setDfuTarg(mToUpgradeDfuTarg);
        } else {
            updateUpLoadBtnState(true, UPLOAD_BTN_TAG_OPEN_DFU);
            onOpenDfu();
        }
    }

    private void onOpenDfu() {
        dfuManager.attemptOpenDfuMode();
    }

    public void onUpload() {
        Log.d(TAG, ".onUpload()-->mFilePath = " + newFMFilePath);
        updateUpLoadBtnState(false, UPLOAD_BTN_TAG_UPLOAD);
        // newFMFilePath is set by the download delegate or by getFilesAllName before this point.
        dfuManager.onUpload(getContext(), newFMFilePath);
    }

    /**
     * Used after an abort to start the upload again with the same file path.
     */
    private void readyToUpload() {
        updateUpLoadBtnState(true, UPLOAD_BTN_TAG_UPLOAD);
        onUpload();
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d(TAG, "onDeviceConnecting: deviceAddress = " + deviceAddress);
            mTextView.setText(R.string.dfu_status_connecting);
            progressBar.setTextContent(getString(R.string.dfu_status_connecting));
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mTextView.setText(R.string.dfu_status_starting);
            progressBar.setTextContent(getString(R.string.dfu_status_starting));
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mTextView.setText(R.string.dfu_status_switching_to_dfu);
            progressBar.setTextContent(getString(R.string.dfu_status_switching_to_dfu));
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mTextView.setText(R.string.dfu_status_validating);
            progressBar.setTextContent(getString(R.string.dfu_status_validating));
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mTextView.setText(R.string.dfu_status_disconnecting);
            progressBar.setTextContent(getString(R.string.dfu_status_disconnecting));
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mTextView.setText(R.string.dfu_status_aborted);
            progressBar.setTextContent(getString(R.string.dfu_status_aborted));
            readyToUpload();
            // new Handler() binds to the calling thread's looper. mActivity is used because the
            // delayed task may run after the fragment loses its activity.
            new Handler().postDelayed(() -> {
                NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(DFU_NOTIFICATION_ID);
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // After a failure the notification is cancelled and, 200 ms later, the app returns to
            // the root screen instead of retrying.
            ToastUtils.toast(getContext(), R.string.dfu_status_failed);
            new Handler().postDelayed(() -> {
                NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(DFU_NOTIFICATION_ID);
                restartApp();
            }, 200);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            runOnUiThread(() -> {
                mTextView.setText(R.string.dfu_status_completed);
                progressBar.setTextContent(getString(R.string.dfu_status_completed));
                progressBar.setProgress(100);
            });
            // complete is called outside the posted block, so its 400 ms delay starts at once
            // rather than after the view update.
            complete();
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progressBar.setProgress(percent);
            progressBar.setTextContent(getString(R.string.s_underway_upgrade));
            mTextView.setText(getString(R.string.dfu_UploadingPercentage, percent));
        }
    };

    private void complete() {
        new Handler().postDelayed(() -> {
            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(DFU_NOTIFICATION_ID);
            restartApp();
        }, 400);
    }

    /**
     * Acts only inside a navigation stack: it re-enables auto-connect, checks the UART connection
     * and pops to the root. Otherwise it does nothing.
     */
    private void restartApp() {

        if(isAttachedToNavigationFragment()) {
            BHUartBinder.getInstance().setAutoConnect(true);
            BHUartBinder.getInstance().checkUartConnection(getContext());
            //设置显示首页
            requireNavigationFragment().popToRoot(true);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_s_firmware_upgrade;
    }
}
