/*
 * The host's part of the start under Robolectric: a phone with Bluetooth LE, Bluetooth on,
 * location on and permitted and an ANDROID_ID, and the binding of AHRMBluetoothService, which
 * Robolectric does not create by itself: the service is created once and its binder handed to
 * every bindService. Robolectric draws no frames on its own either; draw renders an activity's
 * window as the display would.
 */
package com.torritro.hr_monitor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.torritro.hr_monitor.ble.AHRMBluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public final class Phone {

    private Phone() {
    }

    public static AHRMBluetoothService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d07b4e18");

        AHRMBluetoothService service = Robolectric.setupService(AHRMBluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AHRMBluetoothService.class), service.onBind(null));
        return service;
    }

    /** Lets simulated time pass on the main looper, running what falls due. */
    public static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Renders one frame of the activity's window. */
    public static Bitmap draw(Activity activity) {
        return draw(activity.getWindow().getDecorView());
    }

    /** Renders one frame of a window. */
    public static Bitmap draw(View window) {
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        return frame;
    }
}
