/*
 * Decodes Bluetooth Heart Rate Measurement packets from a chest strap and keeps the whole session
 * history: heart rates, RR intervals in milliseconds, and one smoothed RR delta per package or
 * disconnect event. decodeHRMeasurementPackage is the main entry point, and each call appends to
 * bpmList, rrIntervalList and deltaList. addDisconnectedData and addDeltaDisconnectedData record
 * gaps in the same lists, using -1 as the heart-rate marker. addData copies the latest heart rate
 * into the last AHRMStrapSeries, one series per connected or disconnected stretch, while the min,
 * max and average getters summarise bpmList.
 */
package com.torritro.hr_monitor.model;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.util.Log;

import com.torritro.hr_monitor.storage.AHRMDataStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

//data received from HR Strap
public class AHRMStrapData {
	
	private final String TAG = getClass().getSimpleName();
	
    /**
     * Byte offsets within the packet and bit numbers within its flags byte, following the standard
     * Heart Rate Measurement layout: bit 0 is the value format, bits 1-2 are sensor contact, bit 3
     * is energy expended and bit 4 is RR intervals.
     */
    private static final int START_DATA_POSITION = 1;
    private static final int FLAGS_DATA_POSITION = 0;
    private static final int FLAG_HR_VALUE_FORM = 0;
    private static final int FLAG_HR_CONTACT_STATUS = 1;
    private static final int FLAG_HR_ENERGY_EXPENDED = 3;
    private static final int FLAG_HR_RR_INTERVAL = 4;
    
    /**
     * Stored in place of a heart rate while the strap is disconnected; getBpm reports it as 0.
     */
    public static final int DISCONNECTED_DATA = -1;
    private static final int DISCONNECT_COUNT = 5;

    /**
     * lastEventTime is when the latest disconnect was recorded. lastUpdateTime is when the latest
     * package arrived, and it is reset to 0 once a disconnect has consumed it.
     */
    private long lastEventTime;
    private long lastUpdateTime;
    private int disconnectCount;
    

    private int bpm = 0;
    private int energyExpended = 0;
    private int rrInterval = 0;
    private List<Integer> bpmList = new ArrayList<>();
    private List<Integer> deltaList = new ArrayList<>();
    private List<AHRMStrapSeries> strapSeriesList = new ArrayList<>();
    private List<Integer> rrIntervalList;
    private double calories;
    private double calorieSum;

	@SuppressLint("UseSparseArrays")
	public AHRMStrapData() {
    	// The session starts with a single connected series, so getLastSeries has a series to
    	// return from the first addData call.
    	strapSeriesList.add(new AHRMStrapSeries(true));
		rrIntervalList = new ArrayList<>();
		calories = 0.0;
		calorieSum = 0.0;
    }
	
