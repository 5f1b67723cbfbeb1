package com.torritro.hr_monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMScanActivity;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: launches the main screen as the launcher does and reads what it shows. */
final class App {

    private static final Map<ActivityController<?>, Integer> REQUEST_CODES = new IdentityHashMap<>();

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

    /** The first view of a type in a view tree. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the screen the activity started last, as the host does. */
    static <T extends Activity> ActivityController<T> open(Activity opener, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        ActivityController<T> screen = Robolectric.buildActivity(type, started.intent).setup();
        REQUEST_CODES.put(screen, started.requestCode);
        Phone.wait(Duration.ofMillis(100));
        return screen;
    }

    /** Closes a screen opened with open; an opener that asked for a result gets it. */
    static void close(Activity opener, ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        if (REQUEST_CODES.remove(screen) >= 0) {
            shadowOf(opener).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        }
        Phone.wait(Duration.ofMillis(100));
    }

    /** Opens the scan screen the activity started, taps the strap, lets it pair and returns. */
    static void pair(Activity opener, HeartRateStrap strap) {
        ActivityController<AHRMScanActivity> scan = open(opener, AHRMScanActivity.class);
        ListView devices = scan.get().findViewById(R.id.new_devices);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (((BluetoothDevice) devices.getAdapter().getItem(i)).getAddress().equals(strap.getAddress())) {
                devices.performItemClick(null, i, i);
                break;
            }
        }
        Phone.wait(Duration.ofSeconds(4));
        close(opener, scan);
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
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
