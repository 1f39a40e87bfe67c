/*
 * Wraps a location client that, once started, reports a fix about every 5 seconds to an inner
 * listener. Each callback first resets the public fields to placeholders, then fills in
 * coordinates and, for network or GPS fixes only, the address parts, and copies them into the
 * AppManager singleton. startlocate and stoplocate share the bLocation flag, so a repeated call
 * does nothing and returns false. NotTagActivity reads bLocationOK through AppManager to decide
 * whether the last fix counts as usable.
 */
package com.seldelia.mls.ui;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.seldelia.mls.AppManager;
import com.seldelia.mls.Main;

public class Location1{
	
	//变量
	public final Main	activity;
	/**
	 * Created once in the constructor, with myListener registered on it. It only produces
	 * callbacks between start() and stop().
	 */
	public LocationClient	mLocationClient		= null;
	public MyLocationListenner		myListener	= new MyLocationListenner();
	public String strData					= "FullAddress";			//详细地址
	public String strTime					= "0";						//时间
	public double lat						= -1;						//纬 度
	public double lng						= -1;						//经 度
	public float radius						= 0;						//半径
	public String strProvince				="Provice";					//省
	public String strCity					="City";					//市
	public String strDistrict				="District";				//县
	/**
	 * Starts true, so it reads as usable before any fix arrives. It becomes false only when a
	 * non-null fix is neither a network nor a GPS fix; a null callback leaves it as it was.
	 */
	public boolean bLocationOK				= true;						//定位结果

	/**
	 * Any non-null fix sets state 2, even one that later sets bLocationOK to false.
	 */
	int locationState = 0; //0：正在定位    1：定位失败   2：定位成功
	int errortype = 0;
	//是否正在定位
	public boolean bLocation	= false;
	
	//初始化
	public Location1(Main a)
	{
		activity = a;
		
		// The options are applied before any start() call, so the first request already uses them.
		mLocationClient = new LocationClient(activity);
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();
		InitLocateData();
	}	
	
	//初始化
	public void InitLocateData(){
		Log.d("location" , "InitLocateData");
		strData  		= "FullAddress";
		strTime 		= "0";
		lat      		= -1.0;
		lng      		= -1.0;
		radius   		= 0;
		strProvince 	= "Provice";
		strCity 		= "City";
		strDistrict 	= "District";                
		
	}
	
	//设置定位参数
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// With GPS off and network priority, fixes are expected to come mostly from the network
		// path.
		option.setOpenGps(false);
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置网络优先
		option.disableCache(true);
		// A 5000 ms span asks for a fresh fix about every 5 seconds until stop().
		option.setScanSpan(5000);
		mLocationClient.setLocOption(option);
	}
	
		
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
								
			// Resetting first keeps an address from an earlier fix out of a later one. For
			// example, after a fix that is neither network nor GPS, strCity is back to "City"
			// while lat and lng hold the new values.
			InitLocateData();
			
			if (location == null){
				locationState = 1;
				return;
			}else
				locationState = 2;
			strTime = location.getTime();
			
			lat = location.getLatitude();
			
			lng = location.getLongitude();
			
			radius = location.getRadius();
			
			errortype = location.getLocType();
			
			Log.d("location" , "onReceiveLocation:"+lat);
			Log.d("location" , "onReceiveLocation:"+lng);
			Log.d("location" , "onReceiveLocation:"+errortype);
			
			Log.d("location" , location.toString()+"   "+
								location.getProvince() + "   "+
								location.getCity() + "   "+
								location.getDistrict());
			
			// The network and GPS branches are the same: both publish coordinates, address and
			// time to AppManager.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				Log.d("location" , "TypeNetWorkLocation");
				strProvince = location.getProvince();
				strCity = location.getCity();
				strDistrict = location.getDistrict();
				strData = location.getAddrStr();
				
				AppManager.getAppManager().SetLat(lat);
				AppManager.getAppManager().SetLng(lng);
				AppManager.getAppManager().SetFullAddress(strData);
				AppManager.getAppManager().SetProvince(strProvince);
				AppManager.getAppManager().SetCity(strCity);
				AppManager.getAppManager().SetDistrict(strDistrict);
				AppManager.getAppManager().SetLocTime(strTime);
				
				bLocationOK  = true;
				
			} else if (location.getLocType() == BDLocation.TypeGpsLocation) {
				Log.d("location" , "TypeGpsLocation");
				strProvince = location.getProvince();
				strCity = location.getCity();
				strDistrict = location.getDistrict();
				strData = location.getAddrStr();
				
				AppManager.getAppManager().SetLat(lat);
				AppManager.getAppManager().SetLng(lng);
				AppManager.getAppManager().SetFullAddress(strData);
				AppManager.getAppManager().SetProvince(strProvince);
				AppManager.getAppManager().SetCity(strCity);
				AppManager.getAppManager().SetDistrict(strDistrict);
				AppManager.getAppManager().SetLocTime(strTime);
				
				bLocationOK  = true;
				
			} else {
				// AppManager gets -2.0, not the -1 placeholder, so callers can tell a failed fix
				// from no fix. The local lat and lng still keep the reported values.
				AppManager.getAppManager().SetLat(-2.0);
				AppManager.getAppManager().SetLng(-2.0);
				bLocationOK = false;
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	}
	
	
	//开始定位
	public boolean startlocate(){
		Log.d("location" ,"startlocate");
		// Only the first call starts the client, and it also asks for an immediate fix instead of
		// waiting out the scan span.
		if(bLocation == false){
			bLocation = true;
			locationState = 0;
			mLocationClient.start();
			mLocationClient.requestLocation();
			return true;
		}
		// Already running: nothing changes and false is returned.
		bLocation = true;
		return false;
	}
	
	//结束定位
	public boolean stoplocate(){
		Log.d("location" ,"stoplocate");
		// Only a running client is stopped; a second stop returns false.
		if(bLocation == true){
			bLocation = false;
			locationState = 0;
			mLocationClient.stop();

			return true;
		}
		bLocation = false;
		return false;

	}
}
