/*
 * Sorts heart-rate readings into five zones whose thresholds are percentages of a stored maximum
 * heart rate, and supplies border drawables, zone percentages, bar lengths and a training-load
 * score. The constructor and recalculate read the maximum and the four zone percentages from
 * AHRMDataStorage. addDataAndCalculate counts each new pulse and keeps it in bpmList, so
 * recalculate can re-sort the whole history after the settings change. calculateMaxZone has to run
 * before the getBarZone methods, because they scale against the largest count it stores.
 */
package com.torritro.hr_monitor.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class AHRMStrapZones {
	
	private Drawable mZone0Color, mZone1Color, mZone2Color, mZone3Color, mZone4Color;
	private Drawable mZone0FColor, mZone1FColor, mZone2FColor, mZone3FColor, mZone4FColor;
	/**
	 * zone0 to zone4 count the readings that fell into each zone, and zoneTh1 to zoneTh4 are their
	 * lower bounds in beats per minute.
	 */
	private int zone0, zone1, zone2, zone3, zone4;
	private int maxZone;
	private Integer maxHR;
	private int zoneTh4, zoneTh3, zoneTh2, zoneTh1;
	private List<Integer> bpmList;
	
	@SuppressWarnings("deprecation")
	public AHRMStrapZones(Context context) {
		// Android M and later use Context.getDrawable, and older versions use the deprecated
		// Resources call. Both sets load the same five resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mZone0Color = context.getDrawable(R.drawable.zone0_border);
			mZone1Color = context.getDrawable(R.drawable.zone1_border);
			mZone2Color = context.getDrawable(R.drawable.zone2_border);
			mZone3Color = context.getDrawable(R.drawable.zone3_border);
			mZone4Color = context.getDrawable(R.drawable.zone4_border);
			mZone0FColor = context.getDrawable(R.drawable.zone0_border);
			mZone1FColor = context.getDrawable(R.drawable.zone1_border);
			mZone2FColor = context.getDrawable(R.drawable.zone2_border);
			mZone3FColor = context.getDrawable(R.drawable.zone3_border);
			mZone4FColor = context.getDrawable(R.drawable.zone4_border);
		} else {
			mZone0Color = context.getResources().getDrawable(R.drawable.zone0_border);
			mZone1Color = context.getResources().getDrawable(R.drawable.zone1_border);
			mZone2Color = context.getResources().getDrawable(R.drawable.zone2_border);
			mZone3Color = context.getResources().getDrawable(R.drawable.zone3_border);
			mZone4Color = context.getResources().getDrawable(R.drawable.zone4_border);
			mZone0FColor = context.getResources().getDrawable(R.drawable.zone0_border);
			mZone1FColor = context.getResources().getDrawable(R.drawable.zone1_border);
			mZone2FColor = context.getResources().getDrawable(R.drawable.zone2_border);
			mZone3FColor = context.getResources().getDrawable(R.drawable.zone3_border);
			mZone4FColor = context.getResources().getDrawable(R.drawable.zone4_border);
		}
		bpmList = new ArrayList<>();
		maxHR = (Integer) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
		double percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY) / 100d;
		// Thresholds are truncated to whole beats: a maximum of 190 with a stored 90 percent gives
		// 171.
		zoneTh4 = (int) (maxHR * percent);
		percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY) / 100d;
		zoneTh3 = (int) (maxHR * percent);
		percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY) / 100d;
		zoneTh2 = (int) (maxHR * percent);
		percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY) / 100d;
		zoneTh1 = (int) (maxHR * percent);
	}
	
	public void addDataAndCalculate(int pulse) {
		bpmList.add(pulse);
		// The checks assume the thresholds fall from zone 4 to zone 1. A pulse matching no band,
		// such as one below zoneTh1, is counted in zone 0.
		if (pulse >= zoneTh4 && pulse <= maxHR) {
			zone4++;
		} else if (pulse >= zoneTh3 && pulse < zoneTh4) {
			zone3++;
		} else if (pulse >= zoneTh2 && pulse < zoneTh3) {
			zone2++;
		} else if (pulse >= zoneTh1 && pulse < zoneTh2) {
			zone1++;
		} else {
			zone0++;
		}
	}
	
	public Drawable getZoneColor(int pulse) {
		Drawable zoneColor;
		if (pulse >= zoneTh4 && pulse <= maxHR) {
			zoneColor = mZone4Color;
		} else if (pulse >= zoneTh3 && pulse < zoneTh4) {
			zoneColor = mZone3Color;
		} else if (pulse >= zoneTh2 && pulse < zoneTh3) {
			zoneColor = mZone2Color;
		} else if (pulse >= zoneTh1 && pulse < zoneTh2) {
			zoneColor = mZone1Color;
		} else {
			zoneColor = mZone0Color;
		}
		return zoneColor;
	}
	
	public Drawable getZoneColorFirstPanel(int pulse) {
		Drawable zoneColor;
		if (pulse >= zoneTh4  && pulse <= maxHR) {
			zoneColor = mZone4FColor;
		} else if (pulse >= zoneTh3 && pulse < zoneTh4) {
			zoneColor = mZone3FColor;
		} else if (pulse >= zoneTh2 && pulse < zoneTh3) {
			zoneColor = mZone2FColor;
		} else if (pulse >= zoneTh1 && pulse < zoneTh2) {
			zoneColor = mZone1FColor;
		} else {
			zoneColor = mZone0FColor;
		}
		return zoneColor;
	}
	
	public void recalculate() {
		maxHR = (Integer) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
		double percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY) / 100d;
		zoneTh4 = (int) (maxHR * percent);
		percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY) / 100d;
		zoneTh3 = (int) (maxHR * percent);
		percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY) / 100d;
		zoneTh2 = (int) (maxHR * percent);
		percent = (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY) / 100d;
		zoneTh1 = (int) (maxHR * percent);
		zone0 = 0;
		zone1 = 0;
		zone2 = 0;
		zone3 = 0;
		zone4 = 0;
		// Recounts every stored pulse against the freshly loaded thresholds, so earlier readings
		// move to their new zones.
		for (int pulse : bpmList) {
			if (pulse >= zoneTh4 && pulse <= maxHR) {
				zone4++;
			} else if (pulse >= zoneTh3 && pulse < zoneTh4) {
				zone3++;
			} else if (pulse >= zoneTh2 && pulse < zoneTh3) {
				zone2++;
			} else if (pulse >= zoneTh1 && pulse < zoneTh2) {
				zone1++;
			} else {
				zone0++;
			}
		}
	}

	public int getZone0() {
		if (bpmList.size() == 0)
			return 0;
		double dZone0 = (double)zone0 / bpmList.size();
		// The share is rounded half up to a whole percent: 3 readings out of 8 gives 37.5,
		// reported as 38. Because each zone is rounded separately, the five values may not add up
		// to 100.
		return new BigDecimal(dZone0 * 100).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getZone1() {
		if (bpmList.size() == 0)
			return 0;
		double dZone1= (double) zone1 / bpmList.size();
		return new BigDecimal(dZone1 * 100).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getZone2() {
		if (bpmList.size() == 0)
			return 0;
		double dZone2 = (double) zone2 / bpmList.size();
		return new BigDecimal(dZone2 * 100).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getZone3() {
		if (bpmList.size() == 0)
			return 0;
		double dZone3 = (double) zone3 / bpmList.size();
		return new BigDecimal(dZone3 * 100).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getZone4() {
		if (bpmList.size() == 0)
			return 0;
		double dZone4 = (double) zone4 / bpmList.size();
		return new BigDecimal(dZone4 * 100).setScale(0, RoundingMode.HALF_UP).intValue();
	}
	
	public int getTrimp(int seconds) {
		double minutes = seconds / 60d;
		if (minutes == 0)
			return 0;
		// Time in zones 4, 3, 2 and 1 is weighted 8, 4, 2 and 1, and zone 0 adds nothing. For 1800
		// s with shares of 10, 20, 30 and 40 percent: 24 + 24 + 18 + 12 = 78, with any fraction
		// truncated.
		int trimp = (int) (minutes * (getZone4() / 100d) * 8 + minutes * (getZone3() / 100d) * 4 + minutes * (getZone2() / 100d) * 2 + minutes * (getZone1() / 100d));
		return trimp;
	}

	public void calculateMaxZone() {
		// Stores the largest zone count, which is 0 when no readings have been added.
		maxZone = 0;
		if (zone0 > maxZone)
			maxZone = zone0;
		if (zone1 > maxZone)
			maxZone = zone1;
		if (zone2 > maxZone)
			maxZone = zone2;
		if (zone3 > maxZone)
			maxZone = zone3;
		if (zone4 > maxZone)
			maxZone = zone4;
	}

	public int getBarZone0() {
		if (maxZone == 0)
			return 0;
		// Bar length relative to the fullest zone, so that zone gets 100. Counts of 20 against a
		// maximum of 40 give 50.
		double dZone0 = zone0 * 100d / maxZone;
		return new BigDecimal(dZone0).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getBarZone1() {
		if (maxZone == 0)
			return 0;
		double dZone1= zone1 * 100d / maxZone;
		return new BigDecimal(dZone1).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getBarZone2() {
		if (maxZone == 0)
			return 0;
		double dZone2 = zone2 * 100d / maxZone;
		return new BigDecimal(dZone2).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getBarZone3() {
		if (maxZone == 0)
			return 0;
		double dZone3 = zone3 * 100d / maxZone;
		return new BigDecimal(dZone3).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	public int getBarZone4() {
		if (maxZone == 0)
			return 0;
		// Returns 0 until calculateMaxZone has found at least one reading.
		double dZone4 = zone4 * 100d / maxZone;
		return new BigDecimal(dZone4).setScale(0, RoundingMode.HALF_UP).intValue();
	}
	
}
