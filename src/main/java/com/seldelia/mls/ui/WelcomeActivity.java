/*
 * Welcome screen whose button opens the scanner screen once location is reported OK, first
 * fetching the scan-code data if AppManager holds none. The fetch runs on a background thread that
 * reads the whole response from the URL DataPreProcess returns. That thread posts the body to a
 * main-thread handler, which caches it in AppManager and starts the scanner, or shows a network
 * toast if the body is empty.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.RenviRia.DataPreProcess;
import com.seldelia.mls.AppManager;
import com.seldelia.mls.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Android欢迎页面
 */
public class WelcomeActivity extends Activity {
	
	/**
	 * Created on the main thread, so handleMessage runs there and may show toasts and start
	 * activities.
	 */
	private Handler handler = new Handler() {
		
		
		
		public void handleMessage(android.os.Message msg) {
			// msg.obj is the string built by getNetData; read errors leave it empty rather than
			// null.
			String jsonStr = msg.obj.toString();
			// 读取失败时不保存, 下次点击重新读取
			if(jsonStr.length() == 0){
				Toast.makeText(WelcomeActivity.this, R.string.network_not_connected, Toast.LENGTH_LONG).show();
				return;
			}

			AppManager.getAppManager().SetUSBCodeData(jsonStr);
			
			Intent intent = new Intent(WelcomeActivity.this, CaptureActivity.class);
			startActivity(intent);
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		AppManager.getAppManager().addActivity(this);
		
		ImageView imageViewKnow = (ImageView) findViewById(R.id.imageKnow);
		imageViewKnow.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// A null location makes the click do nothing; a location that is not OK shows a
				// toast.
				if(AppManager.getAppManager().location!=null){
					if(AppManager.getAppManager().location.bLocationOK){
						
						if(AppManager.getAppManager().GetUSBCodeData()!=null){
							Intent intent = new Intent(WelcomeActivity.this, CaptureActivity.class);							
							startActivity(intent);
						}else {
							getNetData();
						}
					}else {
						Toast.makeText(WelcomeActivity.this, R.string.location_close, Toast.LENGTH_LONG).show();
					}					
				}				
			}
		});
	}
	
    public void getNetData(){
    	new Thread(){
			public void run() {
				DataPreProcess dataProc = new DataPreProcess();
				String str = dataProc.GetUSBCodeData();
				
				StringBuffer sb = new StringBuffer();
				BufferedReader in = null;
				try {
					URL url = new URL(str);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					
					in = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
					String line = "";
					// readLine drops line breaks, so the lines are joined with no separator.
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				String strData = sb.toString();
				
				// handleMessage never checks the what value of 1; the body string travels as
				// msg.obj.
				Message msg = handler.obtainMessage(1, strData);
				handler.sendMessage(msg);
			}
    	}.start();
    }
    
}
