/*
 * Checks AHRMDataStorage defaults and its per-key type rules, the session CSV that
 * AHRMFilesStorage writes, and two AHRMUtil helpers. Each result is read back through the same
 * static restoreData the app uses.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.storage.AHRMFilesStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;
import com.torritro.hr_monitor.stubs.Phone;
import com.torritro.hr_monitor.util.AHRMUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void maxHrDefaultsFromGenderAndAgeUntilSaved() {
        // With nothing stored, max HR is 204. With gender 1 and age 30 stored it becomes 220 - 30
        // + 8 = 198, and a saved 185 then overrides the computed value.
        assertEquals(204, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        AHRMDataStorage.storeData(1, AHRMDataStorage.GENDER_KEY);
        AHRMDataStorage.storeData(30, AHRMDataStorage.AGE_KEY);
        assertEquals(198, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
        AHRMDataStorage.storeData(185, AHRMDataStorage.MAX_HR_KEY);
        assertEquals(185, AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY));
    }

    @Test
    public void storesEachTypeOnlyUnderItsKeys() {
        Application app = RuntimeEnvironment.getApplication();
        // Neither an int nor a peripheral is kept under NAME_KEY, so the default "User" remains; a
        // boolean under SCREEN_KEY is kept.
        AHRMDataStorage.storeData(5, AHRMDataStorage.NAME_KEY);
        AHRMDataStorage.storeData(new AHRMPeripheral(app, "Strap", "C0:FF:EE:00:00:20"), AHRMDataStorage.NAME_KEY);
        assertEquals("User", AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY));
        AHRMDataStorage.storeData(false, AHRMDataStorage.SCREEN_KEY);
        assertEquals(false, AHRMDataStorage.restoreData(AHRMDataStorage.SCREEN_KEY));
        // Unset keys give their defaults: "Power" for zone 4's name, 0 for an unknown key, and
        // null for the peripheral.
        assertEquals("Power", AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_NAME_KEY));
        assertEquals(0, AHRMDataStorage.restoreData("UNKNOWN_KEY"));
        assertEquals(null, AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY));
    }

    @Test
    public void writesSessionCsvWithMissingSecondsAsDashes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp();
        AHRMDataStorage.storeData(new AHRMPeripheral(app, "Strap", "C0:FF:EE:00:00:20"), AHRMDataStorage.PERIPHERAL_KEY);
        AHRMStrapData data = new AHRMStrapData();
        AHRMStrapZones zones = new AHRMStrapZones(app);
        // Readings of 90 and 100, then one disconnected second, give history rows 0 and 1 with
        // their pulses and row 2 as dashes.
        for (int bpm : new int[]{90, 100}) {
            zones.addDataAndCalculate(data.decodeHRMeasurementPackage(HeartRateStrap.encodeMeasurement(bpm)));
        }
        data.addDisconnectedData();

        AHRMFilesStorage storage = new AHRMFilesStorage();
        // A 120-second session starting at 0 ms. The zones are max HR 204 times 0.9, 0.8, 0.7 and
        // 0.6, rounded to the nearest value: 183.6 to 184, 163.2 to 163, 142.8 to 143 and 122.4 to
        // 122.
        storage.writeFile(app, 0L, 120, data, zones);
        String csv = new String(Files.readAllBytes(storage.getLogFilesList().get(0).toPath()));

        assertTrue(csv.startsWith("{Personal Data}\r\nName,User\r\nGender,Male\r\n"));
        assertTrue(csv.contains("MaxHR,204\r\nZone4,184\r\nZone3,163\r\nZone2,143\r\nZone1,122\r\n\r\n{Statistics}\r\n"));
        // HRavg 95 is the mean of 90 and 100, with the dashed second left out; 120 s prints as
        // 00:02:00.
        assertTrue(csv.contains("Duration,00:02:00\r\nHRmax,100\r\nHRavg,95\r\nHRmin,90\r\nTRIMP,0\r\nCR10,0.0\r\n"));
        assertTrue(csv.contains("Relax,100\r\n\r\n{History}\r\nSec,HR_bpm,DeltaRR_ms\r\n0,90,0\r\n1,100,0\r\n2,---,---\r\n\r\nTime,00:02:00\r\n"));
        assertTrue(csv.contains("Strap Name,Strap\r\n"));
    }

    @Test
    public void formatsTimeAndRoundsToMultiples() {
        // 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", AHRMUtil.secondsToTimeFormat(3725));
        // Rounds to the nearest multiple, and a halfway value such as 25 goes up to 30. -7 goes to
        // -5, which is 2 away against 3 for -10; a step of 0 gives 0.
        assertEquals(20, AHRMUtil.commonMultiple(23, 10));
        assertEquals(30, AHRMUtil.commonMultiple(25, 10));
        assertEquals(40, AHRMUtil.commonMultiple(40, 10));
        assertEquals(-5, AHRMUtil.commonMultiple(-7, 5));
        assertEquals(0, AHRMUtil.commonMultiple(7, 0));
    }
}
