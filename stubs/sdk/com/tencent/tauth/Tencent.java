package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK's Tencent (the SDK is served by no registry). A share is handed to the
 * QQ app as a share intent and answers onComplete; with no QQ on the device it answers onError.
 * The listener is answered on the activity's UI thread.
 */
public class Tencent {

	static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, "qq");
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, "qzone");
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	private void share(final Activity activity, final Bundle params, final IUiListener listener, final String target) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
				} catch (PackageManager.NameNotFoundException e) {
					listener.onError(new UiError(-6, "QQ is not installed"));
					return;
				}
				activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).setType("text/plain")
						.putExtra("appId", token.appId).putExtra("target", target).putExtras(params));
				listener.onComplete(params);
			}
		});
	}
}
