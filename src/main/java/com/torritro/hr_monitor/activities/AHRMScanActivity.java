/*
 * Scans for Bluetooth LE heart-rate devices, lists them with their signal strength, and pairs with
 * the one the user taps through a bound AHRMBluetoothService. onCreate checks for BLE support,
 * registers a broadcast receiver, builds the list, and then either asks to enable Bluetooth or
 * binds the service and scans. On API 21 and later, scanning first needs the fine-location
 * permission and an enabled location provider, and each of these can detour through a dialog and
 * resume in onActivityResult or onRequestPermissionsResult. A tap stops the scan, connects after 2
 * s and arms a 20 s timeout. The service's broadcasts then check the device, fill in its
 * information, and on success store it and broadcast ACTION_PAIRED before closing. One Handler
 * carries both the 60 s scan timeout and the connect timeout.
 */
package com.torritro.hr_monitor.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.ble.AHRMBluetoothService;
import com.torritro.hr_monitor.ble.AHRMGattAttributes;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AHRMScanActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Sent after the connected peripheral has been stored, just before this screen finishes.
     */
    public final static String ACTION_PAIRED = "com.torritro.hr_monitor.ACTION_PAIRED";

    /**
     * REQUEST_LOCATION serves both the permission request and the return from the location
     * settings screen.
     */
    private final static int REQUEST_ENABLE_BT = 0;
    private final static int REQUEST_LOCATION = 1;
    /**
     * 60 000 ms; a scan still running when it ends closes the screen. TIMEOUT_CONNECT is 20 000
     * ms, counted from the connect call.
     */
    private static final long SCAN_TIMEOUT = 1000 * 60;
    private static final long TIMEOUT_CONNECT = 1000 * 20;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the bind
     * completes.
     */
    private AHRMBluetoothService mBluetoothLeService;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on every initScanWindow call, which drops the devices found earlier.
     */
    private DeviceListAdapter scanAdapter;
    /**
     * Created in onCreate only after the receiver is registered; onDestroy uses its presence to
     * know that the receiver must be unregistered.
     */
    private Handler mHandler;

    /**
     * Only built on API 21 and later; older versions scan through mLeScanCallback.
     */
    private ScanCallback mScanCallback;
    private ServiceConnection mServiceConnection;

    private ListView listView;
    private TextView textView;

    /**
     * Drives pairing from the service's broadcasts. After service discovery, a heart-rate device
     * goes on to setupPairing and any other device gets an alert that restarts the scan.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED:
                    if (mBluetoothLeService != null) {
                        if (mBluetoothLeService.isHRDevice()) {
                            mBluetoothLeService.setupPairing();
                        } else {
                            showNotSupportDeviceAlert();
                        }
                    }
                    break;

                case AHRMBluetoothService.ACTION_DID_READ_CHARACTERISTIC:
                    // Each read carries the characteristic UUID and its raw bytes; the bytes are
                    // decoded as UTF-8 into the matching field of the active peripheral. UUIDs not
                    // listed are ignored, and any exception thrown while decoding or setting a
                    // field is dropped, leaving that field unchanged.
                    final String characteristicUuidString = intent.getStringExtra(AHRMBluetoothService.kCharacteristicUUID);

                    AHRMPeripheral activePeripheral = mBluetoothLeService.getActivePeripheral();
                    if (activePeripheral == null) {
                        return;
                    }

                    try {
                        switch (characteristicUuidString) {
                            case AHRMGattAttributes.MANUFACTURE_NAME:
                                activePeripheral.setManufactureName(new String(intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData), "UTF-8"));
                                break;
                            case AHRMGattAttributes.MODEL_NUMBER:
                                activePeripheral.setModelNumber(new String(intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData), "UTF-8"));
                                break;
                            case AHRMGattAttributes.SERIAL_NUMBER:
                                activePeripheral.setSerialNumber(new String(intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData), "UTF-8"));
                                break;
                            case AHRMGattAttributes.FIRMWARE_REV:
                                activePeripheral.setFirmwareRevision(new String(intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData), "UTF-8"));
                                break;
                            case AHRMGattAttributes.HARDWARE_REV:
                                activePeripheral.setHardwareRevision(new String(intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData), "UTF-8"));
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;

                // The peripheral is stored under PERIPHERAL_KEY, ACTION_PAIRED is broadcast, and
                // the screen closes; with no service or no active peripheral, nothing happens.
                case AHRMBluetoothService.ACTION_CONNECT_SUCCESSFUL:
                    if (mBluetoothLeService != null) {
                        AHRMPeripheral peripheral = mBluetoothLeService.getActivePeripheral();
                        if (peripheral != null) {
                            AHRMDataStorage.storeData(peripheral, AHRMDataStorage.PERIPHERAL_KEY);
                            sendBroadcast(new Intent(ACTION_PAIRED));
                            finish();
                        }
                    }
                    break;

                // A disconnect at any stage shows a dialog whose OK button closes the screen.
                case AHRMBluetoothService.ACTION_DEVICE_DISCONNECTED:
                    new AlertDialog.Builder(AHRMScanActivity.this)
                            .setTitle("Failed connection")
                            .setMessage("Can't establish connect. Try to reset your strap.")
                            .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                                finish();
                            }).show();
                    break;
            }
        }
    };

    /**
     * Scan callback used before API 21. runOnUiThread moves the adapter update to the main thread,
     * where the ListView's data must be changed.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    runOnUiThread(() -> {
                        scanAdapter.addDevice(device, rssi);
                        scanAdapter.notifyDataSetChanged();
                    });
                }
            };


    /**
     * Any earlier connection is closed first. If the service is not bound yet, the tap does
     * nothing more. Otherwise the scan stops, the list is emptied, the status text changes to
     * pairing, and connect is called 2000 ms later.
     */
    AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        final BluetoothDevice device = scanAdapter.getDevice(position);
        if (device == null) return;

        if (mBluetoothLeService != null) {
            stopScan();
            listView.setAdapter(null);
            textView.setText(getString(R.string.pairing));
            mHandler.postDelayed(() -> {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.connect(device.getAddress());
                }
                // Inside this lambda, this is the activity. The timeout is armed only after
                // connect is called, so an attempt that never succeeds is abandoned about 22 s
                // after the tap.
                mHandler.postDelayed(this.timeoutConnect, TIMEOUT_CONNECT);
            }, 2000);
        }
    };

    /**
     * If no device is chosen within SCAN_TIMEOUT, the scan ends and the screen closes.
     */
    private Runnable timeoutScan = () -> {
        stopScan();
        finish();
    };

    /**
     * Drops the pending connection, rebuilds an empty list, scans again and tells the user that
     * pairing timed out.
     */
    private Runnable timeoutConnect = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            initScanWindow();
            startScan();
            Toast.makeText(AHRMScanActivity.this, getString(R.string.toast_timeout_pair), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Only these four service actions reach mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DID_READ_CHARACTERISTIC);
        intentFilter.addAction(AHRMBluetoothService.ACTION_CONNECT_SUCCESSFUL);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DEVICE_DISCONNECTED);
        return intentFilter;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. setFinishOnTouchOutside(false)
        // keeps a tap outside the window from closing the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_scan);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> finish());

        // Each early return finishes the screen before the receiver and handler exist, which is
        // why onDestroy checks mHandler.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.toast_ble_not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Toast.makeText(this, getString(R.string.toast_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.toast_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // ScanResult carries the device and RSSI together; both are read here, before the result
        // is handed to the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();

                    runOnUiThread(() -> {
                        scanAdapter.addDevice(device, rssi);
                        scanAdapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Toast.makeText(AHRMScanActivity.this, "Scan error " + errorCode, Toast.LENGTH_SHORT).show();
                }
            };
        }

        // Registered before any connect can start, so no service broadcast is missed.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mHandler = new Handler();

        // The adapter must exist before startScan, because scan results are added to it.
        initScanWindow();

        // If Bluetooth is off, the answer to the system prompt arrives in onActivityResult as
        // REQUEST_ENABLE_BT, and that binds the service and scans.
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            initServiceConnection();
            startScan();
        }
    }


    /**
     * Each call creates a new, empty adapter and resets the status text to scanning. It is called
     * at creation, after a connect timeout, and after a device is rejected as not supported.
     */
    public void initScanWindow(){
        scanAdapter = new DeviceListAdapter(this);
        listView = findViewById(R.id.new_devices);
        listView.setFooterDividersEnabled(true);
        listView.setAdapter(scanAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        textView = findViewById(R.id.scan_text);
        textView.setText(getString(R.string.scanning));
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. If initialize fails, the failure
     * is only logged and the service reference stays set.
     */
    public void initServiceConnection() {
        Log.i(TAG, "Start init BluetoothLeService");

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((AHRMBluetoothService.LocalBinder) service).getService();

                Log.i(TAG, "BluetoothLeService initialized!");
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBluetoothLeService = null;

                Log.e(TAG, "BluetoothLeService has been killed!");
            }
        };

        bindService(new Intent(this, AHRMBluetoothService.class), mServiceConnection, BIND_AUTO_CREATE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The service is bound only if no connection exists yet, then scanning starts. If the user
        // declines to turn Bluetooth on, nothing happens and the screen stays open. A return from
        // the location settings calls startScan whatever the result, so the location checks run
        // again and may show their dialogs again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            if (mServiceConnection == null) {
                initServiceConnection();
            }
            startScan();
        } else if (requestCode == REQUEST_LOCATION) {
            startScan();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is empty when the request was interrupted, and then nothing happens. Only
        // the first entry is checked, since a single permission is requested; a denial closes the
        // screen.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                finish();
            }
        }
    }


    @Override
    public void onDestroy() {
        // The handler is created only after the receiver is registered
        if (mHandler != null) {
            // removeCallbacksAndMessages(null) clears both timeouts and any connect that is still
            // waiting out its 2000 ms delay, so none of them runs after destruction.
            stopScan();
            mHandler.removeCallbacksAndMessages(null);

            unregisterReceiver(mGattUpdateReceiver);
        }

        if (mServiceConnection != null) {
            // Only unbound if a bind was made; the screen can finish before initServiceConnection
            // runs.
            unbindService(mServiceConnection);
        }

        super.onDestroy();
    }

    /**
     * Before API 21 the scan has no filter. From API 21 it needs the location permission and an
     * enabled provider. If either is missing, the method returns before arming the timeout, and
     * scanning resumes from the permission or settings result.
     */
    private void startScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if (!isLocationOk()) {
                return;
            }
            if (isLocationDisabled()) {
                requestEnableLocation(REQUEST_LOCATION);
                return;
            }
            // getBluetoothLeScanner returns null while Bluetooth is off; in that case no scan
            // starts and no timeout is armed.
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            List<ScanFilter> filters = new ArrayList<>();
            // The filter keeps only advertisers of the heart-rate service UUID, and low-latency
            // mode scans at the highest duty cycle.
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(AHRMGattAttributes.UUID_HR_SERVICE)).build());
            ScanSettings settings = new  ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(filters, settings, mScanCallback);
        }

        // removeCallbacks in stopScan clears every pending post of timeoutScan, so calling
        // startScan more than once does not leave a stray timeout behind.
        mHandler.postDelayed(timeoutScan, SCAN_TIMEOUT);
    }

    private void stopScan() {
        // Removing the timeout comes first and needs only mHandler, so the timeout is cleared even
        // when the adapter or scanner is missing.
        mHandler.removeCallbacks(timeoutScan);
        if (mBluetoothAdapter == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        } else {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) return;
            scanner.stopScan(mScanCallback);
        }
    }

    /**
     * Adapter for holding devices found through scanning.
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Devices are kept in the order first seen. RSSI is kept separately by address, so a
         * device can be refreshed without moving its row.
         */
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;

        Map<String, Integer> deviceRssiValues;

        DeviceListAdapter(Activity c) {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            deviceRssiValues = new HashMap<>();
            mInflater = c.getLayoutInflater();
        }

        void addDevice(BluetoothDevice device, int rssi) {
            // BluetoothDevice equality compares addresses, so a device seen again is not added
            // twice, but its RSSI is still replaced with the latest value.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
            deviceRssiValues.put(device.getAddress(), rssi);
        }

        BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row position.
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.adapter_device_item, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = view.findViewById(R.id.address);
                viewHolder.deviceName = view.findViewById(R.id.name);
                viewHolder.rssi = view.findViewById(R.id.rssi);
                viewHolder.paired = view.findViewById(R.id.paired);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();

            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(getString(R.string.unknown_device));
            }
            viewHolder.deviceAddress.setText(device.getAddress());

            // addDevice always stores an RSSI with each device, so the lookup finds a value.
            // Casting to byte keeps values from -128 to 127 unchanged; -67 shows as "-67 dBm".
            byte rssi = (byte)deviceRssiValues.get(device.getAddress()).intValue();

            viewHolder.rssi.setText(String.format(Locale.ENGLISH, "%d dBm", rssi));
            return view;
        }

        private class ViewHolder {
            TextView deviceName;
            TextView deviceAddress;
            TextView rssi;
            TextView paired;
        }
    }

    /**
     * OK closes the connection, cancels the connect timeout, rebuilds the list and scans again. If
     * the dialog is dismissed without OK, the connect timeout stays armed and later restarts the
     * scan the same way.
     */
    private void showNotSupportDeviceAlert(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.close();
                    }
                    mHandler.removeCallbacks(timeoutConnect);
                    initScanWindow();
                    startScan();

                }).show();
    }

    /********************
     * Check permission
     ********************/
    private boolean isLocationOk() {
        // Requests the permission as a side effect when it is missing. A false result means
        // scanning waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocation();
            return false;
        }
        return true;
    }

    private void requestLocation() {
        // If the user has denied the permission before, an explanation dialog comes first and its
        // OK makes the request; otherwise the request is made directly. Both ways report back
        // under REQUEST_LOCATION.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(AHRMScanActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_LOCATION))
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(AHRMScanActivity.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
        }
    }

    private boolean isLocationDisabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A missing LocationManager counts as disabled. Either the network provider or GPS being
        // on is enough.
        if (lm == null) {
            return true;
        }
        return !(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public void requestEnableLocation(int requestCode) {
        // OK opens the location settings, and the return arrives in onActivityResult with
        // requestCode, where scanning is retried. Cancel closes the screen. The dialog cannot be
        // dismissed any other way, so one of the two must be chosen.
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.title_location_enable)
                .setMessage(R.string.text_location_enable)
                .setPositiveButton(R.string.ok, (dialog, which) -> startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode))
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }
}