	//get data from Strap and set to model
	public int decodeHRMeasurementPackage(byte[] byteArr) {
		lastUpdateTime = System.currentTimeMillis();
		// The flags byte is shifted right once per loop pass, so bit 0 always holds the flag for
		// the field handled in that pass; passes 1 and 2 (sensor contact) have no case and read no
		// bytes.
		int flag = byteArr[FLAGS_DATA_POSITION] & 0xff;
        int curStartData = START_DATA_POSITION;
        for (int i = 0; i < 5; i++) {
                boolean flagIsOne = ((flag & (1<<0)) != 0);
                switch (i) {
                        case FLAG_HR_VALUE_FORM: {
                                if (!flagIsOne) {
                                        if (curStartData < byteArr.length ) {
                                            setBpm(byteArr[curStartData] & 0xff);
                                            curStartData += 1;
                                        }
                                } else {
                                    // When bit 0 is set the heart rate is a little-endian 16-bit
                                    // value. The high byte is sign-extended by the shift, and the
                                    // final & 0xffff clears those extra bits.
                                    if (curStartData < byteArr.length && (curStartData + 1) < byteArr.length) {
                                        setBpm(((byteArr[curStartData] & 0xff) | (byteArr[(curStartData + 1)] << (8 * 1))) & 0xffff);
                                        curStartData += 2;
                                    }
                                }
                                break;
                        }
                        case FLAG_HR_ENERGY_EXPENDED: {
                                if (flagIsOne && curStartData < byteArr.length && (curStartData + 1) < byteArr.length) {
                                    setEnergyExpended(((byteArr[curStartData] & 0xff) | (byteArr[(curStartData + 1)] << (8 * 1))) & 0xffff);
                                    curStartData += 2;
                                }
                                break;
                        }
                        case FLAG_HR_RR_INTERVAL: {
                                if (flagIsOne  && curStartData < byteArr.length && (curStartData + 1) < byteArr.length) {
									// Every remaining byte pair is read as one RR interval. For
									// example, 5 bytes left gives 2 intervals, and an odd trailing
									// byte is ignored.
									int counter = (byteArr.length - curStartData) / 2;
									for (int j = 0; j < counter; j++) {
										int rrIntervalL = (byteArr[curStartData] & 0xff) | (byteArr[curStartData + 1] << (8));
                                		// RR intervals arrive in 1/1024 s units and are converted
                                		// to whole milliseconds: a raw value of 800 gives 800 /
                                		// 1024 * 1000 = 781.25, stored as 781.
                                		int rrIntervalTotal = (int) ((rrIntervalL & 0xffff) / 1024d * 1000);
                                		curStartData += 2;
                                		setRrInterval(rrIntervalTotal);
                                		Log.e(TAG, "RR-interval " + j + " = " + rrIntervalTotal);
                                	}
                                }
                                break;
                        }
                }
                flag >>= 1;
        }
		// Each package adds exactly one entry to deltaList, even when it carried no RR intervals.
		putDeltaRR();
		return (getBpm());
	}
	
	
	/**
	 * Returns only the heart rate from a packet and changes no state. It returns 0 when the packet
	 * is too short for the announced format, and it skips the energy and RR fields.
	 */
	public static int decodePackage(byte[] byteArr) {
		int bpm = 0;
		int flag = byteArr[FLAGS_DATA_POSITION] & 0xff;
        int curStartData = START_DATA_POSITION;
        for (int i = 0; i < 5; i++) {
                boolean flagIsOne = ((flag & (1<<0)) != 0);
                switch (i) {
                        case FLAG_HR_VALUE_FORM: {
                                if (!flagIsOne) {
	                                if (curStartData < byteArr.length) {
	                                    bpm = byteArr[curStartData] & 0xff;
	                                    curStartData += 1;
	                                }
                                } else {
                                    if (curStartData < byteArr.length && (curStartData + 1) < byteArr.length) {
                                        bpm = ((byteArr[curStartData] & 0xff) | (byteArr[(curStartData + 1)] << (8 * 1))) & 0xffff;
                                        curStartData += 2;
                                    }
                                }
                                break;
                        }
                }
                flag >>= 1;
        }
        return bpm;
	}
	
	public void calculateCalories(int pulse) {
		if (pulse >= 90) {
			int weight = (int) AHRMDataStorage.restoreData(AHRMDataStorage.WEIGHT_KEY);
			int sex = (int) AHRMDataStorage.restoreData(AHRMDataStorage.GENDER_KEY);
			// (pulse - 60) * weight is computed in integer arithmetic before the division by 32.0.
			// For pulse 100 and weight 80 this gives 40 * 80 / 32 = 100, which becomes 75 when the
			// stored gender value is non-zero. Readings below 90 add nothing.
			float cal = (float) ((pulse - 60) * weight / 32.0);
			if (sex != 0) {
				cal = cal - (cal / 4);
			}
			calorieSum += cal;
			// calorieSum keeps the raw running total, and calories is that total divided by 1000.
			calories =  calorieSum / 1000;
		}
	}
	
	
	public int getBpm() {
		if (bpm != DISCONNECTED_DATA)
			return bpm;
		else
			return 0;
	}
	
	/**
	 * Unlike getBpm, this returns DISCONNECTED_DATA unchanged, so addData can tell a disconnect
	 * from a real reading.
	 */
	private int getLastBpm() {
		return bpm;
	}

	public double getCalories() {
		return calories;
	}
	
	private void setBpm(int bpm) {
		this.bpm = bpm;
		bpmList.add(bpm);
	}

	private int getEnergyExpended() {
		return energyExpended;
	}

	private void setEnergyExpended(int energyExpended) {
		this.energyExpended = energyExpended;
	}

	public double getRrInterval() {
		return rrInterval;
	}

	private void setRrInterval(int rrInterval) {
		this.rrInterval = rrInterval;
		rrIntervalList.add(rrInterval);
	}

	public int getMaxBpm() {
		if (bpmList.isEmpty())
			return 0;
		int maxHR = 0;
		// The loop runs over a snapshot of the list. Disconnect markers (-1) never beat the start
		// value of 0, so they are ignored.
		List<Integer> bpmListCopy = new ArrayList<>(bpmList);
		for(Integer pulse : bpmListCopy) {
			if (pulse > maxHR)
				maxHR = pulse;
		}
		return maxHR;
	}

