/*
 * Checks what the main screen does at launch. Support for BLE, whether Bluetooth is on, and
 * whether a strap is stored decide whether it closes, asks to enable Bluetooth, opens the scan
 * screen, or connects to the stored strap. Each launch goes through App and is followed by a
 * three-second wait, and the enable request is answered by feeding a result back through the
 * activity's shadow.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMScanActivity;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The three-second wait lets the start-up checks run before any assertion.
     */
    private AHRMMainActivity launchAndWait() {
        AHRMMainActivity main = App.launch().get();
        Phone.wait(Duration.ofSeconds(3));
        return main;
    }

    @Test
    public void launcherWithoutStoredStrapOpensScanScreen() {
        AHRMMainActivity main = launchAndWait();
        // Without a stored strap, the welcome screen is hidden and the scan screen is the next
        // activity started.
        assertEquals(View.GONE, main.findViewById(R.id.welcome_screen).getVisibility());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AHRMScanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closesWithoutBluetoothLe() {
        // Without the BLE feature, the launch shows the not-supported toast and finishes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AHRMMainActivity main = launchAndWait();
        assertEquals(app.getString(R.string.toast_ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    /** Launches with Bluetooth off; the user accepts the request and the phone turns it on. */
    private AHRMMainActivity launchAcceptingBluetooth() {
        setBluetoothOn(false);
        AHRMMainActivity main = launchAndWait();
        // Bluetooth is switched on before RESULT_OK is delivered, so the screen finds it enabled
        // when handling the answer to its request.
        setBluetoothOn(true);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        return main;
    }

    private void setBluetoothOn(boolean on) {
        // Toggles the shadow of the system BluetoothManager's adapter.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    @Test
    public void strapPairedAfterTurningBluetoothOnShowsItsPulse() {
        HeartRateStrap strap = new HeartRateStrap("Pulse Belt K1", "C0:FF:EE:00:00:71", -55).withBattery(58).advertise();
        AHRMMainActivity main = launchAcceptingBluetooth();
        // The strap is paired after the Bluetooth answer, and its pulse of 84 then shows on the
        // main screen.
        App.pair(main, strap);
        strap.send(84, 714);
        Phone.wait(Duration.ofMillis(100));
        assertEquals("Pulse Belt K1", App.text(main, R.id.connection_info));
        assertEquals("84", App.text(main, R.id.statistic_bpm_1));
    }

    @Test
    public void asksToTurnBluetoothOn() {
        setBluetoothOn(false);
        AHRMMainActivity refused = launchAndWait();
        Intent request = shadowOf(refused).getNextStartedActivity();
        // The request started must be ACTION_REQUEST_ENABLE; cancelling it closes the main screen.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());

        // Accepting with no stored strap leads on to the scan screen.
        AHRMMainActivity withoutStrap = launchAcceptingBluetooth();
        assertEquals(AHRMScanActivity.class.getName(), shadowOf(withoutStrap).getNextStartedActivity().getComponent().getClassName());

        HeartRateStrap strap = new HeartRateStrap("HR Strap S", "C0:FF:EE:00:00:70", -60);
        // With a stored strap, accepting leads to a connection within three more seconds and the
        // strap name on the main screen.
        App.store(strap);
        AHRMMainActivity withStrap = launchAcceptingBluetooth();
        Phone.wait(Duration.ofSeconds(3));
        assertTrue(strap.isConnected());
        assertEquals("HR Strap S", App.text(withStrap, R.id.connection_info));
    }
}
