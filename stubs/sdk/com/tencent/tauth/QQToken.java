package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's token: the app id that a share is made under.
 */
public class QQToken {

	public final String appId;

	QQToken(String appId) {
		this.appId = appId;
	}
}
