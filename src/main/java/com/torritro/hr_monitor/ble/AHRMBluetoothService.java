/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection to a heart-rate
 * peripheral and reports every GATT result to the app as broadcasts limited to its own package.
 * Clients bind through LocalBinder, call initialize and then connect(address). The GATT callback
 * then reads RSSI and starts service discovery, and broadcasts ACTION_GATT_SERVICES_DISCOVERED
 * when discovery succeeds. setupPairing or setupConnection fill mGattQueue with steps and start
 * the first one. Each read or descriptor-write callback clears mBusy and posts the next step, so
 * operations run one at a time until connectSuccessful moves the service to the foreground. Any
 * disconnect, or any non-success connection status, closes the GATT and broadcasts
 * ACTION_DEVICE_DISCONNECTED.
 */
package com.torritro.hr_monitor.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class AHRMBluetoothService extends Service {

    private final String TAG = this.getClass().getSimpleName();

    public static final String PACKAGE = "com.torritro.hr_monitor.";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PACKAGE + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DEVICE_DISCONNECTED = PACKAGE + "ACTION_DEVICE_DISCONNECTED";
    public static final String ACTION_DID_READ_CHARACTERISTIC = PACKAGE + "ACTION_DID_READ_CHARACTERISTIC";
    public static final String ACTION_DID_WRITE_CHARACTERISTIC = PACKAGE + "ACTION_DID_WRITE_CHARACTERISTIC";
    public static final String ACTION_DID_NOTIFY_CHARACTERISTIC = PACKAGE + "ACTION_DID_NOTIFY_CHARACTERISTIC";
    public static final String ACTION_DID_WRITE_DESCRIPTOR = PACKAGE + "ACTION_DID_WRITE_DESCRIPTOR";
    public static final String ACTION_RSSI_UPDATE = PACKAGE + "ACTION_RSSI_UPDATE";
    public static final String ACTION_CONNECT_SUCCESSFUL = PACKAGE + "ACTION_CONNECT_SUCCESSFUL";
    public static final String ACTION_GATT_OPERATION_FAILED = PACKAGE + "ACTION_GATT_OPERATION_FAILED";

    /**
     * Intent extra keys: kIntegerData holds the RSSI as an int, kCharacteristicUUID holds the UUID
     * as a string, and kCharacteristicData holds the raw byte array.
     */
    public static final String kIntegerData = "kIntegerData";
    public static final String kCharacteristicUUID = "kCharacteristicUUID";
    public static final String kCharacteristicData = "kCharacteristicData";

    /**
     * STATE_CONNECTED is set only by connectSuccessful, the last queued setup step, so
     * getConnectionState reports STATE_CONNECTING from connect until the setup queue has drained.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private int mConnectionState = STATE_DISCONNECTED;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set to true only by readCharacteristic and cleared by the GATT callbacks, or by
     * readCharacteristic itself when the stack refuses the read. Those callbacks
     * run on a Bluetooth callback thread while queued steps run on mHandler's thread, which is why
     * the field is volatile.
     */
    private volatile boolean mBusy = false;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in connect before the link is confirmed. close never clears it, so it still
     * describes the last device after a disconnect.
     */
    @Nullable private AHRMPeripheral mActivePeripheral;
    /**
     * Ordered setup steps. Only the head is posted at a time, and the next one is posted only when
     * a callback or a failing step calls executeGattOperation.
     */
    private Queue<Runnable> mGattQueue = new LinkedList<>();

    /**
     * Hands in-process clients the service instance directly, so they call its public methods
     * without IPC.
     */
    public class LocalBinder extends Binder {
        public AHRMBluetoothService getService() {
            return AHRMBluetoothService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Cleared here too, so a disconnect during a pending read does not leave
                    // checkGatt refusing every later operation.
                    mBusy = false;

                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        if (newState == BluetoothProfile.STATE_CONNECTED) {

                            // RSSI read and discovery are issued directly, not through mGattQueue.
                            // Their results arrive in onReadRemoteRssi and onServicesDiscovered.
                            readRemoteRssi();

                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.discoverServices();
                            }

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                            // close resets the state to STATE_DISCONNECTED, drops the foreground
                            // notification and releases the GATT before listeners hear of the
                            // disconnect.
                            close();
                            broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
                        }

                    } else {
                        // A non-success status is treated as a lost link whatever newState says.
                        close();
                        broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
                    }

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Discovery does not advance mGattQueue. Setup starts only when a client
                    // reacts to the broadcast by calling setupPairing or setupConnection.
                    mBusy = false;

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "GATT discover success: " + status);
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                    }
                    else {
                        Log.e(TAG, "GATT discover failed: " + status);
                    }
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Must be cleared before executeGattOperation, otherwise the next queued read
                    // would be refused by checkGatt.
                    mBusy = false;

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "Read characteristic success: " + characteristic.getUuid().toString());
                        broadcastReadCharacteristic(ACTION_DID_READ_CHARACTERISTIC, characteristic);
                    }
                    else {
                        Log.e(TAG, "Error read characteristic: " + status);
                    }

                    // The queue advances whether or not the read succeeded. A failed read is only
                    // logged, and no failure broadcast is sent.
                    executeGattOperation();

                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    mBusy = false;

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "Write characteristic success: " + characteristic.getUuid().toString());
                        broadcastWriteCharacteristic(ACTION_DID_WRITE_CHARACTERISTIC, characteristic);
                    }
                    else {
                        Log.e(TAG, "Error write characteristic: " + status);
                    }

                    executeGattOperation();
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Notifications are unsolicited, so they touch neither mBusy nor the queue.
                    // Each heart-rate packet becomes one ACTION_DID_NOTIFY_CHARACTERISTIC
                    // broadcast.
                    Log.i(TAG, "Notify: " + characteristic.getUuid().toString());
                    broadcastNotifyCharacteristic(ACTION_DID_NOTIFY_CHARACTERISTIC, characteristic);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.i(TAG, "onDescriptorRead");
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // A descriptor write is the completion of the notification step queued by
                    // notifyHeartRate. Clearing busy and advancing lets connectSuccessful run
                    // next.
                    mBusy = false;
                    Log.i(TAG, "onDescriptorWrite");

                    broadcastDescriptorWrite(ACTION_DID_WRITE_DESCRIPTOR,
                            descriptor.getCharacteristic(),
                            descriptor.getValue());

                    executeGattOperation();
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

                    // Failed RSSI reads produce no broadcast, and mBusy is left untouched.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdateIntData(ACTION_RSSI_UPDATE, rssi);
                    }

                }
            };

    /**
     * setPackage keeps the broadcast inside this app, so only its own receivers get it.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends the UUID and value of a completed read. A client tells which read finished from the
     * kCharacteristicUUID extra.
     */
    private void broadcastReadCharacteristic(final String action, BluetoothGattCharacteristic characteristic) {
        //ONLY USED FOR READ CHAR

        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
        intent.putExtra(kCharacteristicData, characteristic.getValue());
        sendBroadcast(intent);

    }

    private void broadcastWriteCharacteristic(final String action, BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
        intent.putExtra(kCharacteristicData, characteristic.getValue());
        sendBroadcast(intent);

    }

    private void broadcastDescriptorWrite(final String action, BluetoothGattCharacteristic characteristic, byte[] value) {

        // When the descriptor has no value, no broadcast is sent, but the caller still advances
        // the queue.
        if (value != null) { final Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
            intent.putExtra(kCharacteristicData, value);
            sendBroadcast(intent);
        }

    }

    private void broadcastNotifyCharacteristic(final String action, BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());

        intent.putExtra(kCharacteristicUUID, characteristic.getUuid().toString());
        intent.putExtra(kCharacteristicData, characteristic.getValue());

        sendBroadcast(intent);

    }

    /**
     * Used only for RSSI, which arrives as a negative dBm integer under kIntegerData.
     */
    private void broadcastUpdateIntData(final String action, int rssi) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(kIntegerData, rssi);
        sendBroadcast(intent);
    }

    /**
     * Must succeed before connect, which refuses to run while mBluetoothAdapter is null. The
     * manager is cached, but the adapter is fetched again on every call, and false is returned if
     * either is missing.
     */
    public boolean initialize() {

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Gate for operations that may not overlap. It returns false when there is no adapter or GATT,
     * or when a read issued by readCharacteristic has not yet completed.
     */
    private boolean checkGatt() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;

        } else if (mBusy) {
            Log.w(TAG, "LeService busy checkGatt()");
            return false;
        }
        return true;
    }

    /**
     * Created while the service is constructed on the main thread, so every queued GATT step runs
     * on the main looper.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        createNotificationChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Returns true as soon as connectGatt has been called. The real outcome arrives later in
     * onConnectionStateChange. getRemoteDevice throws IllegalArgumentException for a malformed
     * address rather than returning null.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        Log.i(TAG, "Connecting...");

        // The peripheral is recorded with the device's name and address before the connection is
        // confirmed.
        mActivePeripheral = new AHRMPeripheral(this, device.getName(), device.getAddress());

        // This state holds until connectSuccessful sets STATE_CONNECTED or close sets
        // STATE_DISCONNECTED.
        mConnectionState = STATE_CONNECTING;

        return true;

    }

    /**
     * Resets the state, drops the setup steps still queued for this link and stops the foreground
     * even when no GATT exists, so a repeated call only repeats those steps.
     */
    public void close() {
        mConnectionState = STATE_DISCONNECTED;
        mGattQueue.clear();
        stopForeground(true);
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * The result is delivered asynchronously as ACTION_RSSI_UPDATE, and only when the read
     * succeeds.
     */
    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * On Android 8+ (Api level 26 +) we need to create NotificationChannel to start displaying notifications
     * Here we create new Notification channel.
     */
    private static final String CHANNEL_ID = "hr_notify";
    /**
     * NotificationChannel exists only from API 26, so older versions skip creation and use
     * CHANNEL_ID only in the builder. IMPORTANCE_LOW shows the notification without sound.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notify_channel_name);
            String description = getString(R.string.notify_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    private static final int ID_PROCESS = 966996;
    /**
     * Builds the ongoing connection notification and promotes the service to the foreground under
     * ID_PROCESS. close undoes this with stopForeground(true).
     */
    private void startInForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_logo)
                .setContentTitle("BLE connection is active")
                .setContentText("HR strap connected")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false);

        Intent intent = new Intent(AHRMBluetoothService.this, AHRMMainActivity.class);
        // REORDER_TO_FRONT together with the MAIN/LAUNCHER action and category makes a tap bring
        // an existing main activity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending
        // intent for the same activity.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi);
        Notification n = builder.build();
        // Other FLAGs could be: Notification.FLAG_AUTO_CANCEL, Notification.DEFAULT_SOUND
        n.flags = Notification.FLAG_NO_CLEAR;

        startForeground(ID_PROCESS, n);
    }

    /**
     * Sets mBusy before issuing the read, so other checkGatt-guarded calls fail until
     * onCharacteristicRead, or a connection change, clears it. A read the stack refuses gets no
     * callback, so it clears mBusy itself.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!checkGatt()) return false;
        mBusy = true;
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            mBusy = false;
            return false;
        }
        return true;
    }

    /**
     * Not guarded by checkGatt and does not set mBusy. It first enables delivery locally, then
     * writes the descriptor value to the peripheral. The write completes in onDescriptorWrite.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return false;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // Client Characteristic Configuration descriptor
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(AHRMGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // At this point local notification delivery has already been switched, but false is
        // returned and no descriptor write is issued.
        if(descriptor == null) {
            Log.e(TAG, "Descriptor Not Found!!!");
            return false;

        } else {
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    //HEART RATE SERVICE
    public boolean notifyHeartRate(boolean enable) {
        // Looks up the heart-rate service and measurement characteristic, which exist only after
        // discovery. Before that, either lookup returns null and the method returns false.
        if (!checkGatt()) return false;

        if (mBluetoothGatt != null) {
            BluetoothGattService hrService = mBluetoothGatt.getService(AHRMGattAttributes.UUID_HR_SERVICE);
            if (hrService == null) {
                Log.e(TAG, "UUID_HR_SERVICE Service Not Found!");
                return false;
            }

            BluetoothGattCharacteristic hrMeasChar = hrService.getCharacteristic(AHRMGattAttributes.UUID_HR_MEASUREMENT);
            if (hrMeasChar == null) {
                Log.e(TAG, "Characteristic Not Found!");
                return false;
            }
            return setCharacteristicNotification(hrMeasChar, enable);

        }
        return false;
    }

    /**
     * True only once discovery has found the heart-rate service. Before discovery, getService
     * returns null.
     */
    public boolean isHRDevice() {
        return mBluetoothGatt != null && mBluetoothGatt.getService(AHRMGattAttributes.UUID_HR_SERVICE) != null;
    }

    @Nullable
    public AHRMPeripheral getActivePeripheral() {
        return mActivePeripheral;
    }

    //DEVICE INFO SERVICE
    private boolean readDeviceInfoCharacteristic(String deviceInfoUuid) {
        if (mBluetoothGatt != null) {
            BluetoothGattService deviceInfoService = mBluetoothGatt.getService(AHRMGattAttributes.UUID_DEVICE_INFO);
            if (deviceInfoService == null) {
                Log.e(TAG, "DEVICE_INFO_SERVICE Service Not Found!");
                return false;
            }
            BluetoothGattCharacteristic deviceInfoChar = deviceInfoService.getCharacteristic(
                    UUID.fromString(deviceInfoUuid));

            if (deviceInfoChar == null) {
                Log.e(TAG, "Characteristic Not Found!!!");
                return false;

            } else {
                return readCharacteristic(deviceInfoChar);
            }
        }
        return false;
    }

    //BATTERY SERVICE
    private boolean readBattery() {
        if (mBluetoothGatt != null) {
            BluetoothGattService batteryService = mBluetoothGatt.getService(AHRMGattAttributes.UUID_BATTERY_SERVICE);
            if (batteryService == null) {
                Log.e(TAG, "BATTERY_LEVEL Service Not Found!");
                return false;
            }

            BluetoothGattCharacteristic batteryLevelChar = batteryService.getCharacteristic(AHRMGattAttributes.UUID_BATTERY_LEVEL);

            if (batteryLevelChar == null) {
                Log.e(TAG, "BATTERY_LEVEL Characteristic Not Found!!!");
                return false;
            } else {
                return readCharacteristic(batteryLevelChar);
            }
        }

        return false;
    }

    /**
     * Always the last queued step. It does not call executeGattOperation, so the chain stops here
     * with the state at STATE_CONNECTED, the service in the foreground and
     * ACTION_CONNECT_SUCCESSFUL sent.
     */
    private void connectSuccessful() {
        mConnectionState = STATE_CONNECTED;

        startInForeground();

        final Intent intent = new Intent(ACTION_CONNECT_SUCCESSFUL);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sent as a Serializable extra whose key is the ACTION_GATT_OPERATION_FAILED string itself.
     */
    public enum GattFailedCode {
        BATTERY_FAILED,
        HR_SERVICE_FAILED
    }

    private void broadcastUpdate(GattFailedCode code) {
        final Intent intent = new Intent(ACTION_GATT_OPERATION_FAILED);
        intent.setPackage(getPackageName());
        intent.putExtra(ACTION_GATT_OPERATION_FAILED, code);
        sendBroadcast(intent);
    }

    /**
     * Intended to run after ACTION_GATT_SERVICES_DISCOVERED. Before discovery every lookup fails,
     * so each step falls through and the queue still reaches connectSuccessful.
     */
    public void setupPairing() {
        initPairOperation();
        executeGattOperation();
    }

    public void setupConnection() {
        initConnectOperation();
        executeGattOperation();
    }

    /**
     * Appends eight steps: five device-info reads, a battery read, the heart-rate notification
     * step and connectSuccessful. Each step either issues a GATT operation whose callback advances
     * the queue, or advances it itself on failure. For example, if the device-info service is
     * absent, the five reads fail in turn and the battery read runs next.
     */
    private void initPairOperation() {
        // Without a GATT nothing is added, and the following executeGattOperation only runs steps
        // already left in the queue.
        if (mBluetoothGatt == null) {
            return;
        }

        if (mGattQueue == null) {
            mGattQueue = new LinkedList<>();
        }

        // DEVICE_INFO_SERVICE
        mGattQueue.add(() -> {
            if (!readDeviceInfoCharacteristic(AHRMGattAttributes.MANUFACTURE_NAME)) {
                executeGattOperation();
            }
        });
        mGattQueue.add(() -> {
            if (!readDeviceInfoCharacteristic(AHRMGattAttributes.MODEL_NUMBER)) {
                executeGattOperation();
            }
        });
        mGattQueue.add(() -> {
            if (!readDeviceInfoCharacteristic(AHRMGattAttributes.SERIAL_NUMBER)) {
                executeGattOperation();
            }
        });
        mGattQueue.add(() -> {
            if (!readDeviceInfoCharacteristic(AHRMGattAttributes.FIRMWARE_REV)) {
                executeGattOperation();
            }
        });
        mGattQueue.add(() -> {
            if (!readDeviceInfoCharacteristic(AHRMGattAttributes.HARDWARE_REV)) {
                executeGattOperation();
            }
        });
        mGattQueue.add(() -> {
            if (!readBattery()) {
                // A missing battery reading is stored as level 0. The failure is broadcast, and
                // the queue then moves on to the heart-rate step.
                AHRMDataStorage.storeData(0, AHRMDataStorage.BATTERY_KEY); // assume failure is battery 0
                failedProcessGattOperation(GattFailedCode.BATTERY_FAILED);
            }
        });

        mGattQueue.add(() -> {
            // A failure here is broadcast, but failedProcessGattOperation still advances the
            // queue, so connectSuccessful runs even without heart-rate notifications.
            if (!notifyHeartRate(true)) {
                failedProcessGattOperation(GattFailedCode.HR_SERVICE_FAILED);
            }
        });

        mGattQueue.add(this::connectSuccessful);
    }

    /**
     * Used for reconnecting. It skips the device-info reads and queues only the battery read, the
     * heart-rate notification step and connectSuccessful.
     */
    private void initConnectOperation() {
        if (mBluetoothGatt == null) {
            return;
        }

        if (mGattQueue == null) {
            mGattQueue = new LinkedList<>();
        }

        // BATTERY_SERVICE
        mGattQueue.add(() -> {
            if (!readBattery()) {
                AHRMDataStorage.storeData(0, AHRMDataStorage.BATTERY_KEY); // assume failure is battery 0
                failedProcessGattOperation(GattFailedCode.BATTERY_FAILED);
            }
        });

        mGattQueue.add(() -> {
            if (!notifyHeartRate(true)) {
                failedProcessGattOperation(GattFailedCode.HR_SERVICE_FAILED);
            }
        });

        mGattQueue.add(this::connectSuccessful);
    }

    /**
     * Removes exactly one step and posts it to mHandler rather than running it inline. The step
     * therefore runs on the main looper after the current callback returns. An empty queue ends
     * the chain silently.
     */
    private void executeGattOperation() {
        if (mGattQueue == null) {
            return;
        }

        if (mGattQueue.isEmpty()) {
            return;
        }

        mHandler.post(mGattQueue.remove());
    }

    /**
     * Reports the failure to listeners, then continues with the next step, so one failed operation
     * never stalls setup.
     */
    private void failedProcessGattOperation(GattFailedCode code) {
        broadcastUpdate(code);
        executeGattOperation();
    }

}
