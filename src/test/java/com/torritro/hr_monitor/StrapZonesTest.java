/*
 * Checks that pulses fall into five zones set from the stored maximum heart rate, reported as
 * rounded percentages and weighed into a TRIMP score. It also checks that recalculate sorts the
 * kept pulses again after a zone bound changes in storage.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrapZonesTest {

    @Test
    public void binsPulsesIntoZonesOfMaxHr() {
        AHRMDataStorage.storeData(200, AHRMDataStorage.MAX_HR_KEY);
        AHRMStrapZones zones = new AHRMStrapZones(RuntimeEnvironment.getApplication());
        // thresholds 120, 140, 160, 180; above max HR falls to zone 0
        for (int pulse : new int[]{100, 120, 140, 160, 180, 200, 201}) {
            zones.addDataAndCalculate(pulse);
        }
        // Of seven pulses, 100 and 201 go to zone 0 and 120, 140 and 160 go one each to zones 1 to
        // 3. Both 180 and 200 go to zone 4, so 2/7 rounds to 29 and 1/7 to 14; each threshold
        // counts in the zone above it.
        assertEquals(29, zones.getZone0());
        assertEquals(14, zones.getZone1());
        assertEquals(14, zones.getZone2());
        assertEquals(14, zones.getZone3());
        assertEquals(29, zones.getZone4());
        assertEquals(R.drawable.zone0_border, shadowOf(zones.getZoneColor(201)).getCreatedFromResId());
        assertEquals(R.drawable.zone4_border, shadowOf(zones.getZoneColorFirstPanel(200)).getCreatedFromResId());

        zones.calculateMaxZone();
        assertEquals(100, zones.getBarZone0());
        assertEquals(50, zones.getBarZone1());
        assertEquals(100, zones.getBarZone4());
        // 10 min * (0.29 * 8 + 0.14 * 4 + 0.14 * 2 + 0.14)
        assertEquals(33, zones.getTrimp(600));
        // The weights sum to 3.30 a minute, so ten minutes give 33 and no time gives 0.
        assertEquals(0, zones.getTrimp(0));
    }

    @Test
    public void recalculateRebinsWithStoredBounds() {
        AHRMDataStorage.storeData(200, AHRMDataStorage.MAX_HR_KEY);
        AHRMStrapZones zones = new AHRMStrapZones(RuntimeEnvironment.getApplication());
        zones.addDataAndCalculate(185);
        zones.addDataAndCalculate(195);
        // Both pulses lie above 180, so zone 4 holds all of them.
        assertEquals(100, zones.getZone4());

        // The new bound splits the pulses, so 185 drops to zone 3 and 195 stays in zone 4.
        AHRMDataStorage.storeData(95, AHRMDataStorage.ZONE4_KEY);
        zones.recalculate();
        assertEquals(50, zones.getZone3());
        assertEquals(50, zones.getZone4());
    }
}
