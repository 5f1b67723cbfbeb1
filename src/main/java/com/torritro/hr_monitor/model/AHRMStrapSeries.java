/*
 * Stores the points of one chart series for a single connected or disconnected stretch, as
 * parallel lists of x values and heart rates that addData keeps the same length.
 */
package com.torritro.hr_monitor.model;

import java.util.ArrayList;
import java.util.List;

public class AHRMStrapSeries {
	
	private List<Integer> timeList;
	private List<Integer> bpmList;
	private boolean connected;
	
	public AHRMStrapSeries(boolean connected) {
		timeList = new ArrayList<>();
		bpmList = new ArrayList<>();
		this.connected = connected;
	}
	
	public void addData(int xValue, int bpm) {
		timeList.add(xValue);
		bpmList.add(bpm);
	}
	
	public List<Integer> getTimeList() {
		return timeList;
	}
	
	public List<Integer> getBpmList() {
		return bpmList;
	}
	
	public boolean isConnected() {
		return connected;
	}

}
