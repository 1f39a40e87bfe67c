/*
 * Process-wide holder for open activities and for data that screens share: device identifiers,
 * light readings, the last result image, location fields and label data. getAppManager lazily
 * creates one instance that every caller shares. The activity stack is static, so it does not
 * depend on that instance. AppExit finishes every tracked activity and then stops location updates
 * if a Location was set.
 */
package com.seldelia.mls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.seldelia.mls.ui.Location;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.util.Stack;

/**
 * 应用程序Activity管理类: 用于Activity管理和应用程序退出, 并保存全局的鉴别数据
 */
public class AppManager {

	/**
	 * Created on the first addActivity; until then finishAllActivity does nothing.
	 */
	private static Stack<Activity> activityStack;
	private static AppManager instance;

	public IWXAPI api;
	public Tencent mTencent;
	public Location location;
	public String strUUID;

	/**
	 * Application IDs for the two sharing SDKs, read only through the getters below.
	 */
	private String strwxappid = "wx5e1de11a0mls0001";
	private String qqappId = "1100000001";

	private String StrImei;
	private String StrIccid;
	private String StrImsi;

	/**
	 * -1 means no light reading has arrived yet.
	 */
	private float curLightData = -1;
	private float lightData = -1;

	private Bitmap bitmap;

	/**
	 * -1 marks a position not yet located; the address strings below hold placeholder text until a
	 * location is stored.
	 */
	private double lat = -1;
	private double lng = -1;
	private String fullAddress = "FullAddress";
	private String province = "Provice";
	private String city = "City";
	private String district = "District";
	private String locTime = "0";

	private String USBCodeData;
	private String strLBData;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static AppManager getAppManager() {
		// The first call creates the instance, and every later call returns that same object.
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivity() {
		if (activityStack == null) {
			return;
		}
		// Finishes activities in the order they were added and skips null entries. The stack is
		// cleared afterwards, so finished activities are not finished again.
		for (Activity activity : activityStack) {
			if (activity != null) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * 退出应用程序
	 */
	public void AppExit(Context context) {
		finishAllActivity();
		if (location != null) {
			location.stoplocate();
		}
	}

	public String getStrwxappid() {
		return strwxappid;
	}

	public String getQqappId() {
		return qqappId;
	}

	public String getStrImei() {
		return StrImei;
	}

	public void setStrImei(String strImei) {
		StrImei = strImei;
	}

	public String getStrIccid() {
		return StrIccid;
	}

	public void setStrIccid(String strIccid) {
		StrIccid = strIccid;
	}

	public String getStrImsi() {
		return StrImsi;
	}

	public void setStrImsi(String strImsi) {
		StrImsi = strImsi;
	}

	public float getCurLightData() {
		return curLightData;
	}

	public void setCurLightData(float curLightData) {
		this.curLightData = curLightData;
	}

	public float getLightData() {
		return lightData;
	}

	public void setLightData(float lightData) {
		this.lightData = lightData;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public double GetLat() {
		return lat;
	}

	public void SetLat(double lat) {
		this.lat = lat;
	}

	public double GetLng() {
		return lng;
	}

	public void SetLng(double lng) {
		this.lng = lng;
	}

	public String GetFullAddress() {
		return fullAddress;
	}

	public void SetFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String GetProvince() {
		return province;
	}

	public void SetProvince(String province) {
		this.province = province;
	}

	public String GetCity() {
		return city;
	}

	public void SetCity(String city) {
		this.city = city;
	}

	public String GetDistrict() {
		return district;
	}

	public void SetDistrict(String district) {
		this.district = district;
	}

	public void SetLocTime(String locTime) {
		this.locTime = locTime;
	}

	/**
	 * 标签编码数据表, 未读取时为null
	 */
	public String GetUSBCodeData() {
		// DecodeThread checks this for null before analysing a label; when it is null, the table
		// is fetched from the server again.
		return USBCodeData;
	}

	public void SetUSBCodeData(String data) {
		USBCodeData = data;
	}

	/**
	 * 最近一次读取到的标签数据
	 */
	public String getStrLBData() {
		return strLBData;
	}

	public void setStrLBData(String strLBData) {
		this.strLBData = strLBData;
	}
}
