package com.torritro.hr_monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: launches the main screen as the launcher does and reads what it shows. */
final class App {

    private App() {
    }

    static ActivityController<AHRMMainActivity> launch() {
        ActivityController<AHRMMainActivity> main = Robolectric.buildActivity(AHRMMainActivity.class).setup();
        Phone.draw(main.get());
        return main;
    }

    /** Launches with the strap stored as paired and lets the main screen connect to it. */
    static ActivityController<AHRMMainActivity> launchConnected(HeartRateStrap strap) {
        store(strap);
        ActivityController<AHRMMainActivity> main = launch();
        Phone.wait(Duration.ofSeconds(6));
        return main;
    }

    static void store(HeartRateStrap strap) {
        AHRMDataStorage.storeData(new AHRMPeripheral(RuntimeEnvironment.getApplication(), strap.getName(), strap.getAddress()),
                AHRMDataStorage.PERIPHERAL_KEY);
    }

    /** An item of the menu in the action bar. */
    static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Sends one measurement a second of real time, which the recording's java.util.Timer runs on. */
    static void sendEachSecond(HeartRateStrap strap, int... bpms) throws InterruptedException {
        for (int bpm : bpms) {
            strap.send(bpm, 60000 / bpm);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits in real time for work on other threads, running what they post to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
