/*
 * Runs one label check and shows its outcome. codeDecode compresses the captured bitmap to Base64
 * JPEG and posts it, with location and device identifiers, from a background thread; handler
 * receives the reply on the main thread and either shows it as text or opens MyDialog.
 * setResultYes decides among three results: a web page posted into the WebView (optionally
 * carrying a layered DES token), a fixed page for the MLS_CPCODE reply, or plain text. The flags
 * bShowwebview, bShowResultOK and bWebviewDestroy are shared by the share buttons, the lifecycle
 * callbacks and the back and exit buttons. They decide what is shared and whether the WebView may
 * still be touched, while mpState keeps the MediaPlayer calls in a legal order.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.RenviRia.DataPreProcess;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.desclass.DES;
import com.seldelia.mls.AppManager;
import com.seldelia.mls.Main;
import com.seldelia.mls.R;
import com.seldelia.mls.util.ApiClient;
import com.seldelia.mls.util.Base64;
import com.seldelia.mls.view.CustomDragView;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

public class ResultActivity extends Activity {

	private Button btn_back,btn_exit;
	private TextView resultText;

	private Bitmap bitmap;
	private String txtFile;

	private String strResult;

	/**
	 * Both start at "-1" and are overwritten with the AppManager coordinates inside codeDecode
	 * before the upload is built.
	 */
	private String strlat ="-1";
	private String strlng ="-1";
	private String strProvince = "Provice";
	private String strCity = "City";
	private String strDistrict = "District";
	private String strFullAddress = "FullAddress";

	/**
	 * Sent as "cpcode" with every upload, and also compared with short replies in setResultYes,
	 * where an exact match opens a fixed page instead of text.
	 */
	protected static final String MLS_CPCODE = "97";

	
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialog1;

	private TextView textview1;
	private TextView resultTSText;
	private ImageView ShiYiNoView;
	private WebView webView;

	private MediaPlayer mp = new MediaPlayer();  //先声明一个 MediaPlayer 对象  
	/**
	 * onPause only pauses when this is 1 and onResume only restarts when it is 2, so every call on
	 * mp must update it to match.
	 */
	private int mpState = 0; //0:停止没播放 
                                 //1:播放中
                                 //2:暂停
	
	/** 声明webview出现全屏播放时，需要使用，不声明没法看大片*/  
	private View myView = null;  
	/**
	 * Set true when setResultYes posts into the WebView and again when a titled page finishes
	 * loading; each share handler reads it to choose between a web-page message and a plain-text
	 * message.
	 */
	private boolean bShowwebview = false;//是否显示的web
	/**
	 * Once true, onPause and onResume skip every WebView call, because the back or exit button has
	 * already removed and destroyed the view.
	 */
	private boolean bWebviewDestroy = false;//是否destroy过
	private ScrollView scrollView1;
	private LinearLayout result_tishill;//提示框

	private ImageView ShareView = null; 
	/**
	 * Gates the share popup: setResultYes sets it for text results, and onPageFinished sets it
	 * from the page title length for web results.
	 */
	private boolean bShowResultOK = false;//是否显示结果成功分享
	private Weibo mWeibo = null;
    
    /**
     * Filled in setResultYes with the outer DES ciphertext, after its reserved URL characters are
     * percent-encoded.
     */
    String strDesSendData;//发网页的加密字符窜
	String strURLForQQ;//发送给朋友的QQ链接
	private String strWebTitle;
	private String strWebLogoPic;
	boolean  bURLForQQ = false;
	/**
	 * Share link built from strResultUrl by replacing everything from the last dot with "_fx.jsp",
	 * or equal to strResultUrl for the fixed MLS_CPCODE page.
	 */
	String strFXURL;
	boolean bDes = false;//是否加密成功给网页

	/**
	 * Page address without its query string; the share handlers take the logo and music page name
	 * from it.
	 */
	private String strResultUrl;
	String strServerTime;
	String UURL;
	String bboxcode;
	/**
	 * The last eight characters of strServerTime, passed as both key arguments of DES.encryptDES
	 * for the inner ciphertext.
	 */
	String strServerTimeRight8;
	String strDesPlaintext;//des加密的明文
	/**
	 * Used as both key arguments for the server-time ciphertext and for the outer layer that wraps
	 * all three parts.
	 */
	String strDesMiYue="CHANGEME";//des加密的密钥
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is forced here and again in every WebView teardown, pause, resume and
		// fullscreen callback.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
		// Registers with AppManager so that finishAllActivity and AppExit can close this screen
		// along with the others.
		AppManager.getAppManager().addActivity(this);
		// The root is kept in a field because ShowTiShiTxt adds the floating button to it and
		// onDestroy removes it; both cast it to RelativeLayout, so the layout root must be one.
		inflate = LayoutInflater.from(this).inflate(R.layout.result, null);
		setContentView(inflate);
		// findControl must run before codeDecode, because it loads txtFile and the bitmap that the
		// upload sends.
		findControl();

		ShiYiNoView  = (ImageView)findViewById(R.id.imageView1);
		textview1 = (TextView)findViewById(R.id.textView1);     
		resultTSText = (TextView)findViewById(R.id.resultTSView);     
		scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
		result_tishill = (LinearLayout)findViewById(R.id.result_tishill);
		// The hint panel stays hidden until ShowTiShiTxt runs after a result is chosen.
		result_tishill.setVisibility(View.GONE); //不显示
		textview1.setVisibility(View.VISIBLE);
		ShiYiNoView.setVisibility(View.GONE);
		// The WebView must be configured before setResultYes can post a page into it.
		InitWebView();
		
		try
		{
			// Any exception here, for example while the Tencent instance is not ready, is
			// swallowed, and mWeibo stays null.
			mWeibo = new Weibo(this, AppManager.getAppManager().mTencent.getQQToken());
		}
		catch(Exception e)
		{
			   
		}
		//分享按钮布置
		ShareView = (ImageView)findViewById(R.id.imageView21);
		// One popup view is shared by all four share buttons; the true argument makes the window
		// focusable, so it takes input while shown.
		final View mView = LayoutInflater.from(this).inflate(R.layout.sharedialog, null);
        final PopupWindow popupWindow = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true); 

        ShareView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps are ignored until a result is ready to share, either as text or as a fully
				// titled page.
				if(bShowResultOK)
				{
					popupWindow.setTouchable(true);  //设置弹出框可触摸
			        ColorDrawable cd = new ColorDrawable(0xffffffff);  
			        popupWindow.setBackgroundDrawable(cd);   
			        popupWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}

			}
		});
        
        //微信朋友圈
        ImageView wxImage1 = (ImageView)mView.findViewById(R.id.imageViewWX1);
        wxImage1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				
				// The toast only warns; the send below still runs when the app is missing.
				if(!IsInstallWX())
					Toast.makeText(ResultActivity.this, "请安装微信后再进行分享!", Toast.LENGTH_SHORT).show();


				System.out.println("微信朋友圈 bShowwebview："+Boolean.toString(bShowwebview));
				// The logo probe and download are network calls, which Android refuses on the main
				// thread, so the whole send runs on a new thread.
				new Thread(new Runnable() {
					public void run() {
				if(bShowwebview)//web显示
				{
					
					// For a strResultUrl ending in "/check.jsp", iNum points at the last slash and
					// iNumend at the dot, so pageName is "/check" with its slash kept; this is why
					// the prefix below has no trailing slash, giving
					// ".../css/img/check_logo_wx.jpg".
					int iNum = strResultUrl.lastIndexOf("/");//获得最后一个斜杠的位置
					int iNumend = strResultUrl.lastIndexOf(".");
					String pageName=strResultUrl.substring(iNum, iNumend);
					strWebLogoPic="http://jb.vendor.example:90/zzserver";
				    strWebLogoPic=strWebLogoPic+"/css/img";
					strWebLogoPic=strWebLogoPic+pageName+"_logo_wx.jpg";
					// A page-specific logo is used when the GET succeeds; otherwise the generic
					// image below becomes the thumbnail.
					if(FileIsExist(strWebLogoPic))
					{
						try {
							Bitmap bmp = getUrlImage(strWebLogoPic);
							
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = strFXURL;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = strWebTitle;
							msg.description = strWebTitle;
							
							// A thumbnail is attached only when the download decoded to a bitmap;
							// otherwise the message goes without one.
							if (bmp != null)
								msg.thumbData = Util.bmpToByteArray(bmp, true);
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds gives each request its own
							// transaction id.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							// The timeline scene posts to Moments; the friend button below uses
							// the session scene instead.
							req.scene = 	SendMessageToWX.Req.WXSceneTimeline;
							AppManager.getAppManager().api.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
						strWebLogoPic="http://jb.vendor.example:90/zzserver";
					    strWebLogoPic=strWebLogoPic+"/css/img/";
						strWebLogoPic=strWebLogoPic+"vendor_wx.jpg";
						try {
							Bitmap bmp = getUrlImage(strWebLogoPic);
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = strFXURL;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = strWebTitle;
							msg.description = strWebTitle;
							
							if (bmp != null)
								msg.thumbData = Util.bmpToByteArray(bmp, true);
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							req.scene = 	SendMessageToWX.Req.WXSceneTimeline;
							AppManager.getAppManager().api.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
				else
				{
					// Without a web page, the raw server reply in strResult is sent as the text,
					// title and description.
					WXTextObject textObj = new WXTextObject();
					textObj.text = strResult;
							
					WXMediaMessage msg = new WXMediaMessage(textObj);
					msg.mediaObject = textObj;	
					msg.title = strResult;
					msg.description = strResult;
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();				
					// buildTransaction appends the current milliseconds to the given prefix, so
					// each request id differs.
					req.transaction = buildTransaction("localWXWebpageObject");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					AppManager.getAppManager().api.sendReq(req);
				}
					}
				}).start();
			

			}
		});
        
        //微信好友
        ImageView wxImage2 = (ImageView)mView.findViewById(R.id.imageViewWX2);
        wxImage2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();	
				if(!IsInstallWX())
					Toast.makeText(ResultActivity.this, "请安装微信后再进行分享!", Toast.LENGTH_SHORT).show();
				
				System.out.println("微信发给好友 分享网址："+strFXURL);

				new Thread(new Runnable() {
					public void run() {
				// Same page-name and logo logic as the Moments button, but every request targets a
				// single chat.
				if(bShowwebview)//web显示
				{
					int iNum = strResultUrl.lastIndexOf("/");//获得最后一个斜杠的位置
					int iNumend = strResultUrl.lastIndexOf(".");
					String pageName=strResultUrl.substring(iNum, iNumend);
					
					strWebLogoPic="http://jb.vendor.example:90/zzserver";
				    strWebLogoPic=strWebLogoPic+"/css/img";
					strWebLogoPic=strWebLogoPic+pageName+"_logo_wx.jpg";

					if(FileIsExist(strWebLogoPic))
					{
						try {
							Bitmap bmp = getUrlImage(strWebLogoPic);
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = strFXURL;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = strWebTitle;
							msg.description = strWebTitle;						
							if (bmp != null)
								msg.thumbData = Util.bmpToByteArray(bmp, true);							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							// The session scene sends the page to a chat chosen in WeChat rather
							// than to the timeline.
							req.scene = SendMessageToWX.Req.WXSceneSession;
							AppManager.getAppManager().api.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
						strWebLogoPic="http://jb.vendor.example:90/zzserver";
					    strWebLogoPic=strWebLogoPic+"/css/img/";
						strWebLogoPic=strWebLogoPic+"vendor_wx.jpg";
						
						try {
							Bitmap bmp = getUrlImage(strWebLogoPic);
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = strFXURL;
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = strWebTitle;
							msg.description = strWebTitle;						
							if (bmp != null)
								msg.thumbData = Util.bmpToByteArray(bmp, true);							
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
				else
				{
					// Unlike the Moments text branch, no title is set here; only text and
					// description carry strResult.
					WXTextObject textObj = new WXTextObject();
					textObj.text = strResult;
					WXMediaMessage msg = new WXMediaMessage(textObj);
					msg.mediaObject = textObj;	
					msg.description = strResult;
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					AppManager.getAppManager().api.sendReq(req);
				}
					}
				}).start();
			}
		});
        
        //QQ空间
        ImageView QQImage1 = (ImageView)mView.findViewById(R.id.imageViewQQ1);
        QQImage1.setOnClickListener(new OnClickListener() {    			
        	public void onClick(View v) {

				popupWindow.dismiss();
				System.out.println("qq空间 分享网址："+strFXURL);

				new Thread(new Runnable() {
					public void run() {
				// The Qzone share takes its image as a list, so each branch wraps the one logo URL
				// in an ArrayList.
				if(bShowwebview)//web显示
				{
					int iNum = strResultUrl.lastIndexOf("/");//获得最后一个斜杠的位置
					int iNumend = strResultUrl.lastIndexOf(".");
					String pageName=strResultUrl.substring(iNum, iNumend);
					
					strWebLogoPic="http://jb.vendor.example:90/zzserver";
				    strWebLogoPic=strWebLogoPic+"/css/img";
					strWebLogoPic=strWebLogoPic+pageName+"_logo_wx.jpg";

					if(FileIsExist(strWebLogoPic))
					{
						
						ArrayList<String> imageUrl=new ArrayList<String>();
						imageUrl.add(strWebLogoPic);
						
						//分享图文消息到QQ空间
						final Bundle params = new Bundle();
						params.putInt("req_type", 1);
						params.putString("title", strWebTitle);//必填
						params.putString("summary",  strWebTitle);//选填
						params.putString("targetUrl",  strFXURL);//必填
						params.putStringArrayList("imageUrl", imageUrl);
						doShareToQzone(params);
					}
					else
					{
						// The fallback image for QQ comes from a different host than the WeChat
						// fallback, since no bitmap is downloaded here and only the URL is passed
						// on.
						strWebLogoPic="http://www.vendor.example/fenxiang/vendor_wx.jpg";
						ArrayList<String> imageUrl=new ArrayList<String>();
						imageUrl.add(strWebLogoPic);
						
						//分享图文消息到QQ空间
						final Bundle params = new Bundle();
						params.putInt("req_type", 1);
						params.putString("title", strWebTitle);//必填
						params.putString("summary",  strWebTitle);//选填
						params.putString("targetUrl",  strFXURL);//必填
						params.putStringArrayList("imageUrl", imageUrl);
						doShareToQzone(params);
					}
					
				}
				else
				{	
					// A text result has no page of its own, so a fixed target link is shared with
					// strResult as the title and summary.
					strURLForQQ = "http://jb.vendor.example:10002/httpupdate/";
					strWebLogoPic = "http://www.vendor.example/fenxiang/vendor_wx.jpg";
					ArrayList<String> imageUrl=new ArrayList<String>();
					imageUrl.add(strWebLogoPic);
					
					//分享图文消息到QQ空间
					final Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", strResult);//必填
					params.putString("summary",  strResult);//选填
					params.putString("targetUrl",  strURLForQQ);//必填
					params.putStringArrayList("imageUrl", imageUrl);
					doShareToQzone(params);
					
				}
					}
				}).start();
			}
		});
        
      //QQ好友
        ImageView QQImage2 = (ImageView)mView.findViewById(R.id.imageViewQQ2);
        QQImage2.setOnClickListener(new OnClickListener() {    			
        	public void onClick(View v) {

				popupWindow.dismiss();
				System.out.println("qq好友 分享网址："+strFXURL); 

				new Thread(new Runnable() {
					public void run() {
				if(bShowwebview)//web显示
				{
					int iNum = strResultUrl.lastIndexOf("/");//获得最后一个斜杠的位置
					int iNumend = strResultUrl.lastIndexOf(".");
					String pageName=strResultUrl.substring(iNum, iNumend);
					
					strWebLogoPic="http://jb.vendor.example:90/zzserver";
				    strWebLogoPic=strWebLogoPic+"/css/img";
					strWebLogoPic=strWebLogoPic+pageName+"_logo_wx.jpg";

					if(FileIsExist(strWebLogoPic))
					{
						// The QQ friend share takes imageUrl as a single string, unlike the list
						// given to Qzone.
						final Bundle params = new Bundle();
						params.putInt("req_type", 1);
						params.putString("title", strWebTitle);
						params.putString("summary", strWebTitle);
						params.putString("targetUrl", strFXURL);
						params.putString("imageUrl", strWebLogoPic);
						params.putString("appName", "防伪鉴别");
						doShareToQQ(params);
					}
					else
					{
						strWebLogoPic="http://www.vendor.example/fenxiang/vendor_wx.jpg";
						
						final Bundle params = new Bundle();
						params.putInt("req_type", 1);
						params.putString("title", strWebTitle);
						params.putString("summary", strWebTitle);
						params.putString("targetUrl", strFXURL);
						params.putString("imageUrl", strWebLogoPic);
						params.putString("appName", "防伪鉴别");
						doShareToQQ(params);
					}
				}
				else
				{
					// Text results share the fixed link with the generic image, under the same app
					// name as the web branch.
					strURLForQQ = "http://jb.vendor.example:10002/httpupdate/";
					final Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", strResult);
					params.putString("summary", strResult);
					params.putString("targetUrl", strURLForQQ);
					params.putString("imageUrl", "http://www.vendor.example/fenxiang/vendor_wx.jpg");
					params.putString("appName", "防伪鉴别");
					doShareToQQ(params);
				}
					}
				}).start();
			}
		});

		// Back tears down the WebView first; then it either closes this screen or, when location
		// is off, closes every screen and restarts Main. If AppManager has no location object,
		// only the WebView teardown happens.
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(bShowwebview)
				{
					/** 声明webview出现全屏播放时，需要使用，不声明没法看大片*/  
					if (myView != null) {
						// When a fullscreen video view is showing, the WebView has no parent, so
						// it is put back first; otherwise the removal below would fail.
						ViewGroup parent = (ViewGroup) myView.getParent();
						parent.removeView(myView);
						parent.addView(webView);
						myView = null;
					}
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						webView.onPause();
					// Set before destroy so that onPause and onResume, which run as the screen
					// closes, no longer call into the destroyed view.
					bWebviewDestroy = true;
					ViewGroup parent2 = (ViewGroup) webView.getParent();
					parent2.removeView(webView);
					webView.destroy();
				}
				
				if(AppManager.getAppManager().location != null)
				{
					if(AppManager.getAppManager().location.bLocationOK)
					{
						if(mp != null)
			            {
							// stop is only called once playback has started or paused; a player
							// with no source would reject it. release follows in every case.
							if(mpState != 0)
								mp.stop();//停止播放 
			            	mpState = 0; 
			            	mp.release();
			            	 
			            }

						ResultActivity.this.finish();//关闭当前页面
					}
					else
					{
						// Without a location fix the whole stack is reset to Main rather than
						// returning to the previous screen.
						Toast.makeText(ResultActivity.this, R.string.location_close, Toast.LENGTH_LONG).show();
						AppManager.getAppManager().finishAllActivity();
						Intent intent = new Intent(ResultActivity.this, Main.class);
						ResultActivity.this.startActivity(intent);
					}
				}
			}
		});

		btn_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				//退出程序
				AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
				builder.setMessage("确定要退出吗?");
				builder.setTitle("提示");
				// Confirming releases the player and WebView the same way back does, then lets
				// AppManager end the app.
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(mp != null)
			            {
							if(mpState != 0)
								mp.stop();//停止播放 
			            	mpState = 0; 
			            	mp.release();
			            	 
			            }
						
						if(bShowwebview)
						{
							/** 声明webview出现全屏播放时，需要使用，不声明没法看大片*/  
							if (myView != null) {
								ViewGroup parent = (ViewGroup) myView.getParent();
								parent.removeView(myView);
								parent.addView(webView);
								myView = null;
							}
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
							if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								webView.onPause();
							bWebviewDestroy = true;
							ViewGroup parent2 = (ViewGroup) webView.getParent();
							parent2.removeView(webView);
							webView.destroy();
						}
						
						dialog.dismiss();
						AppManager.getAppManager().AppExit(getApplicationContext());
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		// The upload starts last, after every view the handler touches has been found and set up.
		codeDecode();
	}


	/**
	 * Runs the Tencent Qzone call on yet another thread. The listener reports cancel, error and
	 * success with toasts. Any exception from the call, such as a missing QQ client, is turned
	 * into a toast posted through handler; post runs only the Runnable on the main thread and
	 * never reaches handleMessage.
	 */
	private void doShareToQzone(final Bundle params) {
		final Activity activity = this;
		new Thread(new Runnable() {
			public void run() {
				try
				{
					AppManager.getAppManager().mTencent.shareToQzone(ResultActivity.this, params, new IUiListener()
					{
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
				catch(Exception e)
				{
					handler.post(new Runnable() {  
	                    @Override  
	                    public void run() {  
	                    	Toast.makeText(ResultActivity.this, "请先安装QQ后再进行分享!", Toast.LENGTH_LONG).show();  
	                        }  
					});
				}
			}
		}).start();
	}
	
	/**
	 * Same pattern as doShareToQzone, but it calls shareToQQ so the content goes to a single QQ
	 * contact; its log tags reuse the Qzone name.
	 */
	private void doShareToQQ(final Bundle params) { 
		final Activity activity = this;
		new Thread(new Runnable() {
			public void run() {
				try
				{
					AppManager.getAppManager().mTencent.shareToQQ(ResultActivity.this, params, new IUiListener() {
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
				catch(Exception e)
				{
					handler.post(new Runnable() {  
	                    @Override  
	                    public void run() {  
	                    	Toast.makeText(ResultActivity.this, "请安转QQ后再进行分享!", Toast.LENGTH_SHORT).show();  
	                        }  
					});
				}
			}
		}).start();
    } 
	/**
	 * Reads the "txtFile" intent extra and the captured bitmap held by AppManager; codeDecode
	 * needs both.
	 */
	private void findControl() {

		btn_back = (Button)findViewById(R.id.btn_back);
		btn_exit = (Button)findViewById(R.id.btn_exit);
		resultText = (TextView)findViewById(R.id.resultText);     
		txtFile = getIntent().getStringExtra("txtFile");
		bitmap = AppManager.getAppManager().getBitmap();

	}

	/**
	 * Shows a non-cancelable progress dialog and uploads on a plain thread; handler dismisses the
	 * dialog when the reply arrives.
	 */
	private void codeDecode() {

		progressDialog = ProgressDialog.show(ResultActivity.this, "", "鉴别中，请稍等...", true, false); 
		new Thread() {

			public void run() {
				long t = 0;
				long start = System.currentTimeMillis(); 
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// JPEG at quality 90 keeps the Base64 payload smaller than a lossless format
				// would.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
				
				String imageBase64 = Base64.encodeBytes(os.toByteArray());
				// The bitmap is recycled once it is encoded, so it cannot be drawn or sent again
				// from this screen.
				if(bitmap != null){
					bitmap.recycle();
				}

				double lat = AppManager.getAppManager().GetLat();
				double lng = AppManager.getAppManager().GetLng();
				
				// Concatenating with an empty string turns the doubles into text in
				// Double.toString form.
				strlat = ""+lat;
				strlng = ""+lng;
				strProvince = AppManager.getAppManager().GetProvince();
				strCity = AppManager.getAppManager().GetCity();
				strDistrict = AppManager.getAppManager().GetDistrict();
				strFullAddress = AppManager.getAppManager().GetFullAddress();
				
				 
				
				String strImei = AppManager.getAppManager().getStrImei();
				String strIccid = AppManager.getAppManager().getStrIccid();
				String strImsi = AppManager.getAppManager().getStrImsi();	

				DataPreProcess dataProcess = new DataPreProcess();
				// The endpoint is not fixed here; DataPreProcess.GetHttpData supplies it for each
				// upload.
				String requstDynamicUrl = dataProcess.GetHttpData();
				
				Map<String, Object> paramsData = new HashMap<String, Object>();
				paramsData.put("file", imageBase64);
				paramsData.put("txt", txtFile);
				paramsData.put("time", System.currentTimeMillis());
				paramsData.put("mobile", "1");
				paramsData.put("longitude", strlng);
				paramsData.put("latitude", strlat);
				paramsData.put("province", strProvince);
				paramsData.put("city", strCity);
				paramsData.put("town", strDistrict);
				paramsData.put("txtposition", strFullAddress);
				
				paramsData.put("version", "4.1MlsA");
				
				paramsData.put("imei", strImei);
				paramsData.put("iccid", strIccid);
				paramsData.put("imsi", strImsi);
				paramsData.put("cpcode", MLS_CPCODE);
				
				
				// Blocking POST; the reply string becomes msg.obj with what set to 1.
				String resultStr = ApiClient._post(requstDynamicUrl, paramsData);
				t = System.currentTimeMillis() - start;
				Message reMsg = handler.obtainMessage(1, resultStr);
				reMsg.getData().putString("time", "" + t);
				handler.sendMessage(reMsg);

			}
		}.start();
	}

	private Handler handler = new Handler(){

		public void handleMessage(android.os.Message msg) {

			// Handler is created with the activity on the main thread, so these view updates run
			// there.
			String resultStr = msg.obj.toString();
			strResult = resultStr ;
			// Replies containing either retry phrase are shown directly as text; any other reply
			// opens MyDialog.
			int  iNumAgain   =  resultStr.indexOf( "再次鉴别"); 
			int  iNumContinue   =  resultStr.indexOf( "继续鉴别" ); 
			if(iNumAgain > -1  || iNumContinue > -1)
			{
				textview1.setVisibility(View.GONE);
				resultText.setText(resultStr);
			}
			else
			{
				MyDialog dialog = new MyDialog(ResultActivity.this, R.style.MyDialog); 
				dialog.show();
			}
			// The progress dialog is dismissed in both branches.
			progressDialog.dismiss();
		};
	};

	/**
	 * Picks among three outcomes. A reply of five or more characters that starts with "http" is
	 * loaded as a page. A shorter reply equal to MLS_CPCODE opens the fixed page. Anything else
	 * stays a text result with sharing enabled.
	 */
	public void setResultYes() {

		textview1.setVisibility(View.GONE);
		ShiYiNoView.setVisibility(View.GONE);
		if(strResult.length() >= 5)
		{
			
			// The first four characters contain "http" only when the reply begins with it, so both
			// "http" and "https" replies qualify.
			if(strResult.substring(0, 4).indexOf("http") > -1)
			{
				
				
				scrollView1.setVisibility(View.GONE); //不显示
				webView.setVisibility(View.VISIBLE);
				
				
				

				// Everything before '?' becomes strResultUrl, and everything after it becomes tt,
				// the POST body; without a query string, tt stays "str1= ".
				int iNum = strResult.indexOf("?");//获得问号的位置
				String tt = "str1= ";
				if(iNum == -1)
				{
					tt = "str1= ";
					strResultUrl = strResult;
				}
				else
				{
					strResultUrl = strResult.substring(0,iNum);
					tt = strResult.substring(iNum+1);//发过来的参数 不包含"?"

					System.out.println("发来的参数："+tt);

					// "data1=" marks the server time, which runs to the end of the query. For
					// "a=1&data1=ABCDEFGHIJ", strServerTime is "ABCDEFGHIJ", strServerTimeRight8
					// is "CDEFGHIJ" and tt becomes "a=1&", keeping the ampersand for the ver
					// parameter appended below.
					int isk = tt.indexOf("data1=");               
					if(isk > -1)
					{
						bDes = true;
						strServerTime = tt.substring(isk + 6);
						// strServerTime must have at least eight characters, or substring throws.
						strServerTimeRight8 = strServerTime.substring(strServerTime.length() - 8, strServerTime.length());
						tt = tt.substring( 0, isk);
						//加密开始
						strDesPlaintext = Long.toString(System.currentTimeMillis());//获得当前时间（ms数）

						String strImei = AppManager.getAppManager().getStrImei();
						strDesPlaintext = strDesPlaintext+strImei;
						
						strDesPlaintext = strDesPlaintext+AppManager.getAppManager().getStrLBData();
						
						String strDesAll ="";
						
						String strMyDesBase64Servertime = null;
						try {
							// When encryption throws, the variable stays null, and the
							// concatenation below writes the text "null" in its place.
							strMyDesBase64Servertime = DES.encryptDES(strServerTime,strDesMiYue,strDesMiYue);
						} catch (Exception e) {
							
						}
						System.out.println("服务器时间的密文："+strMyDesBase64Servertime);


						String strMyDesData = null;
						try {
							strMyDesData = DES.encryptDES(strDesPlaintext,strServerTimeRight8,strServerTimeRight8);
						} catch (Exception e) {

						}

						System.out.println("App明文的密文："+strMyDesData);				

						// The combined string is plaintext, server-time ciphertext and app
						// ciphertext, separated by four commas each.
						strDesAll = strDesPlaintext+",,,,";
						strDesAll = strDesAll+strMyDesBase64Servertime;
						strDesAll = strDesAll+",,,,";
						strDesAll = strDesAll+strMyDesData;
						
						System.out.println("组成的新明文："+strDesAll);

						try {
							strDesSendData = DES.encryptDES(strDesAll, strDesMiYue, strDesMiYue);
						} catch (Exception e) {
 
						}
						//需要将base64的/号转换把/ => %2F
						System.out.println("发给网页的最终密文："+strDesSendData);
						// replaceAll takes a regex, so '+' and '?' are escaped. None of the
						// inserted escapes contains a later target character, so the order of
						// these replacements does not change the result.
						strDesSendData = strDesSendData.replaceAll("\\+", "%2B"); //+号   Uri.encode("+") 
						strDesSendData = strDesSendData.replaceAll(" ", "%20"); //空格  Uri.encode(" ")
						strDesSendData = strDesSendData.replaceAll("/", "%2F"); //   Uri.encode("/") 
						strDesSendData = strDesSendData.replaceAll("\\?", "%3F"); // ? Uri.encode("?")
						strDesSendData = strDesSendData.replaceAll("#", "%23"); // # Uri.encode("#")
						strDesSendData = strDesSendData.replaceAll("&", "%26"); // & Uri.encode("&")
						strDesSendData = strDesSendData.replaceAll("=", "%3D"); // = Uri.encode("=")

						System.out.println("发给网页的最终密文特殊字符替换后："+strDesSendData);

						String verinfo_name = "";
						try {
							// The installed versionName is sent with an "A" suffix; "0" is used if
							// the package lookup fails.
							verinfo_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							verinfo_name = "0";
						}
						// For tt "a=1&", the body becomes "a=1&ver=<versionName>A&upd=<encoded
						// ciphertext>".
						tt = tt +"ver="+ verinfo_name+"A"+"&upd="+strDesSendData;
						
						System.out.println("发给网页的最终参数字符串："+tt);
						Log.d("aaaaaaaaa", tt);

					}
				}
				
				// For ".../check.jsp", strFXURL becomes ".../check_fx.jsp"; strResultUrl needs a
				// dot for this substring to work.
				int iNum2 = strResultUrl.lastIndexOf(".");//获得最后一个点的位置            
				strFXURL = strResultUrl.substring(0, iNum2);
				strFXURL = strFXURL+"_fx.jsp";
				// postUrl sends tt as a UTF-8 form body, so the parameters travel in the POST
				// rather than in the address.
				webView.postUrl(strResultUrl,EncodingUtils.getBytes(tt, "UTF-8"));
				bShowwebview = true;
				
				
			}
			else
			{
				
				// For a text result, bShowResultOK enables sharing at once, because there is no
				// page load to wait for.
				bShowwebview = false;
				
				bShowResultOK = true;
			}	
		}
		else
		{
			// Only a short reply that exactly equals the code opens the fixed company page.
			if(MLS_CPCODE.equals(strResult))
			{
				scrollView1.setVisibility(View.GONE); //不显示
				webView.setVisibility(View.VISIBLE);
				strResultUrl = "http://jb.vendor.example:90/zzserver/erp/speapp.jsp ";
				strFXURL = strResultUrl;
				webView.postUrl(strResultUrl,EncodingUtils.getBytes("comname=示例公司", "UTF-8"));
				bShowwebview = true;
			}
			else
			{
				bShowwebview = false;
				
				bShowResultOK = true;
			}	
		}
		
		System.out.println("setResultYes bShowResultOK："+String.valueOf(bShowResultOK));
		// Every branch ends by showing the hint panel and the floating button.
		ShowTiShiTxt();
		
	}

	/**
	 * Downloads and decodes an image with a six-second connect timeout. Any failure, including a
	 * stream that does not decode, returns null. The connection is closed in finally whenever it
	 * was opened.
	 */
	public Bitmap getUrlImage(String url) {
	    Bitmap img = null;
	    HttpURLConnection conn = null;
	    InputStream is = null;
	    try {
	        URL mImageUrl = new URL(url);
	        conn = (HttpURLConnection) mImageUrl.openConnection();
	        conn.setConnectTimeout(6000);
	        conn.setDoInput(true);
	        conn.setUseCaches(false);
	        conn.connect();
	        is = conn.getInputStream();
	        img = BitmapFactory.decodeStream(is);
	        is.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (conn != null)
	            conn.disconnect();
	    }
	    return img;
	}
	
	
	/**
	 * Converts half-width characters to full-width ones: a space (32) becomes 12288, and codes 33
	 * to 126 are shifted by 65248, so 'A' (65) becomes 65313. All other characters are left
	 * unchanged.
	 */
	public String ToSBC(String input) 

	{

        char[] c = input.toCharArray();
 
        for (int i = 0; i< c.length; i++)

        {
 
            if (c[i] == 32)
 
            {

                c[i]=(char)12288;

                continue;

            }

            if (c[i]<127 && c[i]>32) c[i]=(char)(c[i]+65248);

    	}

        return new String(c);

	}
	
	/**
	 * Shows the ShiYiNoView image and puts the label hint into resultText.
	 */
	public void setResultNo() {

		textview1.setVisibility(View.GONE);
		ShiYiNoView.setVisibility(View.VISIBLE);
		resultText.setText("    提示：防伪标签方框内添加的颗粒等形状的物体，在晃动观察时应具有彩色的金属光泽，手摸有凹凸感，颗粒物体可以从标签中分离出来，每一枚标签中的颗粒分布及形态都不一样，非印刷的平面图案，否则，则是假冒标识。");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the WebView history; only when no page is left does it restart location
		// tracking, release the player and let the default handling finish the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			if(webView.canGoBack()) { 
				webView.goBack();
				return true;	
			} else {
				if(AppManager.getAppManager().location != null)
				AppManager.getAppManager().location.startlocate();
				
				if(mp != null)
	            {
					if(mpState != 0)
						mp.stop();//停止播放 
	            	mpState = 0; 
	            	mp.release();
	            	 
	            }
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * resultTSShow tracks whether the hint panel is visible. showtxt stays true until the floating
	 * button is tapped or the screen is destroyed, and the five-second timer hides the hint only
	 * while it is true.
	 */
	private boolean resultTSShow = false;
	private boolean showtxt = true;
	private int tt = 1;
	private ImageView imageView;
	private View inflate;
	/**
	 * The Timer fires on its own thread, so it sends message 2 here to hide the hint and swap the
	 * button animation on the main thread.
	 */
	private Handler newhandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			if(msg.what == 2)
			{
				result_tishill.setVisibility(View.GONE); //不显示
				resultTSShow = false;
				
				Glide.with(ResultActivity.this).load(R.drawable.anniuleft).asGif() .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
					
			};
		}
	};
	
	/**
	 * For fullscreen video, the WebView is swapped in its parent for the view the page supplies. A
	 * second show request while one is active is answered by hiding the current one and returning.
	 */
	private WebChromeClient mChromeClient =new WebChromeClient() {  

		private CustomViewCallback   myCallback = null;  

		@Override  

		public void onShowCustomView(View view, CustomViewCallback callback) {  

			if (myCallback != null) {  

				myCallback.onCustomViewHidden();  

				myCallback = null;  

				return;  

			}  


			// The custom view takes the WebView's place in the same parent; onHideCustomView and
			// the teardown code reverse this by checking myView.
			ViewGroup parent = (ViewGroup) webView.getParent();  

			parent.removeView(webView);  

			parent.addView(view);  

			myView = view;  

			myCallback = callback;  

			mChromeClient =this;  

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}  


		@Override  

		public void onHideCustomView() {  

			// Hiding notifies the stored callback and puts the WebView back, but only when a
			// custom view is actually shown.
			if (myView != null) {  

				if(myCallback !=null)
				{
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

	/**
	 * Shows the scroll text only for non-web results, opens the hint panel, adds the animated
	 * floating button and schedules the hint to auto-hide after five seconds. A tap on the button
	 * toggles the panel and cancels the auto-hide.
	 */
	public void ShowTiShiTxt()
	{
		if(bShowwebview)
		{
			scrollView1.setVisibility(View.GONE);
		}
		else
		{
			scrollView1.setVisibility(View.VISIBLE);
		}
		resultTSShow = true;
		result_tishill.setVisibility(View.VISIBLE);
		resultTSText.setText("    提示：防伪标签方框内添加的颗粒等形状的物体，在晃动观察时应具有彩色的金属光泽，手摸有凹凸感，颗粒物体可以从标签中分离出来，每一枚标签中的颗粒分布及形态都不一样，非印刷的平面图案，否则，则是假冒标识。");
		final RelativeLayout layout = (RelativeLayout) inflate;

		// The floating button is added to the inflated root, and onDestroy removes it through
		// CustomDragView.removeview.
		imageView = CustomDragView.addFloatDragView(this, layout);
		Glide.with(this).load(R.drawable.anniu).asGif() .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(resultTSShow)
				{
					result_tishill.setVisibility(View.GONE); //不显示
					showtxt = false;
					resultTSShow = false;
					Glide.with(ResultActivity.this).load(R.drawable.anniuleft).asGif() .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
					
				}
				else
				{
					result_tishill.setVisibility(View.VISIBLE); //显示
					resultTSShow = true;
					showtxt = false;
					Glide.with(ResultActivity.this).load(R.drawable.anniu).asGif() .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
				}

			}
		});

		// The timer only posts through newhandler, because its thread may not touch views.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if(showtxt)
				{
					newhandler.sendEmptyMessage(2);  
				}
			}
		}, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing showtxt stops a still-pending timer from posting after destruction.
		showtxt = false;
		mp.release();
		RelativeLayout remove = (RelativeLayout)inflate;
		CustomDragView.removeview(remove);

	}

	/**
	 * Configures the result WebView, which stays hidden until setResultYes posts a page into it.
	 * The client keeps one loading dialog per page, enables sharing once a titled page loads, and
	 * tries to play a matching MP3. It also sends links to the dialer or to WebShowActivity and
	 * exposes this activity to page scripts.
	 */
	public void InitWebView()
	{      
		webView = (WebView)findViewById(R.id.webView1);
		webView.setVisibility(View.GONE); //不显示      
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);     

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each page start replaces any earlier loading dialog, so redirects do not stack
				// dialogs.
				if(progressDialog1 != null)
					progressDialog1.dismiss();
				progressDialog1 = ProgressDialog.show(ResultActivity.this, "", "数据加载中，请稍等...", true, false); 
			}
			@Override
			public void onPageFinished(WebView view, String url) {

				progressDialog1.dismiss();
				strWebTitle = view.getTitle();
				// A title longer than one character marks the page as loaded and enables sharing.
				if(strWebTitle.length() > 1)
				{
					bShowResultOK = true;//网页已下载完毕再分享有效
					bShowwebview = true;//网页已下载完毕才分享有效
				}
				else
				{
					bShowResultOK = false;//网页已下载完毕再分享有效
				}
				
				//MP3播放区域，需要进行url的分析
				int iNum = url.lastIndexOf("/");//获得最后一个斜杠的位置
				int iNumend = url.lastIndexOf(".");
				
				// The music file is named after the page: a URL ending in "/check.jsp" maps to
				// "/check_mp3.mp3" under the server's music folder.
				if(iNum >= 0 && iNumend >= 0)
				{
					String strMp3Url = "http://jb.vendor.example:90/zzserver/css/music"+url.substring(iNum, iNumend);
					final String strMp3 = strMp3Url + "_mp3.mp3";
					new Thread(new Runnable() {
						public void run() {
					// The probe and prepare both block on the network, so they run on a new
					// thread; mpState becomes 1 only after start succeeds.
					if(FileIsExist(strMp3))
					{
						try {  
                            mp.setDataSource(strMp3);                //音频的地址  
                            mp.prepare();  
                            mp.start(); //播放音频 
                            mpState = 1; 
                        } catch (IllegalArgumentException e) {  
                            e.printStackTrace();  
                        } catch (IllegalStateException e) {  
                            e.printStackTrace();  
                        } catch (IOException e) {  
                            e.printStackTrace();  
                        }  
						 
					}
						}
					}).start();
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
				// Links starting with "tel" open the dialer. Any other link opens in
				// WebShowActivity. Returning true keeps this WebView on the current page. The URL
				// must have at least three characters for the substring.
				if (url.substring(0, 3).matches("tel")) {         
					Uri uri = Uri.parse(url);         
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);         
					intent.setData(uri);
					startActivity(intent);         
				}
				else
				{
				 Intent intent = new Intent(ResultActivity.this,WebShowActivity.class);
					
					intent.putExtra("strUrl", url);
					startActivity(intent);
				}
				return true;
			}
		});

		webView.setWebChromeClient(mChromeClient);  

		WebSettings webSettings = webView.getSettings();  
		
		// Page scripts need JavaScript to reach the seldeliaApp bridge added below.
		webSettings.setJavaScriptEnabled(true);//设置可以支持js代码
		webSettings.setPluginState(WebSettings.PluginState.ON); //可以开启插件支持。

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//可以支持打开新窗口
		webSettings.setAllowFileAccess(true); // 设置可以访问文件
		webSettings.setUseWideViewPort(true); //设置支持viewport
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true); //可以支持缩放
		webSettings.setSupportZoom(true); //可以支持缩放

		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// From API 17 on, pages can call only the methods marked @JavascriptInterface, such as
		// getCodeByScan.
		webView.addJavascriptInterface(this,"seldeliaApp");
	}
	

	/**
	 * Called from page script: remembers the box code and base URL, then opens CaptureActivity
	 * with request code 11 so that onActivityResult can post the scanned value back into the page.
	 */
	@JavascriptInterface
	public void getCodeByScan(final String boxcode,final String url){
		UURL = url;
		bboxcode = boxcode;
		Intent openCameraIntent = new Intent(ResultActivity.this,CaptureActivity.class);
		startActivityForResult(openCameraIntent, 11);
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		// Request 11 is the scan started by getCodeByScan; every other result is handed to the
		// Tencent SDK so its share listeners receive callbacks.
		if(requestCode == 11)
		{
			if(resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				// The activation page is posted only when the script-supplied URL has the same
				// host as the loaded result page. For a UURL ending in "/app/", it posts to
				// "/app/apppage/jihuo.jsp" with boxcode and imei set to the scanned text.
				if(strResultUrl != null && TextUtils.equals(Uri.parse(UURL).getHost(), Uri.parse(strResultUrl).getHost()))
					webView.postUrl(UURL+"apppage/jihuo.jsp",EncodingUtils.getBytes("boxcode=" + bboxcode + "&imei="+ scanResult, "UTF-8"));
			}
		}
		else
		{
			Tencent.onActivityResultData(requestCode,resultCode,data,new BaseUiListenter());
		}
	}   


	/**
	 * Treats a URL as present when a GET opens its input stream. HttpURLConnection throws for
	 * error statuses such as 404, so those return false. No timeout is set and the call blocks, so
	 * callers run it off the main thread.
	 */
	public boolean FileIsExist(String strUrl)
	{
		try {  
			URL url = new URL(strUrl);  
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			InputStream is = conn.getInputStream();
			is.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {  

		}  
		return false;

	}
	@Override
	protected void onPause() {
		// Music is paused only while playing, so onResume can restart exactly what was paused.
		if(mp != null)
        {
			if(mpState == 1)
			{
				mp.pause();
				mpState = 2; 
			}
            
        }
		if(bShowwebview)
		{
			
			// A destroyed WebView must not be paused; the fullscreen view is folded back before
			// pausing.
			if(bWebviewDestroy == false)
			{
				if (myView != null) {
					ViewGroup parent = (ViewGroup) myView.getParent();
					parent.removeView(myView);
					parent.addView(webView);
					myView = null;
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					webView.onPause();
			}
		}
		
		super.onPause();
	}
	@Override
	protected void onResume() {
		
		if(mp != null)
        {
			// Playback restarts only if onPause paused it.
			if(mpState == 2)
			{
				mp.start();
				mpState = 1; 
			}
            
        }
		if(bShowwebview)
		{
			if(bWebviewDestroy == false)
			{
				if (myView != null) {
					ViewGroup parent = (ViewGroup) myView.getParent();
					parent.removeView(myView);
					parent.addView(webView);
					myView = null;
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					webView.onResume();
			}
		}
		
		super.onResume();
	}
	
	/**
	 * With a null type, the id is just the current milliseconds; otherwise the type is used as a
	 * prefix.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	/**
	 * Asks the WeChat API object held by AppManager whether the client is installed; callers only
	 * warn when it is not.
	 */
	private boolean IsInstallWX() {
		return AppManager.getAppManager().api.isWXAppInstalled();
	}


}
