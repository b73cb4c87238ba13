/*
 * Scans for nearby Bluetooth devices, lists those whose advertised names pass BHFilterManager's
 * normal or DFU filter, and acts on a tap. A scan starts 300 ms after the view appears, provided
 * the adapter is on, and starts again on pull-to-refresh. Scanner callbacks add new devices to
 * discoveredDevicesList or refresh their signal strength, and that list backs ItemDeviceAdapter.
 * Tapping a DFU-filtered device hands it to FmUpgradeManager for a firmware check, while any other
 * device is connected through BHUartBinder. Connection state arrives through observeValue only
 * while resumed, and updateDeviceInfo starts an upgrade check for the connected device.
 */
package com.zaltator.app.fragments.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.davee.assistant.utils.ToastUtils;

import com.zaltator.app.fragments.BaseFragment;
import com.zaltator.app.fragments.device.contracts.DeviceContract;
import com.zaltator.app.fragments.device.presenters.DevicePresenter;
import com.zaltator.app.managers.BHFilterManager;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.UartBinderHelper;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.ExtendedBluetoothDevice;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;
import com.shirajo.ctfit.R;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class SearchFragment extends BaseFragment implements JKVObserver,
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        DeviceContract.View {

    /**
     * Built with this fragment as parent, so the upgrade flow's progress dialogs, toasts and
     * pushed upgrade screen all go through this fragment.
     */
    private FmUpgradeManager mUpgradeController;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mDeviceListView;

    private BluetoothScanner bluetoothScanner;

    /**
     * Holds devices in discovery order; this class only appends to it, so devices found in earlier
     * scans stay listed after a refresh.
     */
    private ArrayList<ExtendedBluetoothDevice> discoveredDevicesList = new ArrayList<ExtendedBluetoothDevice>();

    private ItemDeviceAdapter itemDeviceAdapter;
    /**
     * Set on each list tap; connectToDeviceAddr and connectToDeviceName copy its address and name
     * at that moment.
     */
    ExtendedBluetoothDevice selectedDevice;
    protected String connectToDeviceAddr;
    protected String connectToDeviceName;

    private DevicePresenter mDevicePresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpgradeController = new FmUpgradeManager(this);
        mDevicePresenter = new DevicePresenter(this);
    }

    @Override
    protected View onCreateViewInProgram(@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mSwipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        mSwipeRefreshLayout.setBackgroundColor(Color.WHITE);

        mDeviceListView = new ListView(getContext());
        mSwipeRefreshLayout.addView(mDeviceListView);

        return mSwipeRefreshLayout;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(
                getColor(android.R.color.holo_blue_bright),
                getColor(android.R.color.holo_green_light),
                getColor(android.R.color.holo_orange_light),
                getColor(android.R.color.holo_red_light)
        );

        mDeviceListView.setOnItemClickListener(this);

        itemDeviceAdapter = new ItemDeviceAdapter();
        mDeviceListView.setAdapter(itemDeviceAdapter);

        // Created here rather than in onCreate, so startScanDevice must not run before the view
        // exists; the delegate field is already initialized at this point.
        bluetoothScanner = BluetoothScanner.create(scannerDelegate);

        BHFilterManager.getInstance().debugLog();
    }

    //==============================================================================================
    // Lifecycle
    @Override public void onStart() {
        super.onStart();

        mDevicePresenter.onStart();
    }

    @Override public void onResume() {
        super.onResume();

        // Connection events are observed only between resume and pause, and auto-connect stays off
        // for the same span while the user picks a device; onPause reverses both.
        BHUartBinder.getInstance().observeConnectionState(this);

        BHUartBinder.getInstance().setAutoConnect(false);
    }

    @Override public void onPause() {
        super.onPause();

        BHUartBinder.getInstance().cancelObserveConnectionState(this);

        BHUartBinder.getInstance().setAutoConnect(true);
    }

    @Override public void onStop() {
        super.onStop();

        mDevicePresenter.onStop();
    }


    //==============================================================================================
    // SwipeRefresh
    @Override protected void onViewAppeared() {
        super.onViewAppeared();

        if (getSupportNavigationBar() != null) {
            getSupportNavigationBar().setCenterTitle(R.string.device_search);
        }

        // 1. check bluetooth state
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            ToastUtils.toast(getContext(), R.string.all_msg_ble_off);
            gotoMain();
            return;
        }

        // 2. if uartBinder is still connecting: disconnect
        if (BHUartBinder.getInstance().isConnecting()) {
            BHUartBinder.getInstance().disconnect();
        }

        // 3. start scanning after a short delay
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override public void run() {
                startScanDevice();
            }
        }, 300);
    }

    @Override public void onRefresh() {
        startScanDevice();
    }

    private void startScanDevice() {
        bluetoothScanner.startScan();
    }

    private IBluetoothScannerDelegate scannerDelegate = new IBluetoothScannerDelegate() {
        // Only states 0 and 1 are handled and drive the refresh spinner; any other value leaves it
        // unchanged.
        @Override public void onScanStateChanged(BluetoothScanner scanner, int newState) {
            // 0: scan started, 1: scan stopped
            switch (newState) {
                case 1:
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                case 0:
                    mSwipeRefreshLayout.setRefreshing(true);
                    break;
            }
        }

        @Override public void onScanResult(BluetoothScanner scanner, ScanResult result) {
            // A null result is ignored before any lookup.
            if (result == null) {return;}
            // Known devices only get their RSSI updated, while unknown ones are added only if
            // their advertised name (null when there is no scan record) passes either filter. The
            // adapter is refreshed after every result, including dropped ones.
            ExtendedBluetoothDevice device = findDevice(result);
            if (device == null) {
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                if (BHFilterManager.getInstance().isDeviceMatched(name) || BHFilterManager.getInstance().isDfuDeviceMatched(name)) {
                    discoveredDevicesList.add(new ExtendedBluetoothDevice(result));
                }
            } else {
                // Update RSSI value if device already found
                device.rssi = result.getRssi();
            }
            itemDeviceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Linear search that returns the first entry whose matches accepts the result, or null when
     * there is none.
     */
    private ExtendedBluetoothDevice findDevice(ScanResult result) {
        for (final ExtendedBluetoothDevice device : discoveredDevicesList) {
            if (device.matches(result)) {
                return device;
            }
        }
        return null;
    }

    //==============================================================================================
    // Click event
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops first, so the list cannot change under the chosen item while connecting
        // or checking.
        bluetoothScanner.stopScan();

        selectedDevice = (ExtendedBluetoothDevice) parent.getItemAtPosition(position);
        connectToDeviceAddr = selectedDevice.device.getAddress();
        connectToDeviceName = selectedDevice.name;

        // DFU devices are never connected here; the tapped device becomes the upgrade target and
        // ProtocolUtils.dfu_name is sent as the model.
        if (BHFilterManager.getInstance().isDfuDeviceMatched(connectToDeviceName)) {
            if (mUpgradeController != null) {
                willFMUpgrade(selectedDevice.device, connectToDeviceName);
                // A name containing "DFU_" is checked with version 0 and an empty id, so any build
                // above 0 is offered. Otherwise the version and MAC stored in the data manager are
                // used.
                if (ProtocolUtils.dfu_name.contains("DFU_")) {
                    mUpgradeController.checkNewVersionAndUpgrade(ProtocolUtils.dfu_name, 0, "");
                } else {
                    int deviceVersion = getDataManager().deviceInfoExtension.getDeviceVersion();
                    String macAddress = getDataManager().deviceInfoExtension.getMacAddress();
                    mUpgradeController.checkNewVersionAndUpgrade(ProtocolUtils.dfu_name, deviceVersion, macAddress);
                }
            }
            return;
        }

        // start connecting to the selected device
        BHUartBinder.getInstance().connect(connectToDeviceAddr);
    }

    private void willFMUpgrade(BluetoothDevice targ, String targName){
        mUpgradeController.upgradeDfuTarg(targ, targName);
    }

    @Override public void observeValue(Object newValue, String varName, String eventName) {
        // Only the connection-state variable of this event is handled, and its value is unboxed as
        // an int state code.
        if (eventName.equals("com.davergame.util.jkvo.kvo.did.change")) {
            if (varName.equals("VARNAME_CONNECTIONSTATE")) {
                this.onConnectedStateChanged((int) newValue);
            }
        }
    }

    public void onConnectedStateChanged(int state) {
        // State handling touches dialogs and toasts, so it is posted to the UI thread whatever
        // thread the notification came on.
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                switch (state) {
                    // On connect, the presenter is asked to read device info, which is the data
                    // updateDeviceInfo acts on.
                    case UartBinderHelper.STATE_CONNECTED: {
                        SearchFragment.this.dismissProgressDialog();
                        ToastUtils.toast(getContext(), R.string.device_connected);
                        mDevicePresenter.readDeviceInfo();
                        break;
                    }
                    case UartBinderHelper.STATE_UNCONNECTED: {
                        SearchFragment.this.dismissProgressDialog();
                        ToastUtils.toast(getContext(), R.string.device_msg_connection_broken);
                        break;
                    }
                    // The progress dialog shown here is closed by whichever connected, unconnected
                    // or failed state arrives next.
                    case UartBinderHelper.STATE_CONNECTING:
                        showProgressWithMessage(R.string.device_connecting, true);
                        break;
                    case UartBinderHelper.STATE_CONNECT_FAILED:
                        SearchFragment.this.dismissProgressDialog();
                        ToastUtils.toast(getContext(), R.string.device_msg_connection_broken);
                        break;
                }
            }
        });
    }

    /**
     * Pops this screen from the navigation stack when there is one, otherwise finishes the host.
     */
    private void gotoMain() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popFragment(true);
        } else {
            this.finish();
        }
    }

    //==============================================================================================
    @Override
    public void receivedNotification(String key, Object value) {
    }

    @Override
    public void updateDeviceInfo(BHDeviceInfoExtension deviceInfo) {
        // The model text comes from the passed device info, but the MAC is read from the data
        // manager's extension, not from the passed object.
        if (deviceInfo != null) {
            // to check upgrade
            String dev_model = new String(deviceInfo.getDeviceInfo().dev_model);
            int deviceVersion = deviceInfo.getDeviceVersion();
            String macAddress = getDataManager().deviceInfoExtension.getMacAddress();
            if (mUpgradeController != null) {
                mUpgradeController.checkNewVersionAndUpgrade(dev_model, deviceVersion, macAddress);
            }
        }
    }

    //==============================================================================================
    // Inner class
    private class ItemHolder {
        TextView nameTextView;
        TextView addressTextView;
        ImageView rssiImageView;
    }

    private class ItemDeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ItemDeviceAdapter() {
            inflater = LayoutInflater.from(SearchFragment.this.getContext());
        }

        @Override public int getCount() {
            return discoveredDevicesList.size();
        }

        @Override public Object getItem(int position) {
            return discoveredDevicesList.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ExtendedBluetoothDevice item = (ExtendedBluetoothDevice) this.getItem(position);

            ItemHolder holder;
            // Rows are inflated only when no recycled view is offered; otherwise the cached holder
            // is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_search_device, parent, false);

                holder = new ItemHolder();
                holder.nameTextView = convertView.findViewById(R.id.item_deviceNameTextView);
                holder.addressTextView = convertView.findViewById(R.id.item_addressTextView);
                holder.rssiImageView = convertView.findViewById(R.id.item_rssiImageView);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // A device that advertised no name is shown as "n/a".
            String name = item.name != null ? item.name : "n/a";
            holder.nameTextView.setText(name);
            holder.addressTextView.setText(item.device.getAddress());
            holder.rssiImageView.setImageResource(getSignalImage(item.rssi));

            return convertView;
        }
    }

    /**
     * Maps RSSI in dBm to four bars: -95 gives ic_signal_0, -80 gives 1, -60 gives 2, and -50 or
     * stronger gives 3.
     */
    private int getSignalImage(int rssi) {
        if (rssi < -90) {
            return R.drawable.ic_signal_0;
        } else if (rssi < -70) {
            return R.drawable.ic_signal_1;
        } else if (rssi < -50) {
            return R.drawable.ic_signal_2;
        } else {
            return R.drawable.ic_signal_3;
        }
    }

    @Override protected int getLayoutId() {
        return 0;
    }
}
