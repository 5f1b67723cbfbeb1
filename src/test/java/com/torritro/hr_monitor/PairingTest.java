/*
 * Drives pairing from the scan screen end to end under Robolectric. A simulated strap is set to
 * advertise, the main screen is launched and left to open the scan screen, and the first listed
 * device is tapped. Each test then waits and checks the outcome in up to three places: the
 * broadcast the scan screen sends, the peripheral kept in AHRMDataStorage, and the labels on the
 * main screen once the strap sends a reading. Other tests cover a device without the heart rate
 * service, a strap out of range, the cancel button, and the location permission and location
 * settings checked before scanning.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMScanActivity;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Application under test, used to reach broadcasts, permissions and system services through
     * Robolectric shadows.
     */
    private Application app;
    /**
     * Set by openScanScreen so a test can read the main screen's labels after pairing; it stays
     * unset in tests that build the scan screen directly.
     */
    private AHRMMainActivity main;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** The scan screen as the main screen opens it, with no strap stored. */
    private AHRMScanActivity openScanScreen() {
        main = App.launch().get();
        // The three-second wait gives the main screen time to open the scan screen when no strap
        // is stored; App.open then returns a controller whose get gives that scan screen.
        Phone.wait(Duration.ofSeconds(3));
        return App.open(main, AHRMScanActivity.class).get();
    }

    /**
     * Builds the first row of the new_devices list with a null convertView and clicks it as
     * position 0. The row is returned so callers can check the labels it shows.
     */
    private static View tapStrap(AHRMScanActivity scanScreen) {
        ListView devices = scanScreen.findViewById(R.id.new_devices);
        View row = devices.getAdapter().getView(0, null, devices);
        devices.performItemClick(row, 0, 0);
        return row;
    }

    @Test
    public void pairsTappedStrapAndShowsItsPulse() {
        HeartRateStrap strap = new HeartRateStrap("HR Strap P", "C0:FF:EE:00:00:30", -61)
                .withDeviceInformation("Maker", "M-2", "S-77", "2.1", "B").advertise();
        AHRMScanActivity scanScreen = openScanScreen();
        View row = tapStrap(scanScreen);
        assertEquals("HR Strap P", App.text(row, R.id.name));
        assertEquals("C0:FF:EE:00:00:30", App.text(row, R.id.address));
        // The RSSI of -61 given to the strap is shown with a dBm unit.
        assertEquals("-61 dBm", App.text(row, R.id.rssi));

        // Four seconds are allowed for connecting and reading device information. Afterwards the
        // scan screen must be finishing, must have broadcast ACTION_PAIRED, and must have stored
        // the peripheral with all five device information strings.
        Phone.wait(Duration.ofSeconds(4));
        assertTrue(scanScreen.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AHRMScanActivity.ACTION_PAIRED.equals(i.getAction())));
        AHRMPeripheral stored = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        assertEquals("HR Strap P", stored.getName());
        assertEquals("C0:FF:EE:00:00:30", stored.getAddress());
        assertEquals("Maker", stored.getManufactureName());
        assertEquals("M-2", stored.getModelNumber());
        assertEquals("S-77", stored.getSerialNumber());
        assertEquals("2.1", stored.getFirmwareRevision());
        assertEquals("B", stored.getHardwareRevision());

        // send(88, 682) sends a pulse of 88; 100 ms later the main screen shows the strap name as
        // connection info and 88 as the current pulse.
        strap.send(88, 682);
        Phone.wait(Duration.ofMillis(100));
        assertEquals("HR Strap P", App.text(main, R.id.connection_info));
        assertEquals("88", App.text(main, R.id.statistic_bpm_1));
    }

    @Test
    public void readTheStrapRefusesLeavesTheOtherReadsRunning() {
        // The manufacturer is given as null, so the strap refuses that read. The stored peripheral
        // then has a null manufacturer, while the model, hardware revision and battery level 55
        // are still read and stored.
        new HeartRateStrap("HR Strap R", "C0:FF:EE:00:00:33", -62)
                .withDeviceInformation(null, "M-3", "S-78", "2.2", "C").withBattery(55).advertise();
        tapStrap(openScanScreen());
        Phone.wait(Duration.ofSeconds(4));
        AHRMPeripheral stored = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        assertNull(stored.getManufactureName());
        assertEquals("M-3", stored.getModelNumber());
        assertEquals("C", stored.getHardwareRevision());
        assertEquals(55, AHRMDataStorage.restoreData(AHRMDataStorage.BATTERY_KEY));
    }

    @Test
    public void deviceWithoutHeartRateIsNotSupported() {
        // withoutHeartRateService makes the advertised device lack the heart rate service, so
        // pairing must be refused.
        new HeartRateStrap("Other Device", "C0:FF:EE:00:00:31", -70).withoutHeartRateService().advertise();
        AHRMScanActivity scanScreen = openScanScreen();
        tapStrap(scanScreen);
        Phone.wait(Duration.ofSeconds(3));
        // The latest dialog must carry the not-supported message, and no peripheral may be stored.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanScreen.getString(R.string.device_not_supported_message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY));

        // Confirming the dialog returns the screen to scanning, with the device still listed once
        // and the scan screen left open.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.wait(Duration.ofMillis(100));
        assertEquals(scanScreen.getString(R.string.scanning), App.text(scanScreen, R.id.scan_text));
        assertEquals(1, ((ListView) scanScreen.findViewById(R.id.new_devices)).getAdapter().getCount());
        assertFalse(scanScreen.isFinishing());
    }

    @Test
    public void scanScreenTimesOutAndCancels() {
        // An RSSI of -90 and setInRange(false) keep the listed strap unreachable, so the tap
        // cannot pair.
        HeartRateStrap strap = new HeartRateStrap("HR Strap Far", "C0:FF:EE:00:00:32", -90).advertise();
        strap.setInRange(false);
        AHRMScanActivity scanScreen = openScanScreen();
        tapStrap(scanScreen);
        // After 23 seconds the pairing attempt has timed out: a toast reports it and the screen is
        // scanning again but still open. Sixty seconds later the scan screen finishes on its own.
        Phone.wait(Duration.ofSeconds(23));
        assertEquals(scanScreen.getString(R.string.toast_timeout_pair), ShadowToast.getTextOfLatestToast());
        assertEquals(scanScreen.getString(R.string.scanning), App.text(scanScreen, R.id.scan_text));
        assertFalse(scanScreen.isFinishing());
        Phone.wait(Duration.ofSeconds(60));
        assertTrue(scanScreen.isFinishing());

        // A second scan screen built directly shows that the cancel button finishes it at once.
        AHRMScanActivity another = Robolectric.buildActivity(AHRMScanActivity.class).setup().get();
        another.findViewById(R.id.btn_cancel).performClick();
        assertTrue(another.isFinishing());
    }

    @Test
    public void asksForLocationBeforeScanning() {
        // Without fine location, the scan screen's setup first requests that permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AHRMScanActivity scanScreen = Robolectric.buildActivity(AHRMScanActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(scanScreen).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted but location off and both the GPS and network providers
        // disabled, a fresh scan screen shows a dialog asking for location to be enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(AHRMScanActivity.class).setup();
        assertEquals(app.getString(R.string.title_location_enable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
