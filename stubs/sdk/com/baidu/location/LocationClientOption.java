package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options. GPS use and the scan span steer the stand-in;
 * the other settings are kept and have no effect here.
 */
public class LocationClientOption {

	public static final int NetWorkFirst = 2;

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setIsNeedLocationDescribe(boolean needDescribe) {
	}

	public void disableCache(boolean disable) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setServiceName(String name) {
	}

	public void setAddrType(String addrType) {
	}

	public void setPriority(int priority) {
	}
}
