/*
 * Screen for a scanned code that was not tagged. It reads url, rand and qrcode from the intent and
 * splits the url at its first '?' into a base address and a query. It then builds a DES-encrypted
 * payload from the code and the random value and probes the base address with a GET on a worker
 * thread. On a 4xx or 5xx status it shows the not-tagged text; otherwise it POSTs the extended
 * query to the WebView, and any page error also swaps in the text. The continue and exit buttons
 * decide whether to close this screen, restart Main, or quit the app.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.desclass.DES;
import com.seldelia.mls.AppManager;
import com.seldelia.mls.Main;
import com.seldelia.mls.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;

/**
 * 说明：NotTagActivity
 * 未贴标界面
 *
 */
public class NotTagActivity extends Activity {
	private WebView webview;//webview
	private String url;
	private String subUrl;//网址的头部
	private String postdata;//post的参数
	private String rand;//客户随机数
	private String code;
	private TextView not_tag_tv;//未贴标签界面
	private String randnum;
	private String strMW;
	private String strDesSendData;
	/**
	 * Used as both the second and third argument of encryptDES, for the random value and for the
	 * outer payload.
	 */
	String strDesMiYue = "DESKEY00";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_tag);
		AppManager.getAppManager().addActivity(this);
		// All three extras must be present, and url must contain '?'. Otherwise indexOf returns -1
		// and substring(0, -1) throws.
		url = (String) getIntent().getExtras().get("url");//获取网址
		rand = (String) getIntent().getExtras().get("rand");//客户随机数
		code = (String) getIntent().getExtras().get("qrcode");//获取二维码

		// For example, "base?x=1" gives subUrl "base" and postdata "x=1".
		int nPosition = url.indexOf("?");//求得第一个?的位置
		subUrl = url.substring(0, nPosition);//截取url字符串
		postdata = url.substring(nPosition + 1);//截取url字符串
		initView();//初始化标签
		
		dealdata();//处理数据
	}
	//处理数据
	private void dealdata(){
		// Uses the last 8 characters of rand, so rand needs at least 8; "1234567890" gives key
		// "34567890".
		String key = rand.substring(rand.length()-8, rand.length());	
		
		try {
			// Exceptions are swallowed, so a failure leaves randnum, and likewise strMW, null, and
			// it is joined in below as the text "null".
			randnum = DES.encryptDES(rand, strDesMiYue,strDesMiYue);//随机数加密
		} catch (Exception e1) {
		}		
		try {
			strMW = DES.encryptDES(code, key,key);//二维码加密
		} catch (Exception e) {
		}
		
		// The layout is code,,,,randnum,,,,strMW, with four commas as the separator.
		String strSendData = code + ",,,," + randnum+ ",,,," + strMW;//拼接二维码数据
		
		
		try {
			strDesSendData = DES.encryptDES(strSendData, strDesMiYue, strDesMiYue);//二维码 + 随机数加密
		} catch (Exception e) {
		}
		
		// Percent-encodes the characters that would break a form value. No replacement produces
		// '+' or '%', so the order does not matter: "a+b/c=" becomes "a%2Bb%2Fc%3D".
		strDesSendData = strDesSendData.replaceAll("\\+", "%2B");
		strDesSendData = strDesSendData.replaceAll(" ", "%20");
		strDesSendData = strDesSendData.replaceAll("/", "%2F");
		strDesSendData = strDesSendData.replaceAll("\\?", "%3F");
		strDesSendData = strDesSendData.replaceAll("#", "%23");
		strDesSendData = strDesSendData.replaceAll("&", "%26");
		strDesSendData = strDesSendData.replaceAll("=", "%3D");
		
		// Stays "0" if the package lookup fails.
		String version="0";
		try {
			version = getPackageManager().getPackageInfo("com.seldelia.mls",	0).versionName;//获取版本号
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// The result is "<query>&qrcode=<code>&ver=<version>A&upd=<encrypted>". The "A" is glued
		// to the version, so "1.2" is sent as "ver=1.2A", and the code itself is not escaped.
		postdata=postdata+"&qrcode=";//拼接二维码+随机数后的二维码数据
		postdata=postdata+code;
		postdata=postdata+"&ver=";//版本号
		postdata=postdata+version;
		postdata=postdata+"A&upd=";
		postdata=postdata+strDesSendData;//加密后的二维码+随机数
		
		// The probe requests only the base address, without the query. The client is shut down in
		// the finally block whatever the outcome.
		final HttpGet httpget = new HttpGet(subUrl);
		final DefaultHttpClient httpclient = new DefaultHttpClient();
		// 网络请求不能在主线程, 结果交回主线程显示
		new Thread() {
			public void run() {
				String responseStatu = null;
				try {
					// The status code is checked by its first digit, so 404 becomes "404" and
					// counts as an error.
					responseStatu = String.valueOf((httpclient.execute(httpget)).getStatusLine().getStatusCode());
					if (responseStatu.startsWith("4") || responseStatu.startsWith("5")) {
						runOnUiThread(new Runnable() {
							public void run() {
								webview.setVisibility(View.GONE);
								not_tag_tv.setVisibility(View.VISIBLE);
							}
						});
						// Returning inside try still runs the finally shutdown, and skips the POST
						// below.
						return;
					}
				} catch (Exception e1) {
					// A request that throws, for example with no network, falls through and still
					// loads the page.
					e1.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// postdata is sent as the UTF-8 request body to subUrl.
						webview.postUrl(subUrl,EncodingUtils.getBytes(postdata, "UTF-8"));//web加载数据
						//加载出错时显示未贴标界面
						webview.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Followed links stay inside this WebView.
								view.loadUrl(url);
								return true;
							}

							@Override
							public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
								// Any load error hides the page and shows the not-tagged text
								// instead.
								webview.setVisibility(View.GONE);
								not_tag_tv.setVisibility(View.VISIBLE);
							}
						});
					}
				});
			}
		}.start();
	}

	// 初始化标签
	private void initView() {
		webview = (WebView) findViewById(R.id.not_tag_webview);//得到的到的内容展示
		WebSettings webSettings = webview.getSettings();//获取WebSettings对象
		webview.requestFocusFromTouch();
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true); // 允许使用JavaScript语言
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);	// 允许使用文件访问模式
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		
		not_tag_tv = (TextView) findViewById(R.id.not_tag_tv);
		// Hidden until the probe or the WebView reports an error.
		not_tag_tv.setVisibility(View.GONE);
	}

	/**
	 * 继续按钮的按钮单击事件处理方法
	 * @param v
	 */
	public void continueJb(View v) {
		// This screen only closes when a location object exists and its last fix counted as
		// usable. Otherwise a toast is shown, every tracked activity is finished, and Main is
		// started again.
		if (AppManager.getAppManager().location!=null) {
			if (AppManager.getAppManager().location.bLocationOK == true) {
				finish();
			} else {
				Toast.makeText(this, R.string.location_close,
						Toast.LENGTH_LONG).show();
				AppManager.getAppManager().finishAllActivity();
				Intent intent = new Intent(this, Main.class);
				startActivity(intent);
			}

		} else {
			Toast.makeText(this, R.string.location_close,
					Toast.LENGTH_LONG).show();
			AppManager.getAppManager().finishAllActivity();
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
		}
	}
	/**
	 * 退出按钮的按钮单击事件处理方法
	 * @param v
	 */
	public void exitJb(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Runs only after the user confirms; cancel just closes the dialog.
						AppManager.getAppManager().AppExit(
								getApplicationContext());
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
