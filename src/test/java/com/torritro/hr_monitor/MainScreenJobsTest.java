/*
 * Robolectric tests for main-screen features other than measuring: the help and about screens, the
 * logo's confirmation, the statistic pager, the exit question, keep-screen-on, the connected
 * strap's foreground notification, and crash reporting. Each test that launches the screen first
 * calls Phone.setUp for a fresh simulated phone. It then drives the activity through App's helpers
 * and reads results back from Robolectric's shadows. Dialog buttons go through press, which lets
 * 100 ms of simulated time pass so that work posted by the click has run before the next
 * assertion.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.torritro.hr_monitor.activities.AHRMHelpActivity;
import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.app.AHRMApplicationContextSingleton;
import com.torritro.hr_monitor.ble.AHRMBluetoothService;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Casts the most recent dialog to the support AlertDialog, so a test that opens a framework
     * dialog instead would fail here with a ClassCastException.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // The click alone only posts the dialog's work; the wait lets it run.
        dialog.getButton(button).performClick();
        Phone.wait(Duration.ofMillis(100));
    }

    @Test
    public void helpShowsFourPanesAndUpCloses() {
        Phone.setUp();
        AHRMMainActivity main = App.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_help);
        AHRMHelpActivity help = App.open(main, AHRMHelpActivity.class).get();
        // Panes and texts pair by index, so the fourth pane is expected to show help_text.
        int[] panes = {R.id.help1TextView, R.id.help2TextView, R.id.help3TextView, R.id.help4TextView};
        int[] texts = {R.string.help_text1, R.string.help_text2, R.string.help_text3, R.string.help_text};
        for (int i = 0; i < panes.length; i++) {
            // Compares the data last loaded into each WebView with the string resource.
            assertEquals(help.getString(texts[i]), shadowOf((WebView) help.findViewById(panes[i])).getLastLoadData().data);
        }
        // A click on the Up item must finish the help screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsVersionCentred() {
        Phone.setUp();
        AHRMMainActivity main = App.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals("Version 1.0 (1)\n\nMade by the vendor", message.getText().toString());
        // Gravity.CENTER holds both the vertical and the horizontal centre bits, so the masked
        // value equals CENTER only when the message is centred both ways.
        assertEquals(Gravity.CENTER, message.getGravity() & Gravity.CENTER);
    }

    @Test
    public void logoOpensVendorSiteAfterConfirm() {
        Phone.setUp();
        AHRMMainActivity main = App.launch().get();
        main.findViewById(R.id.torritro_imageView).performClick();
        // Only the positive button of the confirmation starts the VIEW intent that is checked
        // next.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example", site.getDataString());
    }

    @Test
    public void panelsSwipeAndRememberTheLargeNumber() {
        Phone.setUp();
        ActivityController<AHRMMainActivity> controller = App.launch();
        AHRMMainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Selecting page 1 must move the selected dot to the second point and unselect the first.
        assertEquals(R.drawable.point_selected, shadowOf(main.findViewById(R.id.point_second).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.point_unselected, shadowOf(main.findViewById(R.id.point_first).getBackground()).getCreatedFromResId());

        TextView bpm = main.findViewById(R.id.statistic_bpm_1);
        TextView percentage = main.findViewById(R.id.statistic_percentage_1);
        // Before the tap the bpm text has the large size; after the tap the percentage must take
        // that size and turn bold.
        float large = bpm.getTextSize();
        main.findViewById(R.id.statistic_bpm_panel_1).performClick();
        assertEquals(large, percentage.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, percentage.getTypeface().getStyle());

        // Destroying the screen and launching it again checks that the chosen large number
        // persists across launches.
        controller.pause().stop().destroy();
        main = App.launch().get();
        percentage = main.findViewById(R.id.statistic_percentage_1);
        assertEquals(large, percentage.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, percentage.getTypeface().getStyle());
    }

    @Test
    public void backAsksBeforeLeaving() {
        Phone.setUp();
        AHRMMainActivity main = App.launch().get();
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_message), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void keepsScreenOnPerSetting() {
        Phone.setUp();
        ActivityController<AHRMMainActivity> controller = App.launch();
        // With the default setting the flag is set while resumed and cleared by pause. Storing
        // false before resume then keeps it off, so the flag follows the stored setting at each
        // resume.
        assertTrue(shadowOf(controller.get().getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        controller.pause();
        assertFalse(shadowOf(controller.get().getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        AHRMDataStorage.storeData(false, AHRMDataStorage.SCREEN_KEY);
        controller.resume();
        assertFalse(shadowOf(controller.get().getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void connectedStrapKeepsAForegroundNotification() throws Exception {
        AHRMBluetoothService service = Phone.setUp();
        // launchConnected stores the strap and waits 6 s, so the service is in the foreground by
        // the time the notification is read.
        App.launchConnected(new HeartRateStrap("HR Strap N", "C0:FF:EE:00:00:60", -60));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("hr_notify", notification.getChannelId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AHRMMainActivity.class.getName(), tap.getComponent().getClassName());
        // The mask keeps only the REORDER_TO_FRONT bit, so other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Sending the PendingIntent must start exactly the saved intent.
        notification.contentIntent.send();
        assertEquals(tap, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Closing the service must both leave the foreground and remove its notification.
        service.close();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void debugBuildStartsCrashDialog() {
        // Skips Phone.setUp and checks only what the application sets up at start: the singleton
        // holds the application, and ACRA uses dialog mode with the app's own strings.
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, AHRMApplicationContextSingleton.getInstance().getApplicationContext());
        assertNotNull(ACRA.getErrorReporter());
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
        assertEquals(app.getString(R.string.crash_dialog_text), app.getString(ACRA.getConfig().resDialogText()));
        assertEquals(app.getString(R.string.crash_dialog_title), app.getString(ACRA.getConfig().resDialogTitle()));
    }
}
