package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory. WeChat counts as installed when its package is on
 * the device; a request is handed to WeChat as a share intent, and sendReq says whether it went.
 */
public class WXAPIFactory {

	static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		final Context app = context.getApplicationContext();
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					app.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (registered == null || !isWXAppInstalled() || req.message == null) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE).setType("text/plain")
						.putExtra("appId", registered).putExtra("scene", req.scene)
						.putExtra(Intent.EXTRA_TITLE, req.message.title)
						.putExtra(Intent.EXTRA_TEXT, req.message.mediaObject.toString())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
				return true;
			}
		};
	}
}
