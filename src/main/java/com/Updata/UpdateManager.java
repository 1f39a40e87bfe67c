/*
 * Checks a server for a newer app version and, if the user agrees, downloads and installs it.
 * checkUpdate does both HTTP reads on a background thread and posts the notice dialog to the main
 * looper through mHandler. Accepting the notice opens a progress dialog and starts a second thread
 * for downloadApk, which posts progress, the final dismiss and the install back through the same
 * handler. apkUrl is written during the check and read by the download, and cancelUpdate is shared
 * between the download loop and the dialog's cancel button.
 */
package com.Updata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import com.RenviRia.DataPreProcess;
import com.google.gson.Gson;
import com.seldelia.mls.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 软件更新: 从服务器读取最新版本 ({"version":"4.2","url":"...apk"}) 和更新说明, 版本较新时提示下载安装
 */
public class UpdateManager {

	private final Activity mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String apkUrl;
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;
	/**
	 * Written by the cancel button and by a failed download, and read by the download loop on
	 * another thread; volatile makes a cancel visible to that loop.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Activity context) {
		this.mContext = context;
	}

	/**
	 * 检测软件更新; 网络在后台线程, 对话框在界面线程
	 */
	public void checkUpdate() {
		new Thread() {
			public void run() {
				DataPreProcess dataProc = new DataPreProcess();
				try {
					// Parses the version JSON into a generic map. Any failure here, in the casts
					// below or in isNewer is caught and only logged, so no dialog appears: a
					// missing version gives a NullPointerException and a non-numeric part a
					// NumberFormatException.
					Map<?, ?> ver = new Gson().fromJson(readUrl(dataProc.GetAppVersionUrl()), Map.class);
					String current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					if (ver != null && isNewer((String) ver.get("version"), current)) {
						apkUrl = (String) ver.get("url");
						// The notice text is fetched only when an update exists, and the dialog is
						// built on the main thread because it touches views.
						final String msg = readUrl(dataProc.GetUpdataMsgHttpUrl());
						mHandler.post(new Runnable() {
							public void run() {
								showNoticeDialog(msg);
							}
						});
					}
				} catch (Throwable e) {
					Log.d("UpdateManager", "check failed: " + e);
				}
			}
		}.start();
	}

	/**
	 * Compares dotted versions part by part as integers, padding the shorter one with zeros.
	 * Example: server 4.2 against current 4.1.9 matches 4 and 4, then 2 > 1 gives true; 4.2
	 * against 4.2.0 matches everywhere and gives false, so an equal version never counts as newer.
	 */
	static boolean isNewer(String server, String current) {
		String[] s = server.trim().split("\\.");
		String[] c = current.trim().split("\\.");
		for (int i = 0; i < Math.max(s.length, c.length); i++) {
			int a = i < s.length ? Integer.parseInt(s[i]) : 0;
			int b = i < c.length ? Integer.parseInt(c[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	/**
	 * Reads the whole response body into memory and decodes it as UTF-8; a failing connection or
	 * error status reaches the caller as an exception.
	 */
	private static String readUrl(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private void showNoticeDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		builder.setView(mProgress);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Reset before the thread starts, so a cancel from an earlier download does not stop this
		// one at once.
		cancelUpdate = false;
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		File apkFile = new File(mContext.getExternalFilesDir(null), "mls.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[1024];
			int n;
			// Checked before each read, so a cancel stops the loop after the current chunk; the
			// partial file is left on disk.
			while (!cancelUpdate && (n = is.read(buf)) != -1) {
				fos.write(buf, 0, n);
				count += n;
				// Percentage of the Content-Length received so far. The long multiply avoids int
				// overflow once count passes about 21 MB, and an unknown length (-1) shows 0.
				// Example: 500000 of 2000000 bytes gives 25.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.post(new Runnable() {
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			Log.d("UpdateManager", "download failed: " + e);
			// Marking the download cancelled keeps a partial file from being handed to the
			// installer.
			cancelUpdate = true;
		}
		// Captured once so the posted runnable sees this outcome. The dialog is dismissed in every
		// case, but install runs only after an uninterrupted download without error.
		final boolean done = !cancelUpdate;
		mHandler.post(new Runnable() {
			public void run() {
				mDownloadDialog.dismiss();
				if (done) {
					installApk(apkFile);
				}
			}
		});
	}

	private void installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Asks the system to view the downloaded file as an Android package archive, which hands
		// it to the package installer.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
