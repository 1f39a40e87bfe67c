/*
 * Shows a web page inside an in-app WebView, with a progress bar and a close image, and reports
 * device identifiers to a statistics endpoint once the first page finishes. onCreate reads the
 * "url" extra and passes it to initView, which sets up the view clients before loading the page.
 * The WebViewClient's onPageFinished calls statistics(), which posts on a background pool thread.
 * The tongji flag is the only state the callbacks share, and it limits the report to one per
 * activity instance. The back key steps through the WebView history before falling back to the
 * default handling.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.seldelia.mls.AppManager;
import com.seldelia.mls.R;
import com.seldelia.mls.util.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AdverActivity extends Activity {
	private WebView adver_wv;
	/**
	 * True until the first onPageFinished, which clears it. Redirects and in-page navigation fire
	 * onPageFinished again, so without the flag statistics() would run once per finished page.
	 */
	private boolean tongji=true;
	
	/**
	 * Fed by onProgressChanged and hidden once a load reaches 100; nothing makes it visible again
	 * for later navigation in the same view.
	 */
	private ProgressBar adver_pb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_adver);
		Intent item = getIntent();
		Bundle bd = item.getExtras();
		// Precondition: the launching intent carries extras with a String under "url"; the value
		// is cast to String without a check.
		String  url = (String)bd.get("url");
		
		initView(url);
	}
	/**
	 * 初始化界面控件
	 */
	private void initView(String url) {
		ImageView adver_iv = (ImageView)findViewById(R.id.adver_iv);
		adver_pb = (ProgressBar)findViewById(R.id.adver_pb);
		// A max of 100 matches the 0–100 scale that WebChromeClient reports, so newProgress can go
		// straight into setProgress.
		adver_pb.setMax(100);
		adver_wv = (WebView)findViewById(R.id.adver_wv);
		adver_iv.setClickable(true);
		// The image works as a close button: a tap finishes the activity, whatever page is
		// showing.
		adver_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebSettings setting=adver_wv.getSettings();
		// These settings let pages run scripts, open windows and use DOM storage and the app
		// cache. A wide viewport plus overview mode opens a wide page zoomed out to fit the screen
		// width.
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setAllowFileAccess(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true); 
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		setting.setDomStorageEnabled(true);
		setting.setAppCacheEnabled(true);
		adver_wv.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				adver_pb.setProgress(newProgress); 
				if(newProgress==100){
					adver_pb.setVisibility(View.GONE);
					Log.d("aaaaaaaaaa", ""+newProgress);
				}
			}
			
		});
		//防止WebView调用系统浏览器打开网页
		adver_wv.setWebViewClient(new WebViewClient(){		
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps the navigation in adver_wv's own
				// history, which onKeyDown relies on for back navigation.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// 只在首次加载完成时上报一次
				if(tongji){
					statistics();
					tongji=false;
				}
			}
			
			@Override
			public void onScaleChanged(WebView view, float oldScale,
					float newScale) {
			}
		});
		
		adver_wv.loadUrl(url);
	}
	
	/**
	 * 上报设备信息用于广告统计
	 */
	protected void statistics() {
		// The POST blocks, so it runs on ThreadManager's single pool; Android does not allow
		// network I/O on the UI thread.
		ThreadManager.getSinglePool().execute(new Runnable() {
			
			@Override
			public void run() {
				// 生成一个请求对象
				DefaultHttpClient client = new DefaultHttpClient();
				// 生成一个Post 方法
				HttpPost httpPost = new HttpPost(
						"http://stats.example:90/zzserver/adcount/getadcount");
				// 声明一个post数据的队列
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The identifiers cached in AppManager are sent as URL-encoded UTF-8 form fields
				// in the POST body.
				params.add(new BasicNameValuePair("imei", AppManager.getAppManager().getStrImei()));
				params.add(new BasicNameValuePair("imsi", AppManager.getAppManager().getStrImsi()));
				params.add(new BasicNameValuePair("iccid", AppManager.getAppManager().getStrIccid()));
				try {
					// 设置参数的编码格式
					httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					// 发送post请求
					HttpEntity he = client.execute(httpPost).getEntity();
					// 处理返回的结果
					if (he != null) {
						// Reading the entity into a string consumes the response body before
						// finally shuts the connection manager down.
						String jsonFromWeb = EntityUtils.toString(he);
						if (TextUtils.isEmpty(jsonFromWeb)) {
							return;
						}

					}
				} catch (Exception e) {
					// Any failure, from encoding to network errors, is only logged, and the report
					// is not sent again.
					e.printStackTrace();
				} finally {
					// Runs on every path, including the early return for an empty body, so the
					// client's connections are always released.
					client.getConnectionManager().shutdown();
				}
				
				
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back first moves through the WebView history; only when there is no history does the
		 // default handling finish the activity.
		 if((keyCode==KeyEvent.KEYCODE_BACK)&&adver_wv.canGoBack()){
			 adver_wv.goBack();
			 return true;
		 }
		return super.onKeyDown(keyCode, event);
	}

}
