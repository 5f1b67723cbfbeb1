/*
 * Checks the settings screen and the zone editor view. Values typed on the settings screen, and a
 * renamed zone, must reach AHRMDataStorage and the main screen once the settings screen closes.
 * The zone editor must store the percentages of its movable lines and keep them within the fixed
 * lines when dragged. The editor is driven by raw MotionEvents and drawn into an off-screen
 * bitmap, and its private zone rectangles are read by reflection to aim the touches.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMSettingsActivity;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;
import com.torritro.hr_monitor.views.AHRMZonesSettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sends a lone ACTION_UP at (x, y) with no ACTION_DOWN before it; the zone view handles it as
     * a tap.
     */
    private static void tap(AHRMZonesSettingsView view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Renders the view onto a bitmap of its laid-out size. The view must be laid out first,
     * because a bitmap cannot have zero width or height.
     */
    private static void draw(AHRMZonesSettingsView view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void changedSettingsReachTheMainScreen() {
        Phone.setUp();
        AHRMMainActivity main = App.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<AHRMSettingsActivity> controller = App.open(main, AHRMSettingsActivity.class);
        AHRMSettingsActivity settings = controller.get();
        // With nothing stored, the Max HR field shows the default of 204.
        assertEquals("204", ((EditText) settings.findViewById(R.id.max_hr_editText)).getText().toString());

        ((EditText) settings.findViewById(R.id.age_editText)).setText("30");
        ((EditText) settings.findViewById(R.id.weight_editText)).setText("heavy");
        ((EditText) settings.findViewById(R.id.max_hr_editText)).setText("190");
        // The zone editor is the first child of zones_layout. A tap 10 pixels above zone 4's
        // rectangle and 50 in from its right edge opens the rename dialog.
        AHRMZonesSettingsView zones = (AHRMZonesSettingsView) ((ViewGroup) settings.findViewById(R.id.zones_layout)).getChildAt(0);
        RectF zone4 = ReflectionHelpers.getField(zones, "zone4Rect");
        tap(zones, zone4.right - 50, zone4.top - 10);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        App.find(rename.getWindow().getDecorView(), EditText.class).setText("Sprint");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name is stored once the positive button has been clicked.
        Phone.wait(Duration.ofMillis(100));
        assertEquals("Sprint", AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_NAME_KEY));

        // After closing, the weight stays 80 despite the non-numeric "heavy", the main screen
        // shows the new zone 4 name, and the bars scale from max HR 190: 190 × 0.9 = 171 and 190 ×
        // 0.6 = 114.
        App.close(main, controller);
        assertEquals(80, AHRMDataStorage.restoreData(AHRMDataStorage.WEIGHT_KEY));
        assertEquals("Sprint", App.text(main, R.id.zone4_textView));
        assertEquals("190", App.text(main, R.id.bar_100_bpm));
        assertEquals("171", App.text(main, R.id.bar_90_bpm));
        assertEquals("114", App.text(main, R.id.bar_60_bpm));
    }

    @Test
    public void profileChangeMovesTheMaxHrOfTheWholeMainScreen() {
        Phone.setUp();
        HeartRateStrap strap = new HeartRateStrap("HR Strap Z", "C0:FF:EE:00:00:50", -60);
        // The main screen is already running with the strap before the profile changes, so the new
        // max HR must reach a live screen.
        AHRMMainActivity main = App.launchConnected(strap).get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<AHRMSettingsActivity> controller = App.open(main, AHRMSettingsActivity.class);
        ((RadioGroup) controller.get().findViewById(R.id.gender_radioGroup)).check(R.id.female_radioButton);
        ((EditText) controller.get().findViewById(R.id.age_editText)).setText("41");
        // Closing without touching the Max HR field makes the main screen use the max HR worked
        // out from gender and age.
        App.close(main, controller);

        // 220 - 41 + 8 = 187, not the 204 that the Max HR field showed
        strap.send(148, 405);
        Phone.wait(Duration.ofMillis(100));
        // 148 of 187 is 79.1 %, shown as "79 %"; the old 204 would have given 72 %.
        assertEquals("79 %", App.text(main, R.id.statistic_percentage_1));
        assertEquals("187", App.text(main, R.id.bar_100_bpm));
    }

    @Test
    public void zoneLinesStoreTheirPercentages() {
        // A standalone 360 by 428 view, laid out to the same size; the first draw stores the
        // default zone lines of 90, 80, 70 and 60 %.
        AHRMZonesSettingsView zones = new AHRMZonesSettingsView(RuntimeEnvironment.getApplication(), 360, 428);
        zones.layout(0, 0, 360, 428);
        draw(zones);
        assertEquals(90, AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY));
        assertEquals(80, AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY));
        assertEquals(70, AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY));
        assertEquals(60, AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY));

        RectF zone4 = ReflectionHelpers.getField(zones, "zone4Rect");
        // A move 20 pixels above zone 4's rectangle drags that line up, so zone 4 rises above 90 %
        // while zone 3 keeps 80 %.
        zones.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, zone4.top - 20, 0));
        draw(zones);
        assertTrue((int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY) > 90);
        assertEquals(80, AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY));

        // dragged on past the fixed lines, zone 4 stays under 100 % and zone 1 above the low line's 19 %
        for (float y = zone4.top; y > -20; y -= 10) {
            // Each move is 10 pixels past the last, ending above the view's top edge.
            zones.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        RectF zone1 = ReflectionHelpers.getField(zones, "zone1Rect");
        // The same stepping drags from zone 1's top down past the view's bottom at 428.
        for (float y = zone1.top; y < 450; y += 10) {
            zones.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        draw(zones);
        assertTrue((int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY) < 100);
        assertTrue((int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY) > 19);
    }
}
