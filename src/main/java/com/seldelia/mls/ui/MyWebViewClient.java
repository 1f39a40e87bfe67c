/*
 * Shows a non-cancelable spinner on ResultActivity while a WebView page loads. Each page start
 * replaces any spinner that is still showing, and each page finish dismisses it.
 */
package com.seldelia.mls.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
	private ProgressDialog progressDialog;
	ResultActivity resultactivity;

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// true makes the spinner indeterminate; false stops the user from cancelling it.
		progressDialog = ProgressDialog.show(resultactivity, "", "数据加载中，请稍等...",
				true, false);

		super.onPageStarted(view, url, favicon);
	}

	public void onPageFinished(WebView view, String url) {
		// Relies on onPageStarted having run first for this client, since that is where
		// progressDialog is set.
		progressDialog.dismiss();
		super.onPageFinished(view, url);
	}

	public MyWebViewClient(ResultActivity resultactivity) {
		this.resultactivity = resultactivity;
	}
	
}