	public int getMinBpm() {
		if (bpmList.isEmpty())
			return 0;
		// only values above 8 count as valid pulse readings
		int minHR = 0;
		List<Integer> bpmListCopy = new ArrayList<>(bpmList);
		for(Integer pulse : bpmListCopy) {
			if (pulse > 8) {
				// A minHR of 0 means no valid reading has been seen yet. The method returns 0 when
				// every reading is 8 or below.
				if (minHR == 0 || pulse < minHR) {
					minHR = pulse;
				}
			}
		}
		return minHR;
	}

	public int getAvgBpm() {
		if (bpmList.isEmpty())
			return 0;
		int avgHr = 0;
		int countHr = 0;
		List<Integer> bpmListCopy = new ArrayList<>(bpmList);
		for (Integer pulse : bpmListCopy) {
			if (pulse > 8) {
				avgHr += pulse;
				countHr++;
			}
		}
		if (countHr == 0)
			return 0;
		// Integer division truncates: readings 70, 80 and 85 give 235 / 3 = 78.
		avgHr = avgHr / countHr;
		return avgHr;
	}

	public void addData(int xValue) {
		AHRMStrapSeries strapSeries = getLastSeries();
		if (strapSeries == null)
			return;
		int previousHr = getLastBpm();
		// A connected series skips disconnect markers. A disconnected series goes through getBpm,
		// so it records 0 in place of -1.
		if (strapSeries.isConnected()) {
			if (previousHr != DISCONNECTED_DATA)
				strapSeries.addData(xValue, previousHr);
		} else {
			int hr = getBpm();
			strapSeries.addData(xValue, hr);
		}
	}
	
	/**
	 * Returns the rounded mean of the absolute differences between the last five RR intervals, or
	 * 0 when fewer than five exist. For intervals 800, 810, 790, 800, 820 the differences are 20,
	 * 10, 20, 10, so the result is 15.
	 */
	public int getDeltaRR() {
		if (rrIntervalList.size() < 5)
			return 0;
		int d1 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 1) - rrIntervalList.get(rrIntervalList.size() - 2));
		int d2 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 2) - rrIntervalList.get(rrIntervalList.size() - 3));
		int d3 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 3) - rrIntervalList.get(rrIntervalList.size() - 4));
		int d4 = Math.abs(rrIntervalList.get(rrIntervalList.size() - 4) - rrIntervalList.get(rrIntervalList.size() - 5));
		BigDecimal mean = new BigDecimal(((double)d1 + d2 + d3 + d4) / 4d).setScale(0, RoundingMode.HALF_UP);
		return mean.intValue();
	}
	
	private void putDeltaRR() {
		deltaList.add(getDeltaRR());
	}
	
	public List<Integer> getBpmList() {
		return bpmList;
	}
	
	public List<Integer> getDeltaList() {
		return deltaList;
	}
	
	public List<Integer> getRrIntervalList() {
		return rrIntervalList;
	}
	
	
	public void addDisconnectedData() {
		setBpm(DISCONNECTED_DATA);
		deltaList.add(DISCONNECTED_DATA);
		lastEventTime = System.currentTimeMillis();
		// A lastUpdateTime of 0 means no package has arrived since the previous disconnect was
		// recorded. Calls made with the counter at 0 through 4 only count up, and the next call
		// adds a 5000 ms RR interval and resets the counter, so this happens on every sixth
		// consecutive call.
		if (lastUpdateTime == 0) {
			if (disconnectCount >= DISCONNECT_COUNT) {
				setRrInterval(5000);
				disconnectCount = 0;
			} else {
				disconnectCount++;
			}
		} else {
			// The first disconnect after a package records the time since that package as an RR
			// interval.
			setRrInterval((int) (System.currentTimeMillis() - lastUpdateTime));
			lastUpdateTime = 0;
			disconnectCount = 0;
		}

	}
	
	public void addDeltaDisconnectedData() {
		if (rrIntervalList == null || rrIntervalList.isEmpty())
			return;
		// Extends the last RR interval by the time since the last disconnect was recorded, so the
		// interval spans the whole gap.
		int deltaRr = (int) (System.currentTimeMillis() - lastEventTime);
		disconnectCount = 0;
		rrInterval = 0;
		int index = rrIntervalList.size() - 1;
		if (index < 0)
			return;
		int rr = rrIntervalList.get(index);
		rrIntervalList.set(index, rr + deltaRr);
	}
	
	public void addStrapSeries(boolean connected) {
		strapSeriesList.add(new AHRMStrapSeries(connected));
	}
	
	public List<AHRMStrapSeries> getStrapSeriesList() {
		return strapSeriesList;
	}

	@Nullable
	public AHRMStrapSeries getLastSeries() {
		// Returns null only when the list is empty.
		if (strapSeriesList == null || strapSeriesList.isEmpty())
			return null;
		int index = strapSeriesList.size() - 1;
		return strapSeriesList.get(index);
	}
}
