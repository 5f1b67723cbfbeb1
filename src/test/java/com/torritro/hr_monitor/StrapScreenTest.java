package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMStrapActivity;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StrapScreenTest {

    @Before
    public void setUp() {
        // Each test needs a fresh phone with Bluetooth LE on and the Bluetooth service bound
        // before any activity starts.
        Phone.setUp();
    }

    @Test
    public void showsPairedStrapAndPairsAnother() {
        HeartRateStrap first = new HeartRateStrap("HR Strap One", "C0:FF:EE:00:00:51", -60)
                .withDeviceInformation("Maker", "M-1", "S-1", "1.1", "H1").withBattery(55).advertise();
        AHRMMainActivity main = App.launch().get();
        Phone.wait(Duration.ofSeconds(3));
        App.pair(main, first);

        shadowOf(main).clickMenuItem(R.id.action_connection);
        ActivityController<AHRMStrapActivity> strapScreen = App.open(main, AHRMStrapActivity.class);
        // The lines follow the five device-information values in the order given to
        // withDeviceInformation, then the battery level of 55.
        assertEquals("Name: HR Strap One\nAddress: C0:FF:EE:00:00:51\nManufacturer: Maker\nModel: M-1\n"
                + "Serial number: S-1\nFirmware: 1.1\nHardware: H1\nBattery: 55 %", App.text(strapScreen.get(), R.id.strap_textView));

        // It advertises before the pair button is clicked, so its result is already there for the
        // scan that the click starts.
        HeartRateStrap second = new HeartRateStrap("HR Strap Two", "C0:FF:EE:00:00:52", -65).advertise();
        strapScreen.get().findViewById(R.id.pair_button).performClick();
        App.pair(strapScreen.get(), second);
        assertTrue(App.text(strapScreen.get(), R.id.strap_textView).startsWith("Name: HR Strap Two\n"));

        App.close(main, strapScreen);
        // A send only reaches the app when the second strap is connected with notifications on;
        // 606 ms is the RR interval for 99 bpm, 60000 / 99.
        second.send(99, 606);
        Phone.wait(Duration.ofMillis(100));
        assertEquals("HR Strap Two", App.text(main, R.id.connection_info));
        assertEquals("99", App.text(main, R.id.statistic_bpm_1));
    }

    @Test
    public void lostStrapAfterStrapScreenShowsDisconnected() {
        HeartRateStrap strap = new HeartRateStrap("HR Strap One", "C0:FF:EE:00:00:51", -60);
        AHRMMainActivity main = App.launchConnected(strap).get();
        shadowOf(main).clickMenuItem(R.id.action_connection);
        App.close(main, App.open(main, AHRMStrapActivity.class));

        // Leaving range notifies a disconnection on the strap's open link.
        strap.setInRange(false);
        Phone.wait(Duration.ofMillis(100));
        assertEquals(main.getString(R.string.disconnected), App.text(main, R.id.connection_info));
    }
}
