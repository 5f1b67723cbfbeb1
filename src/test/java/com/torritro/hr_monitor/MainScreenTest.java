/*
 * Robolectric tests that drive the main screen against a simulated strap. They cover connecting to
 * the stored strap, showing measurements, refusing to record with no strap, recording a session
 * and writing its files, and losing the strap with and without a recording. The strap's own work
 * runs on simulated time that advances through Phone.wait. The recording's timer runs in real
 * time, so recording tests pace beats with App.sendEachSecond and poll with App.await. setUp gives
 * every test a fresh phone and a strap reporting battery 9.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.ble.AHRMBluetoothService;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private HeartRateStrap strap;

    @Before
    public void setUp() {
        Phone.setUp();
        // Battery 9 is the level that connectsToStoredStrap expects to see shown in red.
        strap = new HeartRateStrap("HR Strap M", "C0:FF:EE:00:00:10", -60).withBattery(9);
    }

    @Test
    public void connectsToStoredStrap() {
        App.store(strap);
        ActivityController<AHRMMainActivity> main = App.launch();
        // At 2.1 s the connection is still being set up, so the menu item shows a ProgressBar; 3 s
        // later that view is gone and the name and connect icon show.
        Phone.wait(Duration.ofMillis(2100));
        MenuItem connection = App.menuItem(main.get(), R.id.action_connection);
        assertTrue(connection.getActionView() instanceof ProgressBar);

        Phone.wait(Duration.ofSeconds(3));
        assertNull(connection.getActionView());
        assertEquals("HR Strap M", App.text(main.get(), R.id.connection_info));
        assertEquals(R.mipmap.ic_connect, shadowOf(connection.getIcon()).getCreatedFromResId());
        assertEquals("STRAP BATTERY LEVEL 9 %", App.text(main.get(), R.id.battery_level));
        assertEquals(main.get().getColor(R.color.colorRed), ((TextView) main.get().findViewById(R.id.battery_level)).getCurrentTextColor());
    }

    @Test
    public void showsEachMeasurementOnThePanels() {
        ActivityController<AHRMMainActivity> controller = App.launchConnected(strap);
        AHRMMainActivity main = controller.get();
        // Five beats at 150 bpm with varying RR intervals, each given 200 ms to reach the panels.
        for (int rr : new int[]{800, 810, 790, 800, 805}) {
            strap.send(150, rr);
            Phone.wait(Duration.ofMillis(200));
        }

        // max HR defaults to 220 - 16 = 204: 150 bpm is 74 %, in zone 2 (140..163)
        assertEquals("150", App.text(main, R.id.statistic_bpm_1));
        // 150 / 204 = 0.735 of max HR, shown as 74.
        assertEquals("74 %", App.text(main, R.id.statistic_percentage_1));
        assertEquals("\u0394RR = 11 ms", App.text(main, R.id.statistic_rr_1));
        assertEquals(R.drawable.zone2_border, shadowOf(main.findViewById(R.id.statistic_bpm_panel_1).getBackground()).getCreatedFromResId());
        assertEquals("150", App.text(main, R.id.statistic_bpm));
        assertEquals("74 %", App.text(main, R.id.statistic_percentage));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        Phone.wait(Duration.ofMillis(100));
        strap.send(151, 795);
        Phone.wait(Duration.ofMillis(100));
        assertEquals("151 bpm", App.text(main, R.id.bpmTextView));
        assertEquals("795 ms", App.text(main, R.id.rrTextView));

        // a recreated screen (rotation) shows the pager's restored panels, which keep updating
        AHRMMainActivity recreated = controller.recreate().get();
        Phone.draw(recreated);
        // 6 s is the same wait launchConnected allows for the recreated screen to reach the strap
        // again.
        Phone.wait(Duration.ofSeconds(6));
        strap.send(152, 790);
        Phone.wait(Duration.ofMillis(100));
        assertEquals("152 bpm", App.text(recreated, R.id.bpmTextView));
    }

    @Test
    public void recordButtonRefusesWithoutStrap() {
        // setInRange returns the strap, so the screen launches with the strap out of range, and
        // the record tap must only show the disconnected toast.
        AHRMMainActivity main = App.launchConnected(strap.setInRange(false)).get();
        main.findViewById(R.id.button).performClick();
        assertEquals(main.getString(R.string.toast_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsSessionAndWritesItsFiles() throws Exception {
        ActivityController<AHRMMainActivity> controller = App.launchConnected(strap);
        AHRMMainActivity main = controller.get();
        main.findViewById(R.id.button).performClick();
        // Beats of 120, 150 and 170 bpm, sent one second apart in real time.
        App.sendEachSecond(strap, 120, 150, 170);
        // the third tick of the recording's timer comes after the third measurement
        App.await(() -> App.text(main, R.id.time_textView).equals("00:00:02"));
        assertEquals("00:00:02", App.text(main, R.id.time_textView));
        assertEquals("33 %", App.text(main, R.id.progress_zone0));
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.progressBar_zone3)).getProgress());
        // 170 is the highest of the three beats sent.
        assertEquals("170", App.text(main, R.id.statistic_max));

        main.findViewById(R.id.button).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        // the saving thread waits on the preferences' lock while a beat comes after the stop
        synchronized (Class.forName("android.app.ContextImpl")) {
            stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            strap.send(99, 606);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The recording writes three files into this folder under the app's files directory; await
        // polls until all three exist.
        File dir = new File(main.getFilesDir(), "TORRITRO_HR_DATA");
        App.await(() -> dir.list() != null && dir.list().length == 3);

        String[] names = dir.list();
        // Sorting gives a fixed order. The two hr_data names differ only in extension, and .csv
        // sorts before .png. "hr_" sorts before "hrv" because '_' comes before 'v'.
        Arrays.sort(names);
        assertTrue(names[0].matches("user_hr_data_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.csv"));
        assertTrue(names[1].matches("user_hr_data_.*\\.png"));
        assertTrue(names[2].matches("user_hrv_data_.*\\.csv"));
        String csv = new String(Files.readAllBytes(new File(dir, names[0]).toPath()));
        // HRavg is (120 + 150 + 170) / 3 = 146.67, written as 146.
        assertTrue(csv.contains("HRmax,170\r\nHRavg,146\r\nHRmin,120\r\n"));
        assertTrue(csv.contains("Strap Name,HR Strap M\r\nStrap MAC Address,C0:FF:EE:00:00:10\r\n"));
        String rr = new String(Files.readAllBytes(new File(dir, names[2]).toPath()));
        // sendEachSecond sends 60000 / bpm as RR with integer division: 500, 400 and 60000 / 170 =
        // 352. The 606 ms beat sent after the stop must not appear before the blank line.
        assertTrue(rr.startsWith("500\r\n400\r\n352\r\n\r\nTime,"));

        controller.pause().stop().destroy();
        AHRMMainActivity restarted = App.launch().get();
        // After a restart, the share menu must open the upload dialog for the files just written.
        shadowOf(restarted).clickMenuItem(R.id.action_share);
        assertEquals(restarted.getString(R.string.dialog_upload_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void lostStrapResetsPanelsAndReconnects() {
        AHRMMainActivity main = App.launchConnected(strap).get();
        strap.send(130, 460);
        strap.setInRange(false);
        Phone.wait(Duration.ofMillis(100));
        assertEquals(main.getString(R.string.disconnected), App.text(main, R.id.connection_info));
        // On loss the panel is reset to 0 and the connection text shows the disconnected string.
        assertEquals("0", App.text(main, R.id.statistic_bpm_1));

        strap.setInRange(true);
        // Back in range, 3 s is enough for the screen to reconnect and show the strap's name
        // again.
        Phone.wait(Duration.ofSeconds(3));
        assertEquals("HR Strap M", App.text(main, R.id.connection_info));
    }

    @Test
    public void strapLostDuringSetupIsNotTakenForConnected() {
        App.store(strap);
        AHRMMainActivity main = App.launch().get();
        // An array so the anonymous receiver can set the flag that the loop below reads.
        boolean[] lost = {false};
        main.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                strap.setInRange(false);
                lost[0] = true;
            }
        }, new IntentFilter(AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED));
        // the strap is lost at discovery; the app connects again only 2 s later
        for (int i = 0; i < 100 && !lost[0]; i++) {
            // Up to 100 steps of 100 ms, so at most 10 s of simulated time.
            Phone.wait(Duration.ofMillis(100));
        }
        // The strap was lost during discovery, so the record tap must refuse rather than treat it
        // as connected.
        main.findViewById(R.id.button).performClick();
        assertEquals(main.getString(R.string.toast_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostStrapWhileRecordingSavesAfterEightReconnects() throws Exception {
        AHRMMainActivity main = App.launchConnected(strap).get();
        main.findViewById(R.id.button).performClick();
        App.sendEachSecond(strap, 130);
        strap.setInRange(false);
        App.await(() -> App.text(main, R.id.statistic_bpm_1).equals("- - -"));
        // While a recording runs, losing the strap shows "- - -" instead of the 0 used without a
        // recording.
        assertEquals("- - -", App.text(main, R.id.statistic_bpm_1));

        // Seven periods of 17 s pass with no files written yet.
        Phone.wait(Duration.ofSeconds(7 * 17));
        File dir = new File(main.getFilesDir(), "TORRITRO_HR_DATA");
        assertNull(dir.list());

        // One more period of 17 s, eight in all, and the three files are written and the
        // disconnected dialog is shown.
        Phone.wait(Duration.ofSeconds(17));
        App.await(() -> dir.list() != null && dir.list().length == 3);
        assertEquals(3, dir.list().length);
        assertEquals(main.getString(R.string.dialog_disconnected), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }
}
