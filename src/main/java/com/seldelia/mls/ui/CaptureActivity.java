/*
 * Runs the camera capture screen. It keeps the screen on, opens the camera preview on a
 * SurfaceView with the torch lit and brightness at full, and tracks the ambient light sensor and
 * location while resumed. The capture mode ParamType is loaded from mode.txt in an
 * external-storage folder at start, changed by the button or by the viewfinder's context menu, and
 * pushed to CameraManager. Camera setup waits for the surface: onResume opens the camera directly
 * when hasSurface is already true, and otherwise registers this class as the holder callback so
 * surfaceCreated can do it. onPause stops the sensor, location, decode handler and camera driver
 * in that order, and onResume starts them again.
 */
package com.seldelia.mls.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.seldelia.mls.AppManager;
import com.seldelia.mls.R;
import com.seldelia.mls.camera.CameraManager;
import com.seldelia.mls.decoding.CaptureActivityHandler;
import com.seldelia.mls.view.ViewfinderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 拍摄界面: 相机预览, 拍摄模式切换, 光线传感器和定位的开关
 */
public class CaptureActivity extends Activity implements
		SurfaceHolder.Callback {
	/**
	 * Mode toggle button; ParamType 0 shows the capturemode2 label and 1 shows capturemode1.
	 */
	Button MS1Btn ;
	/**
	 * Current capture mode. The button and the menu set it to 0 or 1, and it defaults to 1 when
	 * mode.txt can't be read.
	 */
	int ParamType;
	/**
	 * Menu item ids: ITEM1 maps to mode 0 and ITEM2 to mode 1 in onContextItemSelected.
	 */
	private static final int ITEM1=1;
	private static final int ITEM2=2;
	/**
	 * Created in initCamera once the camera opens, and nulled in onPause after quitSynchronously,
	 * so getHandler returns null before the first open and while paused.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True from surfaceCreated until surfaceDestroyed. onResume uses it to decide whether to open
	 * the camera now or wait for the callback.
	 */
	private boolean hasSurface;
	private Camera camera;
	/**
	 * Set by a context-menu choice and consumed by checkModeSwitch, which saves and applies the
	 * mode. The button path clears it because it applies its mode right away.
	 */
	boolean  bswitchMode=false;
	SensorManager sm=null;
	/**
	 * Keeps the decode_lightless message to one per activity instance rather than one per resume.
	 */
	boolean bShowLightMsg=false;

	/**
	 * Reads all of mode.txt using available() as the length and decodes it with the platform
	 * default charset. It returns null on any failure, such as a missing file, and onCreate treats
	 * null as mode 1.
	 */
	String ReadMode(){
		
		File sdCardDir = new File(Environment
				.getExternalStorageDirectory(), "zznew");
		  
			File saveFile = new File(sdCardDir, "mode.txt");

			String readData;
			try {
				FileInputStream in = new FileInputStream(saveFile);
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				in.close();
				readData = new String(buffer);
			} catch (Exception e) {

				e.printStackTrace();
				return null;
			}
		return readData;
	}
	
	/**
	 * Overwrites mode.txt with the bytes of content and returns false on any failure. For example,
	 * it fails when the zznew directory does not exist, because it is not created here.
	 */
	boolean WriteMode(String content){
	    
		File sdCardDir = new File(Environment
				.getExternalStorageDirectory(), "zznew");
	
		File saveFile = new File(sdCardDir, "mode.txt");

		try {
			FileOutputStream outStream = new FileOutputStream(saveFile);
			outStream.write(content.getBytes());
			outStream.close();
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.capture);
		
		//防止屏幕锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		MS1Btn= (Button) this.findViewById(R.id.btnms1);
		MS1Btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The button flips the mode and applies it to CameraManager at once. Unlike
				// checkModeSwitch, it does not write mode.txt, so the next launch still reads the
				// last saved mode.
				if(ParamType==0){
					ParamType=1;
				}
				else{
					ParamType=0;
				}
				
				bswitchMode=false;
				CameraManager.get().setParam(ParamType);
				if(ParamType==0){
					MS1Btn.setText(R.string.capturemode2);
				}
				else{
					MS1Btn.setText(R.string.capturemode1);
				}
			}
				});
		
		hasSurface = false;
		
		// parseInt accepts only a bare integer. WriteMode stores exactly
		// String.valueOf(ParamType), e.g. "0", which parses back to 0.
		String strContent=ReadMode();
		if(strContent==null){
			ParamType=1;
		}
		else{
			ParamType=Integer.parseInt(strContent);
		}
		
		if(ParamType==0){
			MS1Btn.setText(R.string.capturemode2);
		}
		else{
			MS1Btn.setText(R.string.capturemode1);
		}
		
		// CameraManager must be initialised with the starting mode here, before onResume or
		// surfaceCreated open the driver through CameraManager.get().
		CameraManager.init(getApplication(), ParamType);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		// Long-pressing the viewfinder opens the mode menu built in onCreateContextMenu.
		registerForContextMenu(viewfinderView);

	}
	
	@Override  
    public void onCreateContextMenu(ContextMenu menu, View v,  
            ContextMenu.ContextMenuInfo menuInfo) {  
		// The item for the current mode is disabled, so only the other mode can be chosen.
		if(ParamType==0){
			menu.add(0, ITEM1, 0, "模式1").setEnabled(false);
			menu.add(0, ITEM2, 0, "模式2").setEnabled(true);
		}
		else{
			menu.add(0, ITEM1, 0, "模式1").setEnabled(true);
			menu.add(0, ITEM2, 0, "模式2").setEnabled(false);
		}
    }  
    @Override  
    public boolean onContextItemSelected(MenuItem item) {  
    	
    	int nCurClickItemIndex=-1;
        switch (item.getItemId()) {  
        case ITEM1:  
        	{nCurClickItemIndex=0;
            break;}  
        case ITEM2: {
        	nCurClickItemIndex=1;
            break;  }  
        default:  
            break;  
            
        }  
       
        // 模式变化后由checkModeSwitch()生效
        if(ParamType!=nCurClickItemIndex){
        	// The choice is only recorded here. Example: in mode 1, picking ITEM1 gives
        	// nCurClickItemIndex 0, so ParamType becomes 0 and bswitchMode stays true until
        	// checkModeSwitch writes "0" and applies it.
        	bswitchMode=true;
        	ParamType=nCurClickItemIndex;
        	
        }
        
       
		return true;  
    }  
   
    
    /**
     * Consumes a pending menu switch by saving it to mode.txt, applying it to CameraManager and
     * relabelling the button, then returns true. With nothing pending it returns false. It sets
     * button text, so it must run on the UI thread.
     */
    public boolean checkModeSwitch(){
    	
    	if(bswitchMode==true){
    		bswitchMode=false;
    		WriteMode(String.valueOf(ParamType));
    		CameraManager.get().setParam(ParamType);
    		if(ParamType==0){
	    		MS1Btn.setText(R.string.capturemode2);
			}
			else{
				MS1Btn.setText(R.string.capturemode1);
			}
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Passes each reading to AppManager; for a TYPE_LIGHT sensor, values[0] is the ambient light
	 * level in lux.
	 */
	SensorEventListener lst = new SensorEventListener(){
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] px = event.values;
			AppManager.getAppManager().setCurLightData(px[0]);
		}
	};
	

  
	@Override
	protected void onResume() {
		// 传感器管理者 
		 sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		// //获取光线感应器
		 List<Sensor> list = sm.getSensorList(Sensor.TYPE_LIGHT);
		 // Devices with no light sensor skip registration, and no light readings reach AppManager.
		 if (list != null && list.size() > 0)
		 {
		   //注册事件回调, 传入获取的光线传感器, 采样频率为SENSOR_DELAY_UI
		  sm.registerListener(lst, list.get(0), SensorManager.SENSOR_DELAY_UI);
		 }
		 
		 //还要检测是否正常开启定位
		 if(AppManager.getAppManager().location!=null){
			 // Location is restarted only when it is not already marked as started.
			 if(AppManager.getAppManager().location.bLocation==false){
				 AppManager.getAppManager().location.startlocate();
			 }
		 }
		
		super.onResume();

		// handler is null after any onPause, so this only runs when onResume comes while a handler
		// is still alive.
		if (handler != null)
			handler.resumethread();
		
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
			
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// Camera preview needed push buffers on older Android versions; newer versions set
			// this type automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		// 传感器管理者 
		 if(sm!=null){
			 sm.unregisterListener(lst);
		 }
		 
		 if(AppManager.getAppManager().location!=null){
			 AppManager.getAppManager().location.stoplocate();
		 }
		super.onPause();
		if (handler != null) {
			// The handler is stopped and nulled before the driver closes, so the next initCamera
			// builds a new one.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override  
    public  void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {  
        Log.d("SO_3", "surfaceChanged");  
    }  
  
    @Override  
    public  void surfaceCreated(SurfaceHolder holder) {  
        // The flag limits initCamera to one call per surface lifetime, even if surfaceCreated is
        // delivered again.
        if (!hasSurface) {  
            Log.d("SO_3", "surfaceCreated");      
            hasSurface = true;  
            initCamera(holder);  
     
        }  
    }  
  
    @Override  
    public  void surfaceDestroyed(SurfaceHolder holder) {  
        Log.d("SO_3", "surfaceDestroyed"); 
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera on a surface that no longer exists.
        hasSurface = false;  
    }  

	/**
	 * Initialize the camera.
	 * 
	 * @param surfaceHolder
	 *            The surface object which the camera will draw preview frames
	 *            into.
	 * @return false if the camera driver failed to open.
	 */
	// 初始化摄像头
	private boolean initCamera(SurfaceHolder surfaceHolder) {
		// An IOException or RuntimeException from openDriver counts as a failure to open, the same
		// as a false result.
		boolean bOpenCamera = true;
		try {
			
			// 打开视频预览
			bOpenCamera=CameraManager.get().openDriver(surfaceHolder);
			
		} catch (IOException ioe) {
			bOpenCamera=false;
			
		} catch (RuntimeException e) {
			bOpenCamera=false;
		}
		if(bOpenCamera){
			camera = CameraManager.get().getCamera();
			Camera.Parameters parameters = camera.getParameters();
			// Torch mode keeps the flash lit for the whole preview.
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//开启闪光灯
			
			try {
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				// 没有闪光灯的相机不接受手电筒模式
			}
			// Reading the mode back catches both a setParameters that threw and a camera with no
			// flash, for which getFlashMode returns null.
			String flashMode = camera.getParameters().getFlashMode();
			if(flashMode == null || !flashMode.endsWith(Camera.Parameters.FLASH_MODE_TORCH)){
				Toast.makeText(this,
						"开启闪关灯失败,请查看手机是否电量过低或故障", Toast.LENGTH_SHORT).show();
			}
		}
		
		
		
		Window window = getWindow();
		WindowManager.LayoutParams attr=window.getAttributes();
		// Forces this window's brightness to full while the activity is shown; it does not change
		// the system setting.
		attr.screenBrightness=WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		window.setAttributes(attr);
		
		if(!bOpenCamera){
			// On failure the driver is closed, the user is told, and the activity finishes without
			// ever creating a handler.
			CameraManager.get().closeDriver();
			
			//调用失败
			Toast.makeText(this, R.string.camera_close, Toast.LENGTH_LONG).show();
			this.finish();
			return false;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(CaptureActivity.this);
		}
		
		// 只发送一次光线提示消息
		if(bShowLightMsg==false){
			bShowLightMsg=true;
			// getHandler is non-null here because the handler was created just above.
			Message.obtain(getHandler(), R.id.decode_lightless).sendToTarget();
		}
			
		return true;

	}

	public void drawViewfinder() {//绘制预览视图
		viewfinderView.drawViewfinder();
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void handleDecode(Bitmap barcode) {
		viewfinderView.drawResultBitmap(barcode);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also stops location, ahead of the same call in onPause.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(AppManager.getAppManager().location!=null){
				AppManager.getAppManager().location.stoplocate();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
