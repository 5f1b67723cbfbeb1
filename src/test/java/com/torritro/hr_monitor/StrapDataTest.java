/*
 * Checks AHRMStrapData: decoding of heart rate measurement packets, the delta RR value, calorie
 * counting, the min, mean and max pulse, and the entries added while the strap is disconnected.
 * Packets are built by hand with bytes or by HeartRateStrap.encodeMeasurement.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.stubs.HeartRateStrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StrapDataTest {

    /**
     * Narrows each int to a byte, so values above 127 such as 200 can be written as plain numbers.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void decodesHeartRateMeasurements() {
        AHRMStrapData data = new AHRMStrapData();
        // Flags 0x00 give a one-byte pulse of 72; flags 0x01 give a two-byte little-endian pulse,
        // 0x012C = 300.
        assertEquals(72, data.decodeHRMeasurementPackage(bytes(0x00, 72)));
        assertEquals(300, data.decodeHRMeasurementPackage(bytes(0x01, 0x2C, 0x01)));
        // energy expended (bit 3) comes before the RR intervals (bit 4): 1024 and 800 in 1/1024 s
        assertEquals(200, data.decodeHRMeasurementPackage(bytes(0x18, 200, 0x34, 0x12, 0x00, 0x04, 0x20, 0x03)));
        // RR values become milliseconds, with 800 × 1000 / 1024 = 781.25 kept as 781. Each decoded
        // packet adds one pulse and one delta entry.
        assertEquals(Arrays.asList(1000, 781), data.getRrIntervalList());
        assertEquals(Arrays.asList(72, 300, 200), data.getBpmList());
        assertEquals(3, data.getDeltaList().size());

        // The static decodePackage returns only the pulse, here skipping the RR field signalled by
        // flags 0x10.
        assertEquals(72, AHRMStrapData.decodePackage(bytes(0x10, 72, 0x00, 0x04)));
        assertEquals(300, AHRMStrapData.decodePackage(bytes(0x01, 0x2C, 0x01)));
    }

    @Test
    public void deltaRrIsMeanOfLastFourDifferences() {
        AHRMStrapData data = new AHRMStrapData();
        int[] rrs = {800, 810, 790, 800};
        for (int rr : rrs) {
            data.decodeHRMeasurementPackage(HeartRateStrap.encodeMeasurement(75, rr));
        }
        // Four RR values give only three differences (10, 20, 10), so delta RR is still 0. Adding
        // 805 makes a fourth, 5, and (10 + 20 + 10 + 5) / 4 = 11.25 is kept as 11.
        assertEquals(0, data.getDeltaRR());
        data.decodeHRMeasurementPackage(HeartRateStrap.encodeMeasurement(75, 805));
        assertEquals(11, data.getDeltaRR());
    }

    @Test
    public void caloriesCountFromNinetyBpmByWeightAndGender() {
        AHRMStrapData data = new AHRMStrapData();
        // 89 bpm is below the 90 bpm threshold, so nothing is counted; 120 bpm adds 0.15.
        data.calculateCalories(89);
        assertEquals(0.0, data.getCalories(), 1e-9);
        data.calculateCalories(120);
        assertEquals(0.15, data.getCalories(), 1e-9);

        AHRMDataStorage.storeData(1, AHRMDataStorage.GENDER_KEY);
        AHRMStrapData female = new AHRMStrapData();
        female.calculateCalories(120);
        // For gender 1 the same 120 bpm adds 0.1125, three quarters of the 0.15 counted for the
        // default gender.
        assertEquals(0.1125, female.getCalories(), 1e-9);
    }

    @Test
    public void minAndAverageSkipValuesOfEightOrBelow() {
        AHRMStrapData data = new AHRMStrapData();
        for (int bpm : new int[]{5, 60, 90}) {
            data.decodeHRMeasurementPackage(HeartRateStrap.encodeMeasurement(bpm));
        }
        data.addDisconnectedData();
        // The reading of 5 and the disconnected -1 are both at or below 8, so the min is 60 and
        // the mean is (60 + 90) / 2 = 75.
        assertEquals(60, data.getMinBpm());
        assertEquals(75, data.getAvgBpm());
        assertEquals(90, data.getMaxBpm());
    }

    @Test
    public void disconnectedDataFillsTheGap() throws InterruptedException {
        AHRMStrapData data = new AHRMStrapData();
        data.decodeHRMeasurementPackage(HeartRateStrap.encodeMeasurement(80, 750));
        Thread.sleep(300);
        data.addDisconnectedData();
        // A disconnected entry adds -1 as pulse and delta, and as RR the time since the last
        // reading, at least the 300 ms slept.
        assertEquals(Arrays.asList(80, -1), data.getBpmList());
        assertEquals(-1, (int) data.getDeltaList().get(1));
        int gap = data.getRrIntervalList().get(1);
        assertTrue(gap >= 300 && gap < 3000);

        for (int i = 0; i < 5; i++) {
            data.addDisconnectedData();
        }
        // Five more disconnected calls add no RR entry; the sixth adds 5000 ms.
        assertEquals(2, data.getRrIntervalList().size());
        data.addDisconnectedData();
        assertEquals(5000, (int) data.getRrIntervalList().get(2));

        Thread.sleep(300);
        // Adds the time since then to the last RR entry, giving 5000 plus at least 300 ms.
        data.addDeltaDisconnectedData();
        int lastWithGap = data.getRrIntervalList().get(2);
        assertTrue(lastWithGap >= 5300 && lastWithGap < 8000);
    }
}
