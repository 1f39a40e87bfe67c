/*
 * Entry screen that locks itself to portrait, registers with the AppManager singleton, warns when
 * there is no network, and sets up the WX API and Tencent SDK objects on that singleton. Location
 * and device identifiers are read only once five permissions are held: at once in onCreate, or
 * later from onRequestPermissionsResult. A refusal opens a dialog that leads to the app's system
 * settings page. A background thread posts message 123 to the handler, which runs the update
 * check. Tapping the image button opens WelcomeActivity when a network is available.
 */
package com.seldelia.mls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.Updata.UpdateManager;
import com.seldelia.mls.ui.Location;
import com.seldelia.mls.ui.WelcomeActivity;
import com.seldelia.mls.util.SPUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.UUID;

public class Main extends Activity {

	Boolean flag;
	UpdateManager manager;
	AppContext appContext;

	/**
	 * Matched in onRequestPermissionsResult to recognise the reply to the request made in
	 * onCreate.
	 */
	private static final int MY_PERMISSION_REQUEST_CODE = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 锁定为竖屏
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		AppManager.getAppManager().addActivity(this);

		appContext = (AppContext) this.getApplication();
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(Main.this, R.string.network_not_connected);
		}

		// Below API 23 checkPermissionAllGranted always returns true, so location and phone info
		// are read at once; otherwise they wait for the permission reply.
		if (checkPermissionAllGranted(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION
		})) {
			getLocation();
			getPhoneInfo();
		} else {
			// 如果是Android6.0以下的机器，默认在安装时获得了所有权限，可以直接调用SDK
			if (Build.VERSION.SDK_INT >= 23) {
				requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSION_REQUEST_CODE);
			}
		}

		// The manager must exist before getApkData runs, because the handler calls
		// manager.checkUpdate when message 123 arrives.
		manager = new UpdateManager(this);
		getApkData();

		// The API object is created and registered with the app id kept on AppManager, and stored
		// there so it is shared through that singleton, as is the Tencent instance below.
		AppManager.getAppManager().api = WXAPIFactory.createWXAPI(this, AppManager.getAppManager().getStrwxappid(), true);
		AppManager.getAppManager().api.registerApp(AppManager.getAppManager().getStrwxappid());

		AppManager.getAppManager().mTencent = Tencent.createInstance(AppManager.getAppManager().getQqappId(), this);

		ImageView enter = (ImageView) this.findViewById(R.id.imageBtn);
		enter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked again on every tap, since it may have changed after
				// onCreate.
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(Main.this, R.string.network_not_connected);
				} else {
					Intent intent = new Intent(Main.this, WelcomeActivity.class);
					startActivity(intent);
				}

			}
		});

	}

	/**
	 * Needs READ_PHONE_STATE, so it is called only after all permissions are held; stores IMEI,
	 * SIM serial and IMSI on AppManager, then loads or creates the persisted UUID.
	 */
	private void getPhoneInfo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String Imei = tm.getDeviceId();

		String Iccid = tm.getSimSerialNumber();
		String Imsi = tm.getSubscriberId();

		AppManager.getAppManager().setStrImei(Imei);
		AppManager.getAppManager().setStrIccid(Iccid);
		AppManager.getAppManager().setStrImsi(Imsi);

		// SPUtils returns the "nodata" default when the UUIDData key is absent; a fresh ID is then
		// generated and saved so later launches read it back.
		AppManager.getAppManager().strUUID = SPUtils.get(this, "UUIDData", "nodata").toString();
		if(AppManager.getAppManager().strUUID=="nodata")
		{
			Log.d("UUID","UUID nodata");
			AppManager.getAppManager().strUUID = getUUid();
			SPUtils.put(this, "UUIDData", AppManager.getAppManager().strUUID);
		}
		else
			Log.d("UUID","UUID has data");
		// Iccid ends up holding the UUID, replacing the SIM serial stored above.
		AppManager.getAppManager().setStrIccid(AppManager.getAppManager().strUUID);

		// With no subscriber id, IMSI falls back to the same UUID.
		if (Imsi == null) {
			Imsi = AppManager.getAppManager().strUUID;
			AppManager.getAppManager().setStrImsi(Imsi);
		}

	}


	/**
	 * Only posts message 123 from a background thread; the handler then runs the update check on
	 * the thread that created it.
	 */
	public void getApkData() {
		new Thread() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.what = 123;
						handler.sendMessage(msg);
					}
				}).start();

			}

		}.start();
	}

	protected String getUUid() {

		// The prefix "zzsjAndroid-" (12 characters) is followed by the 32 hex digits of a random
		// UUID with its dashes removed, 44 characters in all.
		return "zzsjAndroid-" + UUID.randomUUID().toString().replaceAll("-", "");

	}

	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so
	 * handleMessage and checkUpdate run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case 123:

				manager.checkUpdate();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Returns false at the first denied permission; an empty array, or any device below API 23,
	 * gives true.
	 */
	private boolean checkPermissionAllGranted(String[] permissions) {
		// 在6.0以下的系统，只要在manifest中注册了权限，就默认授予。6.0或者以上的系统，需要校验每个权限

		for (String permission : permissions) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_PERMISSION_REQUEST_CODE) {
			boolean isAllGranted = true;

			// 判断是否所有的权限都已经授予了
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					isAllGranted = false;
					break;
				}
			}

			if (isAllGranted) {
				getPhoneInfo();
				getLocation();

			} else {
				// 弹出对话框告诉用户需要权限的原因, 并引导用户去应用权限管理中手动打开权限按钮
				openAppDetails();
			}
		}
	}

	/**
	 * 打开 APP 的详情设置
	 */
	private void openAppDetails() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.quanxian1);
		builder.setPositiveButton(R.string.shoudongshouquan, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// The package: URI opens this app's own details page, and NO_HISTORY with
				// EXCLUDE_FROM_RECENTS keeps that screen out of the back stack and the recents
				// list.
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		});
		// A null listener means the cancel button only closes the dialog.
		builder.setNegativeButton(R.string.soft_update_cancel, null);
		builder.show();
	}

	/**
	 * Replaces the Location on AppManager with a new one on each call, and starts locating only
	 * while its bLocation flag is false.
	 */
	private void getLocation() {
		AppManager.getAppManager().location = new Location(this);
		if (!AppManager.getAppManager().location.bLocation) {
			AppManager.getAppManager().location.startlocate();
		}
	}

}
