/*
 * Stand-in for a Bluetooth LE heart-rate strap, the device this app pairs with and these machines
 * lack, built on Robolectric's Bluetooth shadows. It plays a standard strap: it advertises the
 * heart-rate service 180D to the app's filtered scan, and on connectGatt offers heart rate 180D
 * (measurement 2A37 with its configuration descriptor 2902), battery 180F (2A19) and device
 * information 180A (2A29, 2A24, 2A25, 2A26, 2A27), answers reads and the descriptor write, and
 * sends heart-rate measurements encoded in the standard format from the bpm and RR values it is
 * given. It can also play a device without the heart-rate service, or with a device-information
 * value given as null, which it lists but refuses to read. It holds no app logic.
 */
package com.torritro.hr_monitor.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class HeartRateStrap {

    private static final UUID HEART_RATE = uuid(0x180D);
    private static final UUID HEART_RATE_MEASUREMENT = uuid(0x2A37);
    private static final UUID CLIENT_CONFIGURATION = uuid(0x2902);
    private static final UUID BATTERY = uuid(0x180F);
    private static final UUID BATTERY_LEVEL = uuid(0x2A19);
    private static final UUID DEVICE_INFORMATION = uuid(0x180A);
    /** Manufacturer name, model number, serial number, firmware and hardware revision. */
    private static final int[] DEVICE_INFORMATION_CHARACTERISTICS = {0x2A29, 0x2A24, 0x2A25, 0x2A26, 0x2A27};
    private static final long CONNECT_DELAY_MS = 500;

    private final String name;
    private final String address;
    private final int rssi;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;

    private boolean heartRateService = true;
    private boolean inRange = true;
    private int batteryLevel = 80;
    private String[] deviceInformation = {"Strap Maker", "HRS-1", "SN-0001", "1.0.0", "A"};

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic measurement;

    public HeartRateStrap(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
    }

    /** Plays a device that advertises heart rate but offers no heart-rate service once connected. */
    public HeartRateStrap withoutHeartRateService() {
        heartRateService = false;
        return this;
    }

    public HeartRateStrap withBattery(int level) {
        batteryLevel = level;
        return this;
    }

    public HeartRateStrap withDeviceInformation(String manufacturer, String model, String serial, String firmware, String hardware) {
        deviceInformation = new String[]{manufacturer, model, serial, firmware, hardware};
        return this;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** Advertises the heart-rate service, with its name, to the scans the app starts. */
    public HeartRateStrap advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18}, 0, 7); // flags; 16-bit service UUIDs
        byte[] nameBytes = name.getBytes(UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09); // complete local name
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /** Out of range the link drops and new connections get no answer; back in range they do. */
    public HeartRateStrap setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
        return this;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /**
     * Sends one Heart Rate Measurement notification, when the app has turned notifications on.
     *
     * @return whether it was sent
     */
    public boolean send(int bpm, int... rrIntervalsMs) {
        if (!isConnected() || measurement == null
                || !Arrays.equals(measurement.getDescriptor(CLIENT_CONFIGURATION).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        byte[] value = encodeMeasurement(bpm, rrIntervalsMs);
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        return true;
    }

    /**
     * The standard encoding: a flags byte (bit 0: bpm as uint16, bit 4: RR intervals present), the
     * bpm, then each RR interval as a little-endian uint16 in 1/1024 s. The intervals are rounded up,
     * so a reader that truncates to whole ms gets the given value back.
     */
    public static byte[] encodeMeasurement(int bpm, int... rrIntervalsMs) {
        boolean wide = bpm > 255;
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write((wide ? 0x01 : 0) | (rrIntervalsMs.length > 0 ? 0x10 : 0));
        value.write(bpm & 0xff);
        if (wide) {
            value.write(bpm >> 8);
        }
        for (int rrMs : rrIntervalsMs) {
            int units = (rrMs * 1024 + 999) / 1000;
            value.write(units & 0xff);
            value.write(units >> 8);
        }
        return value.toByteArray();
    }

    private void answerConnection(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        measurement = null;
        if (heartRateService) {
            BluetoothGattService service = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            measurement = new BluetoothGattCharacteristic(HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(measurement);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(measurement);
        }
        BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(readable(BATTERY_LEVEL, new byte[]{(byte) batteryLevel}));
        shadowGatt.addDiscoverableService(battery);
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < DEVICE_INFORMATION_CHARACTERISTICS.length; i++) {
            information.addCharacteristic(readable(uuid(DEVICE_INFORMATION_CHARACTERISTICS[i]),
                    deviceInformation[i] == null ? null : deviceInformation[i].getBytes(UTF_8)));
        }
        shadowGatt.addDiscoverableService(information);
        shadowGatt.setRssi(rssi);
        gatt = newGatt;
        // The link comes up after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (inRange && !shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(address);
            }
        }, CONNECT_DELAY_MS);
    }

    /** Without a value the characteristic lacks the read property, so the stack refuses its reads. */
    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                value == null ? 0 : BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
