/*
 * Application subclass that creates a storage directory at startup and reports whether a network
 * connection is available.
 */
package com.seldelia.mls;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * 全局应用程序类
 */
public class AppContext extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 鉴别模式等数据保存在存储卡的 zznew 目录下
		new File(Environment.getExternalStorageDirectory(), "zznew").mkdirs();
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available; no active network yields false.
		return ni != null && ni.isConnectedOrConnecting();
	}
}
