package com.tencent.open.t;

import android.content.Context;

import com.tencent.tauth.QQToken;

/**
 * Stand-in for the QQ SDK's Weibo; the app only creates it.
 */
public class Weibo {

	public Weibo(Context context, QQToken token) {
	}
}
