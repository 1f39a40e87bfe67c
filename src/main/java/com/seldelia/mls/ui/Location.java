/*
 * Wraps a location client that reports periodic fixes with address data and copies each usable fix
 * into public fields and into AppManager. The constructor resets the fields to placeholders,
 * builds the client, applies the options (which also starts it) and registers MyLocationListenner.
 * After that, startlocate and stoplocate start and stop the client, and bLocation records which
 * one was requested last. The callback drops null results, marking locationState 1, and drops
 * results without a city unless they are of the criteria-exception type. For that type,
 * AppManager's coordinates are set to -2 and bLocationOK is cleared.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.seldelia.mls.AppManager;

public class Location {
	
	public LocationClient mLocationClient = null;
	public String strData = "FullAddress";
	public String strTime="0";
	/**
	 * -1 means no fix has arrived yet; InitLocateData restores these placeholders.
	 */
	public double lat=-1;
	public double lng=-1;
	public float radius=0;
	public String strProvince="Provice";
	public String strCity="City";
	public String strDistrict="District";
	/**
	 * Starts true and is set true by every processed fix; it ends up false only after a
	 * criteria-exception result.
	 */
	public boolean bLocationOK= true;
	/**
	 * Records whether start or stop was requested last through startlocate or stoplocate, not
	 * whether fixes are arriving. setLocationOption starts the client while this is still false.
	 */
	public boolean bLocation=false;
	public final Activity activity;
	/**
	 * 0 after start or stop, 1 after a null callback, 2 after a processed fix.
	 */
	int locationState=0 ;
	int errortype=0;
	
	
    public MyLocationListenner myListener = new MyLocationListenner();

	public Location(Activity avv){
		activity=avv;
		
		InitLocateData();
		// InitLocateData runs before the client exists, so the fields hold placeholders until the
		// first fix.
		mLocationClient = new LocationClient(activity);
		
		setLocationOption();
		mLocationClient.registerLocationListener(myListener);    //注册监听函数
	}
	
	public void InitLocateData(){
		Log.d("location", "InitLocateData");
		
		strData = "FullAddress";
		strTime="0";
		lat=-1;
		lng=-1;
		radius=0;
		strProvince="Provice";
		strCity="City";
		strDistrict="District";
	}
	
	
	private void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		//设置是否开启GPS服务 
		option.setOpenGps(true);//可选，默认false,设置是否使用gps
		//采用的坐标类型，可选bd09ll（百度经纬度），gcj02（国测局加密经纬度）和bd09（百度墨卡托坐标）。默认为gcj02
		option.setCoorType("bd09ll");
		//设置定位模式，可选Hight_Accuracy（高精度），Battery_Saving（低功耗）和Device_Sensors（仅用设备）.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
		option.setIsNeedLocationDescribe(true);//可选，设置是否需要地址描述
		option.disableCache(true);//禁止启用缓存定位
		option.setIgnoreKillProcess(true);
		// Periodic fixes come every 5000 ms.
		option.setScanSpan(5000);
		// The client is started here, in the constructor, before any startlocate call.
		mLocationClient.start();
		mLocationClient.setLocOption(option);
	}
	
    /**
     * Starts the client and requests an immediate fix only when it is not marked as started, and
     * returns true in that case; otherwise it returns false and does nothing else.
     */
    public boolean startlocate(){
    	Log.d("location", "startlocate");
		if(!bLocation){
			bLocation=true;

			locationState=0;
			mLocationClient.start();
			mLocationClient.requestLocation();
			return true;
		}
	else{
		bLocation=true;
		
		return false;
	}
		
    }
    
    /**
     * Always stops the client, even when bLocation is already false. It returns true only when the
     * client was marked as started, e.g. the first of two calls returns true and the second false.
     */
    public boolean stoplocate(){
       	Log.d("location", "stoplocate");
		if(bLocation){
			bLocation=false;

			locationState=0;
			mLocationClient.stop();
			return true;
		}
	else{
		bLocation=false;
		mLocationClient.stop();
		
		return false;
	}
		
    }
    
   
    
    public class MyLocationListenner implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null result records state 1 and leaves every field and AppManager untouched.
			if(location == null){
				locationState= 1;
				return;
			}
			
			// 没有城市信息的结果不处理, 定位失败(62)除外
			if(TextUtils.isEmpty(location.getCity()) && location.getLocType() != BDLocation.TypeCriteriaException){
				return;
			}
			locationState= 2;
			// Criteria-exception results also get here, so their time, coordinates and names are
			// copied into AppManager before the -2 override below.
			strTime = location.getTime();
			lat= location.getLatitude();
			lng = location.getLongitude();
			radius= location.getRadius();
			errortype= location.getLocType();
			strProvince = location.getProvince();
			strCity = location.getCity();
			strDistrict = location.getDistrict();
			// Missing parts become empty strings, so strData is never null. For example, a
			// province and city with no district, street or description give just those two joined
			// together.
			strData = text(location.getProvince()) + text(location.getCity()) + text(location.getDistrict()) + text(location.getStreet()) + text(location.getLocationDescribe());
			
			AppManager.getAppManager().SetLat(lat);
			AppManager.getAppManager().SetLng(lng);
			AppManager.getAppManager().SetFullAddress(strData);
			AppManager.getAppManager().SetProvince(strProvince);
			AppManager.getAppManager().SetCity(strCity);
			AppManager.getAppManager().SetDistrict(strDistrict);
			AppManager.getAppManager().SetLocTime(strTime);
			
			if(strData!=null){
				bLocationOK=true;
			}
			
			Log.d("location", "onReceiveLocation:" + lat);
			Log.d("location","onReceiveLocation:" + lng);
			Log.d("location","onReceiveLocation:" + errortype);
			Log.d("location",location.toString()+"   "+location.getProvince()+"   "+location.getCity()+ "   "+location.getDistrict());
			
			// For network and GPS fixes, province, city, district and address are read again, sent
			// to AppManager again, and bLocationOK is set true.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation){
				Log.d("location", "TypeNetWorkLocation");
				strProvince = location.getProvince();
				strCity = location.getCity();
				strDistrict = location.getDistrict();
				strData = text(location.getProvince()) + text(location.getCity()) + text(location.getDistrict()) + text(location.getStreet()) + text(location.getLocationDescribe());
				
				AppManager.getAppManager().SetLat(lat);
				AppManager.getAppManager().SetLng(lng);
				AppManager.getAppManager().SetFullAddress(strData);
				AppManager.getAppManager().SetProvince(strProvince);
				AppManager.getAppManager().SetCity(strCity);
				AppManager.getAppManager().SetDistrict(strDistrict);
				AppManager.getAppManager().SetLocTime(strTime);
				bLocationOK=true;
			}else if(location.getLocType() == BDLocation.TypeGpsLocation){
				Log.d("location", "TypeGpsLocation");
				strProvince = location.getProvince();
				strCity = location.getCity();
				strDistrict = location.getDistrict();
				strData = text(location.getProvince()) + text(location.getCity()) + text(location.getDistrict()) + text(location.getStreet()) + text(location.getLocationDescribe());
				AppManager.getAppManager().SetLat(lat);
				AppManager.getAppManager().SetLng(lng);
				AppManager.getAppManager().SetFullAddress(strData);
				AppManager.getAppManager().SetProvince(strProvince);
				AppManager.getAppManager().SetCity(strCity);
				AppManager.getAppManager().SetDistrict(strDistrict);
				AppManager.getAppManager().SetLocTime(strTime);
				bLocationOK=true;
			}else if(location.getLocType() == BDLocation.TypeCriteriaException){
				// 定位失败, 坐标置为-2
				AppManager.getAppManager().SetLat(-2);
				AppManager.getAppManager().SetLng(-2);
				// The address fields and this object's lat and lng keep the values copied above;
				// only AppManager receives -2.
				bLocationOK=false;
			}
			
		}
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
		
		// 地址中缺少的部分记为空串
		private String text(String s) {
			return s == null ? "" : s;
		}
		
	}

}
