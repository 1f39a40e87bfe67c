/*
 * Owns the single open camera and runs a focus-then-capture loop that hands one preview frame per
 * focus to the decode thread. init creates the shared instance and records the capture mode, and
 * openDriver opens the camera and applies that mode. startPreview must run before requestAutoFocus
 * does anything. Each focus completion re-sends the caller's message after 1500 ms, and the
 * reading flag lets only one frame through until startDecode re-arms it. The exposure methods step
 * the compensation by one within the camera's range.
 */
package com.seldelia.mls.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.seldelia.mls.R;
import com.seldelia.mls.decoding.DecodeThread;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理: 打开预览, 对焦, 把预览帧交给解码线程, 调整拍摄模式和曝光补偿
 */
public final class CameraManager {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
	private static CameraManager cameraManager;

	private Camera camera;
	private int mode;
	private int previewWidth;
	private int previewHeight;
	private boolean previewing;
	/**
	 * True when the next focus completion should capture a frame. It is cleared once a frame is
	 * taken and set again by startPreview or startDecode.
	 */
	private boolean reading = true;

	public static void init(Context context, int mode) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		// The mode is updated on every call, but an already open camera keeps its parameters until
		// setParam is called.
		cameraManager.mode = mode;
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager() {
	}

	/**
	 * 打开相机并把预览显示到 holder 上; 相机不可用时返回 false
	 */
	public boolean openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			// Camera.open() gives null when the device has no back-facing camera.
			if (camera == null) {
				return false;
			}
			camera.setPreviewDisplay(holder);
			setParam(mode);
			// Read after setParam, so the stored size is the one the decoder will receive; the
			// decode message carries these values as width and height.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
		return true;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
			reading = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Drops any pending frame callback before preview stops.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * 对焦; 对焦完成后把 message 发回 handler, 读取开启时再把一帧预览交给解码线程
	 */
	public void requestAutoFocus(final Handler handler, final int message, final DecodeThread decodeThread) {
		if (camera == null || !previewing) {
			return;
		}
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera cam) {
				// Rescheduled whether or not focus succeeded, which keeps the focus loop running
				// at 1.5 s intervals.
				handler.sendEmptyMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
				if (reading && previewing) {
					// Cleared before the callback is registered, so later focus cycles skip
					// capture until startDecode; the one-shot callback delivers exactly one frame.
					reading = false;
					cam.setOneShotPreviewCallback(new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera c) {
							Handler decodeHandler = decodeThread.getHandler();
							// arg1 and arg2 carry the preview size; getHandler blocks until the
							// decode thread's looper is ready.
							decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
						}
					});
				}
			}
		});
	}

	/**
	 * 重新开启读取, 下一次对焦后读取下一帧
	 */
	public void startDecode() {
		reading = true;
	}

	/**
	 * 模式0: 自动对焦; 模式1: 微距对焦, 用于近距离拍摄标签
	 */
	public void setParam(int mode) {
		this.mode = mode;
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		// Any mode other than 0 selects macro, and a focus mode the camera does not support is
		// skipped rather than set. Exposure compensation is reset to 0 on every call.
		String focus = mode == 0 ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_MACRO;
		List<String> modes = p.getSupportedFocusModes();
		if (modes != null && modes.contains(focus)) {
			p.setFocusMode(focus);
		}
		p.setExposureCompensation(0);
		camera.setParameters(p);
	}

	/**
	 * 找不到标签时提高曝光补偿
	 */
	public void CheckInitExposureData() {
		changeExposure(1);
	}

	/**
	 * 标签过亮时降低曝光补偿
	 */
	public void LowerExposureData() {
		changeExposure(-1);
	}

	private void changeExposure(int step) {
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		int value = p.getExposureCompensation() + step;
		// Out-of-range steps are ignored. Example: with a range of -2..2 and the value already at
		// 2, raising asks for 3 and nothing changes.
		if (value >= p.getMinExposureCompensation() && value <= p.getMaxExposureCompensation()) {
			p.setExposureCompensation(value);
			camera.setParameters(p);
		}
	}
}
