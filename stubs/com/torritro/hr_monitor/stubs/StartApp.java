/*
 * The start: runs the app as Android would, with Robolectric as the host, on a phone with
 * Bluetooth LE on and location on and permitted (Phone), with the strap stand-in (HeartRateStrap)
 * in range. AHRMApplication starts, then the launcher activity; simulated time lets the welcome
 * screen hide and the scan screen open; the strap it lists is tapped and paired, and it then sends
 * one measurement a second with the bpm values given as -Dbpm=72,80,95. The start prints what the
 * main screen shows and saves it as target/start-screen.png. With -Drecord=true it records while
 * the strap sends (REC, then stop and confirm) and copies the files written to target/. With
 * -Dmenu=<menu item id> it then taps that menu item and prints and saves (target/menu-screen.png)
 * the screen or dialog it opens; on a screen, -Dtap=<view ids> taps views and -Dtype=<view id>=<text>,...
 * types into fields, then the start leaves it with Back and prints the main screen again. With
 * -Dbluetooth=off the phone starts with Bluetooth off, and the start turns it on at the app's prompt.
 *   mvn -q test -Dtest=StartApp -Dbpm=72,80,95 [-Drecord=true] [-Dmenu=action_settings
 *       -Dtap=female_radioButton -Dtype=age_editText=41] [-Dbluetooth=off]
 */
package com.torritro.hr_monitor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric logs every broadcast on standard error.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Phone.setUp();
        HeartRateStrap strap = new HeartRateStrap("HR Strap", "C0:FF:EE:00:00:01", -58).advertise();

        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        boolean bluetoothOff = "off".equals(System.getProperty("bluetooth"));
        shadowOf(adapter).setEnabled(!bluetoothOff);

        ActivityController<AHRMMainActivity> main = Robolectric.buildActivity(AHRMMainActivity.class).setup();
        Phone.draw(main.get());
        Phone.wait(Duration.ofSeconds(3));
        if (bluetoothOff) {
            Intent ask = shadowOf(main.get()).getNextStartedActivity();
            System.out.println("The app asks: " + ask.getAction() + "; answered OK");
            shadowOf(adapter).setEnabled(true);
            shadowOf(main.get()).receiveResult(ask, Activity.RESULT_OK, null);
        }

        Intent scanIntent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<AHRMScanActivity> scan = Robolectric.buildActivity(AHRMScanActivity.class, scanIntent).setup();
        Phone.wait(Duration.ofMillis(100));
        ListView devices = scan.get().findViewById(R.id.new_devices);
        View strapRow = devices.getAdapter().getView(0, null, devices);
        System.out.println("Scan screen lists: " + texts(strapRow, new StringBuilder(), false));
        devices.performItemClick(strapRow, 0, 0);
        Phone.wait(Duration.ofSeconds(4));

        shadowOf(main.get()).receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
        scan.pause().stop().destroy();
        main.resume();

        boolean record = Boolean.getBoolean("record");
        if (record) {
            main.get().findViewById(R.id.button).performClick();
        }
        int pulse = 0;
        for (String bpm : System.getProperty("bpm", "72").split(",")) {
            pulse = Integer.parseInt(bpm.trim());
            strap.send(pulse, 60000 / pulse);
            if (record) {
                // the recording's java.util.Timer runs in real time
                Thread.sleep(1000);
            }
            Phone.wait(Duration.ofSeconds(record ? 0 : 1));
        }

        Bitmap screen = Phone.draw(main.get());
        System.out.println("Main screen shows: " + texts(main.get().getWindow().getDecorView(), new StringBuilder(), true));
        // Surefire gives the project folder; the working folder is / as on Android.
        File target = new File(System.getProperty("basedir"), "target");
        try (FileOutputStream png = new FileOutputStream(new File(target, "start-screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/start-screen.png");

        if (record) {
            main.get().findViewById(R.id.button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            File data = new File(main.get().getFilesDir(), "TORRITRO_HR_DATA");
            // OK is handled on the main looper, which shows "Writing file..."; the app writes the
            // files on its own thread and dismisses that dialog when they are whole
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
                Thread.sleep(100);
                Phone.wait(Duration.ZERO);
            }
            for (File file : data.listFiles()) {
                Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Recording saved: target/" + file.getName());
            }
        }

        String menu = System.getProperty("menu", "");
        if (!menu.isEmpty()) {
            shadowOf(main.get()).clickMenuItem(main.get().getResources().getIdentifier(menu, "id", main.get().getPackageName()));
            Phone.wait(Duration.ofMillis(100));
            Intent opened = shadowOf(main.get()).getNextStartedActivity();
            View shown;
            ActivityController<? extends Activity> menuScreen = null;
            if (opened != null) {
                main.pause();
                Class<? extends Activity> screenClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
                menuScreen = Robolectric.buildActivity(screenClass, opened).setup();
                shown = menuScreen.get().getWindow().getDecorView();
                Phone.wait(Duration.ofMillis(100));
            } else if (ShadowDialog.getLatestDialog() != null) {
                shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            } else {
                System.out.println("Menu " + menu + " shows a toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            System.out.println("Menu " + menu + " shows: " + texts(shown, new StringBuilder(), true));
            try (FileOutputStream png = new FileOutputStream(new File(target, "menu-screen.png"))) {
                Phone.draw(shown).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: target/menu-screen.png");

            if (menuScreen != null) {
                for (String id : System.getProperty("tap", "").split(",")) {
                    if (!id.isEmpty()) {
                        find(menuScreen.get(), id).performClick();
                    }
                }
                for (String field : System.getProperty("type", "").split(",")) {
                    if (!field.isEmpty()) {
                        String[] idText = field.split("=", 2);
                        ((TextView) find(menuScreen.get(), idText[0])).setText(idText.length > 1 ? idText[1] : "");
                    }
                }
                System.out.println("Leaving " + menu + " with: " + texts(shown, new StringBuilder(), true));
                menuScreen.get().onBackPressed();
                menuScreen.pause().stop().destroy();
                shadowOf(main.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
                main.resume();
                // The strap goes on sending the last bpm.
                strap.send(pulse, 60000 / pulse);
                Phone.wait(Duration.ofSeconds(1));
                Phone.draw(main.get());
                // Both panels of the pager are laid out, so both are printed.
                System.out.println("Back on the main screen: " + texts(main.get().getWindow().getDecorView(), new StringBuilder(), false));
            }
        }
    }

    private static View find(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static StringBuilder texts(View view, StringBuilder out, boolean onScreen) {
        if (view instanceof TextView && (!onScreen || view.isShown() && view.getGlobalVisibleRect(new Rect()))
                && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, onScreen);
            }
        }
        return out;
    }
}
