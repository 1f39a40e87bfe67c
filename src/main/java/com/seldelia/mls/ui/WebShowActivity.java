/*
 * Shows a web page in an embedded WebView and links its script to native features through the
 * methods exposed as seldeliaApp. Page script can store or read phone numbers in shared
 * preferences, open the scanner screen, or pass share data that raises a share panel at the
 * bottom. Each panel button runs its share on a new thread. That thread first probes the logo URL
 * and falls back to a fixed image if the probe fails, then sends a WeChat request or hands a
 * bundle to the QQ SDK. strPageUrl is updated as each page starts and is compared by host with the
 * launch URL to gate the phone-number methods.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldelia.mls.AppManager;
import com.seldelia.mls.R;
import com.seldelia.mls.util.SPUtils;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class WebShowActivity extends Activity {

	private WebView webView;
	private ProgressBar pb;
	private ImageButton exitBtn;
	/**
	 * The launch URL from the intent extra "strUrl"; its host is the reference that isOwnPage
	 * compares against.
	 */
	String strUrl;
	/**
	 * Written on the WebView callback thread in onPageStarted and read on the JavaScript bridge
	 * thread in isOwnPage, hence volatile.
	 */
	private volatile String strPageUrl;  // 当前加载的网页
	/**
	 * These three share fields are set together by setShareData and read by the share threads,
	 * which may overwrite strFXLogoUrl with the fallback image.
	 */
	private String strFXWebUrl;   // 分享的网址
	private String strFXLogoUrl;  // 分享的底图
	private String strFXTitle;    // 分享的标题
	/**
	 * The inflated share panel serves both as the PopupWindow content and as the anchor passed to
	 * showAtLocation.
	 */
	private View mView;
	// 创建PopWindow对象
	private PopupWindow popupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.webshow);
		pb = (ProgressBar) findViewById(R.id.webpb);
		pb.setMax(100);
		// This must run before loadUrl so the clients, settings and script bridge are in place for
		// the first page.
		InitWebView();
		strUrl = this.getIntent().getStringExtra("strUrl");
		webView.loadUrl(strUrl);
		
		exitBtn = (ImageButton) findViewById(R.id.exitbtn);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebShowActivity.this.finish();
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(this);
        mView = inflater.inflate(R.layout.sharedialog, null);
        
        // 创建PopWindow对象
        popupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        
        // 微信分享，方式1（分享朋友圈）
        ImageView imgWX1 = (ImageView) mView.findViewById(R.id.imageViewWX1);
        imgWX1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				
				// The toast is only a notice; the share thread below starts whether or not the app
				// is installed.
				if(!IsInstallWX()){
					Toast.makeText(WebShowActivity.this, "请安装微信后再进行分享!",Toast.LENGTH_SHORT).show();
				}
				
				// Probing and downloading the logo are network calls, so they run off the UI
				// thread.
				new Thread(new Runnable() {
					public void run() {
				// FileIsExist returns false on any exception, including a null or malformed URL,
				// which selects the fallback branch.
				if(FileIsExist(strFXLogoUrl)){
					  try {
						  // getUrlImage returns null on failure, so the message is still sent,
						  // just without a thumbnail.
						  final Bitmap bitLogo =getUrlImage(strFXLogoUrl);
						  
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = strFXWebUrl;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = strFXTitle;
							msg.description = strFXTitle;
							
							if (bitLogo != null)
								msg.thumbData =Util.bmpToByteArray(bitLogo, true);
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds is used as this request's
							// transaction string.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							// The timeline scene posts to the moments feed; the second button
							// differs only in using the session scene.
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							
							AppManager.getAppManager().api.sendReq(req);					  
					  } catch (Exception e) {
							e.printStackTrace();
						}
				}else{
					// This overwrites the shared field, so later shares probe the fallback image
					// until setShareData supplies a new logo.
					strFXLogoUrl = "http://www.share-cdn.example/fenxiang/share_wx.jpg";
					try {
					  final Bitmap bitLogo =getUrlImage(strFXLogoUrl);
					  
					    WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = strFXWebUrl;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = strFXTitle;
						msg.description = strFXTitle;
						 
						if (bitLogo != null)
							msg.thumbData =Util.bmpToByteArray(bitLogo, true);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						
						AppManager.getAppManager().api.sendReq(req);					  
				  } catch (Exception e) {
						e.printStackTrace();
					}				
				}								
					}
				}).start();
			}
		});
        
        // 微信分享，方式2（分享给朋友）
        ImageView imgWX2 = (ImageView) mView.findViewById(R.id.imageViewWX2);
        imgWX2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				
				if(!IsInstallWX()){
					Toast.makeText(WebShowActivity.this, "请安装微信后再进行分享!",Toast.LENGTH_SHORT).show();
				}
				
				new Thread(new Runnable() {
					public void run() {
				if(FileIsExist(strFXLogoUrl)){
					  try {
						  final Bitmap bitLogo =getUrlImage(strFXLogoUrl);
						  
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = strFXWebUrl;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = strFXTitle;
							msg.description = strFXTitle;
							
							if (bitLogo != null)
								msg.thumbData =Util.bmpToByteArray(bitLogo, true);
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							// The session scene sends to a single chat instead of the timeline;
							// the rest matches the first button.
							req.scene = SendMessageToWX.Req.WXSceneSession;
							
							AppManager.getAppManager().api.sendReq(req);					  
					  } catch (Exception e) {
							e.printStackTrace();
						}
				}else{
					strFXLogoUrl = "http://www.share-cdn.example/fenxiang/share_wx.jpg";
					try {
					  final Bitmap bitLogo =getUrlImage(strFXLogoUrl);
					  
					    WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = strFXWebUrl;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = strFXTitle;
						msg.description = strFXTitle;
						 
						if (bitLogo != null)
							msg.thumbData =Util.bmpToByteArray(bitLogo, true);
						
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;
						
						AppManager.getAppManager().api.sendReq(req);					  
				  } catch (Exception e) {
						e.printStackTrace();
					}				
				}
					}
				}).start();
				
			}
		});
        
        // QQ空间分享 
        ImageView imgQQ1 = (ImageView) mView.findViewById(R.id.imageViewQQ1);
        imgQQ1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				
				new Thread(new Runnable() {
					public void run() {
				if(FileIsExist(strFXLogoUrl)){
					// Qzone takes imageUrl as a list of strings, while the QQ friend share below
					// passes a single string.
					ArrayList<String> imageUrls =new ArrayList<String>(); 
			        imageUrls.add(strFXLogoUrl);
					Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", strFXTitle);
					params.putString("summary", strFXTitle);
					params.putString("targetUrl", strFXWebUrl);
					params.putStringArrayList("imageUrl", imageUrls);	
					
					// doShareToQzone starts one more thread of its own for the SDK call.
					doShareToQzone(params);
				}else{
					strFXLogoUrl = "http://www.share-cdn.example/fenxiang/share_wx.jpg";
					ArrayList<String> imageUrls =new ArrayList<String>(); 
			        imageUrls.add(strFXLogoUrl);
					Bundle params = new Bundle();				
					params.putInt("req_type", 1);
					params.putString("title", strFXTitle);
					params.putString("summary", strFXTitle);
					params.putString("targetUrl", strFXWebUrl);
					params.putStringArrayList("imageUrl", imageUrls);		
					
					doShareToQzone(params);
				}
					}
				}).start();
			}
		});
        
        // QQ朋友分享 
        ImageView imgQQ2 = (ImageView) mView.findViewById(R.id.imageViewQQ2);
        imgQQ2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				
				new Thread(new Runnable() {
					public void run() {
				if(FileIsExist(strFXLogoUrl)){
					// Same fields as the Qzone branch, plus an app name, with imageUrl as a plain
					// string.
					Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", strFXTitle);
					params.putString("summary", strFXTitle);
					params.putString("targetUrl", strFXWebUrl);
					params.putString("imageUrl", strFXLogoUrl);
					params.putString("appName", "示例应用");
					
					doShareToQQ(params);
				}else{
					strFXLogoUrl = "http://www.share-cdn.example/fenxiang/share_wx.jpg";
					Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", strFXTitle);
					params.putString("summary", strFXTitle);
					params.putString("targetUrl", strFXWebUrl);
					params.putString("imageUrl", strFXLogoUrl);
					params.putString("appName", "示例应用");
					
					doShareToQQ(params);
				}			
					}
				}).start();
			}
		});       
		
	}
	
	/**
	 * Wires up the layout's WebView with a download listener, a client that diverts tel links, the
	 * chrome client, permissive settings and the seldeliaApp script bridge bound to this activity.
	 */
	public void InitWebView() {
		webView = (WebView) findViewById(R.id.webshowView1);
		webView.requestFocusFromTouch();

		webView.setDownloadListener(new MyWebViewDownLoadListener());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				String strVar = url.substring(0, 3);
				if (strVar.matches("tel")) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent();
					// ACTION_DIAL opens the dialer with the number filled in; nothing is called
					// until the user confirms.
					it.setAction(Intent.ACTION_DIAL);
					it.setData(uri);
					startActivity(it);
					return true;
				}

				// Shows the bar again for in-page navigation; onProgressChanged hides it at 100.
				pb.setVisibility(View.VISIBLE);

				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records every page start, redirects included, so isOwnPage judges the page that
				// is loading now.
				strPageUrl = url;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Joins the code, description and URL with semicolons into a single toast.
				String strErr = Integer.toString(errorCode) + ";" + description
						+ ";" + failingUrl;
				Toast.makeText(getApplicationContext(), strErr,
						Toast.LENGTH_SHORT).show();

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		webView.setWebChromeClient(mChromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		
		webSettings.setDomStorageEnabled(true);// 设置适应Html5 的一些方法
		webSettings.setAppCacheEnabled(true);

		// Each @JavascriptInterface method of this activity becomes callable from page script as
		// seldeliaApp.name(...), on a background bridge thread.
		webView.addJavascriptInterface(this, "seldeliaApp");
	}
	
	/*
	 * 回调函数
	 */	
	@JavascriptInterface
	public void getCodeByScan(String str){
		// Echoes the page's string in a toast, then opens the scanner screen.
		Toast.makeText(WebShowActivity.this, str, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(WebShowActivity.this, CaptureActivity.class);
		startActivity(intent);
	}
	
	// 返回手机号
	@JavascriptInterface 
	public String getPhoneNum() {
		// Pages on other hosts get an empty string, the same value script sees for an unset
		// preference.
		if(!isOwnPage()){
			return "";
		}
		return SPUtils.get(this, "PHONE", "").toString();
	}
	
	@JavascriptInterface 
	public String getPhoneNumByCPCode(String strCPCode) {
		if(!isOwnPage()){
			return "";
		}
		// The caller's code is used directly as the preference key, with "" as the default.
		return SPUtils.get(this, strCPCode, "").toString();
	}

	@JavascriptInterface
	public void setPhoneData(String strCPCode,String strPhoneNum) {
		// Null arguments or a foreign host make the call return silently without storing anything.
		if(strCPCode==null || strPhoneNum == null || !isOwnPage()){
			return ;
		}
		
		/*
		 * 保存手机号码 
		 */
		SPUtils.put(WebShowActivity.this, strCPCode, strPhoneNum);		
		// The number is also stored under the fixed key PHONE, so getPhoneNum returns the most
		// recently saved number whatever its code.
		SPUtils.put(WebShowActivity.this, "PHONE", strPhoneNum);
	}

	// 网页与打开的网址同一主机时才可读写手机号
	private boolean isOwnPage() {
		// Only hosts are compared, so scheme, port and path are ignored and http and https pages
		// of the launch host both pass. Before the first onPageStarted, strPageUrl is null and
		// every call is refused.
		return strPageUrl != null && TextUtils.equals(Uri.parse(strPageUrl).getHost(), Uri.parse(strUrl).getHost());
	}

	// 测试使用
	@JavascriptInterface 
	public String getTestData() {
		String str = "DemoAppTest";
		return str;
	}
	
	@JavascriptInterface
	public void setShareData(String strWebUrl, String strLogoUrl, String strTitle) {
		// Called on the bridge thread; the popup may only be shown from the UI thread, hence
		// runOnUiThread.
		strFXWebUrl = strWebUrl;
		strFXLogoUrl = strLogoUrl;
		strFXTitle = strTitle;
		 
		runOnUiThread(new Runnable() {
			public void run() {
				showShareWnd();
			}
		});
	}
	
	@JavascriptInterface 
	public void cancelShareData(){
		runOnUiThread(new Runnable() {
			public void run() {
				// Dismissing from the UI thread; page script can close the panel this way without
				// choosing a target.
				popupWindow.dismiss();
			}
		});
	}
	
	void showShareWnd(){
        popupWindow.setTouchable(true);
        // 白色背景
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        popupWindow.setBackgroundDrawable(dw);
        // Bottom-centred with no offset; the anchor view only supplies the window to attach to.
        popupWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/**
	 * This field initializer runs before onCreate, but its callbacks read pb and webView only when
	 * they fire, after InitWebView has set them.
	 */
	private WebChromeClient mChromeClient = new WebChromeClient() {

		private View myView = null;
		private CustomViewCallback myCallback = null;

		@Override
		public void onProgressChanged(WebView view, int progress) {
			pb.setProgress(progress);
			// The bar is hidden only at exactly 100; lower values just update it.
			if (progress == 100) {
				pb.setVisibility(View.GONE);
			}

			super.onProgressChanged(view, progress);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
			// A show request while a custom view is already active releases the pending callback
			// and returns without showing the new view.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}

			// Takes the WebView out of its parent and puts the full-screen view in its place, then
			// forces landscape.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			parent.addView(view);
			myView = view;
			myCallback = customViewCallback;
			mChromeClient = this;

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		};

		@Override
		public void onHideCustomView() {
			// The WebView is restored only if a custom view was shown; orientation returns to
			// portrait in either case.
			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}

				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(webView);
				myView = null;
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first and closes the activity when there is no history;
		// both paths consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
				return true;
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
     * QQ空间分享
     */
    private void doShareToQzone(final Bundle params) {
    	final Activity activity = this;
        new Thread(new Runnable() {

            @Override
            public void run() {
            	// The listener toasts and logs cancel, error and completion through the captured
            	// activity.
            	AppManager.getAppManager().mTencent.shareToQzone(WebShowActivity.this, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
                        Log.d("doShareToQzone", "onCancel()");
                    }

                    @Override
                    public void onError(UiError e) {
                        Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                        Log.d("doShareToQzone", "onError()");
                    }

                    @Override
                    public void onComplete(Object response) {
                        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                        Log.d("doShareToQzone", "onComplete()");
                    }
                });
            }
        }).start();
    }
    
    /**
     * QQ分享
     */
    private void doShareToQQ(final Bundle params) {
    	final Activity activity = this;
        new Thread(new Runnable() {

            @Override
            public void run() {
            	// Same flow as doShareToQzone, but it calls shareToQQ with the single-image
            	// bundle.
            	AppManager.getAppManager().mTencent.shareToQQ(WebShowActivity.this, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
                        Log.d("doShareToQzone", "onCancel()");
                    }

                    @Override
                    public void onError(UiError e) {
                        Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                        Log.d("doShareToQzone", "onError()");
                    }

                    @Override
                    public void onComplete(Object response) {
                        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                        Log.d("doShareToQzone", "onComplete()");
                    }
                });
            }
        }).start();
    }
    
    private boolean IsInstallWX(){
    	// Asks the WeChat API object held by AppManager.
    	return AppManager.getAppManager().api.isWXAppInstalled();
    }
    
    /**
     * Returns true only when a connection opens and its body stream can be obtained; an HTTP error
     * status such as 404 makes getInputStream throw, so the result is false.
     */
    public boolean FileIsExist(String url) {
		try {
			URL httpurl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) httpurl.openConnection();
			InputStream in = con.getInputStream();
			in.close();
			con.disconnect();
				
		} catch (Exception e) {
			return false;
		}
		return true;
	}
    
    /**
     * Returns null on any failure, or when the bytes do not decode as an image; the connect
     * timeout is 6 * 1000 = 6000 ms.
     */
    public Bitmap getUrlImage(String strUrl){  
        URL url = null; //图片文件路径    
        Bitmap bitmap = null;  
        try {    
            url = new URL(strUrl);    
            HttpURLConnection  con = (HttpURLConnection) url.openConnection();    
            con.setConnectTimeout(6 * 1000); //超时设置    
            con.setDoInput(true);        
            con.setUseCaches(false); //设置不使用缓存    
            con.connect(); 
            // try-with-resources closes the stream, and finally disconnects even if decoding
            // throws.
            try (InputStream is = con.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                con.disconnect();
            }
       } catch (Exception e) {    
            e.printStackTrace();    
       }                  
        return bitmap;    
   } 
    
	/**
	 * Downloads are handed to whichever app handles ACTION_VIEW for the URL instead of being
	 * fetched here.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}
}
