package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: a fix with its address, or a failure (62).
 */
public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	int locType = TypeCriteriaException;
	String time;
	double latitude;
	double longitude;
	float radius;
	String province;
	String city;
	String district;
	String street;
	String locationDescribe;
	String addrStr;

	public int getLocType() {
		return locType;
	}

	public String getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getLocationDescribe() {
		return locationDescribe;
	}

	public String getAddrStr() {
		return addrStr;
	}

	@Override
	public String toString() {
		return "BDLocation[" + locType + " " + latitude + "," + longitude + " " + addrStr + "]";
	}
}
