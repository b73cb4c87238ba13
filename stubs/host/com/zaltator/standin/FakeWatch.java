package com.zaltator.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stand-in for the watch, a BLE device, under Robolectric. It advertises through
 * ShadowBluetoothLeScanner, accepts GATT connections (ShadowBluetoothDevice / ShadowBluetoothGatt),
 * offers the UART service and answers every command packet from its own state. On open-DFU it
 * leaves and comes back as a Nordic legacy DFU bootloader ("DFU_" + model) that takes an image
 * starting "ZTFW model build", then returns as the watch with that build as its version.
 * GATT callbacks reach the app on the watch's own thread, as binder threads do on a phone.
 */
public class FakeWatch {
    private static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    private static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");

    public final String address;
    private final String name;
    private final String model;
    private final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "watch");
        thread.setDaemon(true);
        return thread;
    });
    private final List<byte[]> packets = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> stored = new ConcurrentHashMap<>();
    private final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    private volatile int version;
    private volatile boolean bootloader, bonded, finding, gpsOn, photographing;
    private volatile int rssi = -60;
    private Link link;
    // Bootloader: step 1 = image sizes expected, 3 = image data expected.
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int step, startStatus, imageSize, prn, sincePrn;

    public FakeWatch(String address, String name, String model, int version) {
        this.address = address;
        this.name = name;
        this.model = model;
        this.version = version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            Link accepted = new Link(gatt);
            later(() -> {
                link = accepted;
                shadowOf(gatt).notifyConnection(address);
            });
        });
    }

    /** Advertises the current name (watch name, or "DFU_" + model in the bootloader). */
    public void advertise(int rssi) {
        this.rssi = rssi;
        String current = bootloader ? "DFU_" + model : name;
        shadowOf(device).setName(current);
        byte[] text = current.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + text.length];
        record[0] = 2; // flags AD: LE general discoverable, BR/EDR not supported
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (text.length + 1); // complete local name AD
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        Set<ScanResult> results = ReflectionHelpers.getField(shadow, "scanResults");
        results.removeIf(r -> r.getDevice().equals(device));
        shadow.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The watch answers that command (by its operation id) with a non-zero result. */
    public void refuse(int operationId) {
        refused.add(operationId);
    }

    public void dropLink() {
        radio.execute(() -> {
            if (link != null) drop(link);
        });
    }

    public int getVersion() {
        return version;
    }

    public boolean isInBootloader() {
        return bootloader;
    }

    /** Every command packet the app wrote to RX, in order. */
    public List<byte[]> packets() {
        return packets;
    }

    /** What the watch holds from a write or a notification command (by its operation id), or null. */
    public byte[] stored(int operationId) {
        return stored.get(operationId);
    }

    public boolean isBonded() {
        return bonded;
    }

    public boolean isFinding() {
        return finding;
    }

    public boolean isGpsOn() {
        return gpsOn;
    }

    public boolean isPhotographing() {
        return photographing;
    }

    /** The host's part: runs a DFU service that the app started (Robolectric runs no started service). */
    @SuppressWarnings("unchecked")
    public static boolean runStartedDfuService(Application app) {
        List<Intent.FilterComparison> started =
                ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices");
        for (Intent.FilterComparison entry : started) {
            Intent intent = entry.getIntent();
            if (intent.hasExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)) {
                started.remove(entry);
                Class<?> clazz = ReflectionHelpers.loadClass(app.getClassLoader(), intent.getComponent().getClassName());
                Robolectric.buildService((Class<Service>) clazz, intent).create().startCommand(0, 1);
                return true;
            }
        }
        return false;
    }

    /** The watch leaves the link after a moment (on a reset, after the phone took the write's response). */
    private void drop(Link dropped) {
        pause(200);
        shadowOf(dropped.gatt).notifyDisconnection(address);
    }

    /** Radio events reach the phone one connection interval later, on the watch's thread. */
    private void later(Runnable event) {
        radio.execute(() -> {
            pause(15);
            event.run();
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** After a reset the watch comes back (as itself or its bootloader) and advertises again. */
    private void restart(boolean inBootloader) {
        bootloader = inBootloader;
        later(() -> new Handler(Looper.getMainLooper()).post(() -> advertise(rssi)));
    }

    private void received(Link from, UUID uuid, byte[] value) {
        if (RX.equals(uuid)) {
            command(from, value);
        } else if (DFU_CONTROL.equals(uuid)) {
            control(from, value);
        } else if (DFU_PACKET.equals(uuid)) {
            data(from, value);
        }
    }

    /** A command packet [0xAB, op, length, payload]; the reply is [0xAB, op, result, length, data]. */
    private void command(Link from, byte[] packet) {
        packets.add(packet);
        int op = packet[1] & 0xFF;
        byte[] in = Arrays.copyOfRange(packet, 3, packet.length);
        byte[] out = new byte[0];
        int result = refused.contains(op) ? 1 : 0;
        switch (op) {
            case 1: bonded = result == 0; break;
            case 2: case 4: case 6: case 8: out = stored.containsKey(op + 1) ? stored.get(op + 1) : initial(op); break;
            case 10: out = deviceInfo(); break;
            case 11: out = new byte[]{0, 1, 2}; break; // the days (0 = today) it holds records for
            case 12: case 13: case 14: case 15: case 16: out = record(op, in[0]); break;
            case 17: bonded = false; break;
            case 21: gpsOn = true; break;
            case 22: gpsOn = false; break;
            case 23: finding = true; break;
            case 24: photographing = in[0] == 1; break;
            case 25: stored.clear(); break;
            default: stored.put(op, in); // writes (3, 5, 7, 9) and notifications (19, 20)
        }
        byte[] reply = new byte[4 + out.length];
        reply[0] = (byte) 0xAB;
        reply[1] = (byte) op;
        reply[2] = (byte) result;
        reply[3] = (byte) out.length;
        System.arraycopy(out, 0, reply, 4, out.length);
        from.send(reply);
        if (op == 18 && result == 0) {
            drop(from);
            restart(true);
        }
    }

    private static byte[] initial(int op) {
        if (op == 2) {
            Calendar c = Calendar.getInstance();
            return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                    (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                    (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
        }
        return op == 6 ? new byte[]{(byte) 170, 60, 30, 0} : new byte[]{0}; // user: cm, kg, age, sex; none set
    }

    private byte[] deviceInfo() {
        byte[] m = model.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[2 + m.length];
        out[0] = (byte) (version >> 8);
        out[1] = (byte) version;
        System.arraycopy(m, 0, out, 2, m.length);
        return out;
    }

    /** One record of the day asked for: [day, value high, value low]. */
    private static byte[] record(int op, byte day) {
        int value = (day + 1) * 100 * op;
        return new byte[]{day, (byte) (value >> 8), (byte) value};
    }

    /** Legacy DFU control point; responses are [0x10, request op, status (1 = success)]. */
    private void control(Link from, byte[] value) {
        switch (value[0]) {
            case 1: // start DFU [1, image type]: application only; the sizes follow on the packet characteristic
                startStatus = value.length < 2 || value[1] == DfuBaseService.TYPE_APPLICATION ? 1 : 3;
                step = 1;
                break;
            case 2: // init parameters [2, 0 | 1]: the init packet is taken unchecked
                if (value.length > 1 && value[1] == 1) from.send(new byte[]{0x10, 2, 1});
                break;
            case 8: // packet receipt notification request [8, n low, n high]
                prn = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                break;
            case 3: // receive firmware image
                image.reset();
                sincePrn = 0;
                step = 3;
                break;
            case 4: // validate
                from.send(new byte[]{0x10, 4, (byte) (valid() ? 1 : 6)});
                break;
            case 5: // activate and reset
            case 6: // reset
                boolean flash = value[0] == 5 && valid();
                if (flash) {
                    String header = new String(image.toByteArray(), StandardCharsets.US_ASCII).split("\n")[0];
                    version = Integer.parseInt(header.split(" ")[2].trim());
                }
                drop(from);
                restart(false);
                break;
        }
    }

    private void data(Link from, byte[] value) {
        if (step == 1) { // [softdevice, bootloader, application] sizes (or the application size alone), UINT32 LE
            int at = value.length - 4;
            imageSize = (value[at] & 0xFF) | (value[at + 1] & 0xFF) << 8 | (value[at + 2] & 0xFF) << 16
                    | (value[at + 3] & 0xFF) << 24;
            step = 0;
            from.send(new byte[]{0x10, 1, (byte) startStatus});
        } else if (step == 3) {
            image.write(value, 0, value.length);
            int received = image.size();
            if (received >= imageSize) {
                step = 0;
                from.send(new byte[]{0x10, 3, (byte) (received == imageSize ? 1 : 4)});
            } else if (prn > 0 && ++sincePrn == prn) {
                sincePrn = 0;
                from.send(new byte[]{0x11, (byte) received, (byte) (received >> 8), (byte) (received >> 16),
                        (byte) (received >> 24)});
            }
        }
    }

    private boolean valid() {
        return image.size() == imageSize
                && new String(image.toByteArray(), StandardCharsets.US_ASCII).startsWith("ZTFW " + model + " ");
    }

    /**
     * One GATT connection: the services the watch offers on it (UART, or the DFU service in the
     * bootloader) and the app's callback, which it wraps to take the app's writes.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic out;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(bootloader ? DFU : UART,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            out = new BluetoothGattCharacteristic(bootloader ? DFU_CONTROL : TX, bootloader
                    ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    : BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            out.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(out);
            service.addCharacteristic(new BluetoothGattCharacteristic(bootloader ? DFU_PACKET : RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(out);
            shadow.setGattCallback(this);
        }

        void send(byte[] value) {
            out.setValue(value);
            app.onCharacteristicChanged(gatt, out, value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) link = null;
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> {
                app.onCharacteristicWrite(g, c, status);
                received(this, c.getUuid(), value);
            });
        }
    }
}
