package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMScanActivity;
import com.torritro.hr_monitor.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutStoredStrapOpensScanScreen() {
        Phone.setUp();
        AHRMMainActivity main = Robolectric.buildActivity(AHRMMainActivity.class).setup().get();
        Phone.draw(main);
        Phone.wait(Duration.ofSeconds(3));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AHRMScanActivity.class.getName(), next.getComponent().getClassName());
    }
}
