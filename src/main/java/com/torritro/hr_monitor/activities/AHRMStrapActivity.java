/*
 * Reads the stored peripheral and battery level from AHRMDataStorage each time it shows them: once
 * in onCreate and again whenever ACTION_PAIRED arrives. The receiver is registered in onCreate and
 * removed in onDestroy rather than in onResume and onPause. That way it stays registered while the
 * scan screen is on top, which is when the broadcast is sent.
 */
package com.torritro.hr_monitor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

/**
 * Shows the paired strap as it was read at pairing, with its last battery level, and pairs another
 * strap through the scan screen. ACTION_PAIRED, sent once the new strap is stored, refreshes it.
 */
public class AHRMStrapActivity extends AppCompatActivity {

    /**
     * Ignores the intent's contents and simply re-reads storage through showStrap.
     */
    private final BroadcastReceiver mPairedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStrap();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strap);

        Button pairButton = findViewById(R.id.pair_button);
        // The scan screen is started without asking for a result; the refresh comes only through
        // the broadcast.
        pairButton.setOnClickListener(v -> startActivity(new Intent(this, AHRMScanActivity.class)));

        // Registered before the first showStrap, so a pairing stored after this point is not
        // missed.
        registerReceiver(mPairedReceiver, new IntentFilter(AHRMScanActivity.ACTION_PAIRED));
        showStrap();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; leaving it out would leak the receiver past the
        // activity.
        unregisterReceiver(mPairedReceiver);
        super.onDestroy();
    }

    private void showStrap() {
        TextView strapInfo = findViewById(R.id.strap_textView);
        AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        // With no paired strap the battery key is not read at all.
        if (peripheral == null) {
            strapInfo.setText(R.string.no_device);
            return;
        }
        // The eight values fill strap_info's arguments in this order, and the last is the stored
        // battery level, unboxed to int.
        strapInfo.setText(getString(R.string.strap_info, peripheral.getName(), peripheral.getAddress(),
                peripheral.getManufactureName(), peripheral.getModelNumber(), peripheral.getSerialNumber(),
                peripheral.getFirmwareRevision(), peripheral.getHardwareRevision(),
                (int) AHRMDataStorage.restoreData(AHRMDataStorage.BATTERY_KEY)));
    }
}
