/*
 * Runs its own looper that turns each preview frame into decoded QR text plus a label analysis,
 * and reports the outcome to the capture screen as messages. The camera side waits in getHandler
 * until run has created the handler, then posts decode messages carrying the NV21 bytes and the
 * frame size. decode converts the frame to a bitmap and calls the native decoder. It then returns
 * the text to a calling activity, refetches the code table, or maps the analysis result to one of
 * the screen's message ids. Every path except success, a calling activity and error 5 ends with
 * decode_failed.
 */
package com.seldelia.mls.decoding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.RenviRia.DataClass;
import com.RenviRia.DataPreProcess;
import com.seldelia.mls.AppManager;
import com.seldelia.mls.R;
import com.seldelia.mls.bean.ResultParam;
import com.seldelia.mls.ui.CaptureActivity;
import com.torletro.CodeDecJni;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程: 读取预览帧中的二维码和标签特征区, 把结果发回 CaptureActivityHandler
 */
public final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	/**
	 * Released once the handler exists, so getHandler does not return null after a normal start;
	 * an interrupt while waiting can still return null.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private final DataPreProcess dataProc;
	private Handler handler;

	public DecodeThread(CaptureActivity activity) {
		this.activity = activity;
		this.dataProc = new DataPreProcess(activity);
	}

	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					// Ends Looper.loop, which lets run and the thread finish.
					Looper.myLooper().quit();
				}
			}
		};
		handlerInitLatch.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		Bitmap frame = nv21ToBitmap(data, width, height);
		Object[] code = new CodeDecJni().decode(frame);
		// The native result holds the text at index 0, a byte array at 1 and an int array at 2;
		// the last two are passed on to the analysis.
		String text = ((String) code[0]).trim();
		int[] points = (int[]) code[2];
		if (text.length() == 0) {
			// 找到了二维码但内容为空
			if (points[11] != 0 || points[12] != 0) {
				// decode_test is sent in addition to decode_failed, and before it.
				send(R.id.decode_test, null);
			}
			send(R.id.decode_failed, null);
			return;
		}
		// 由其他页面调用扫码时, 把读到的二维码返回
		if (activity.getCallingActivity() != null) {
			final Intent result = new Intent().putExtra("result", text);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.setResult(Activity.RESULT_OK, result);
					activity.finish();
				}
			});
			return;
		}
		// Stays null when no code table is held, which sends the frame down the refetch path.
		DataClass rc = null;
		if (AppManager.getAppManager().GetUSBCodeData() != null) {
			rc = dataProc.AnayDecodeData(points, (byte[]) code[1], frame, width, height);
		}
		// Error -1 is handled like a missing table. The table is refetched on this thread before
		// the failure messages go out, so decoding pauses during the download.
		if (rc == null || rc.getErData() == -1) {
			rereadCodeData();
			send(R.id.decode_Rereadusb, null);
			send(R.id.decode_failed, null);
			return;
		}
		ResultParam param = new ResultParam();
		if (rc.getRet() == 1) {
			AppManager.getAppManager().setStrLBData(rc.getStrRet());
			param.setBitmap(rc.getRetBmp());
			// Example: QR text ABC with label data 0101 gives ABC;0101.
			param.setResultString(text + ";" + rc.getStrRet());
			send(R.id.decode_succeeded, param);
			return;
		}
		// 错误码的含义见 JudgeDCodeData
		switch (rc.getErData()) {
		case 1:
			send(R.id.decode_showmsg_labelsmall, null);
			break;
		case 2:
			send(R.id.decode_showmsg, null);
			break;
		case 3:
			send(R.id.decode_showmsg_labeledge, null);
			break;
		case 4:
			send(R.id.decode_showmsg1, null);
			break;
		case 5:
			// Error 5 passes the whole frame and the bare QR text, and returns without sending
			// decode_failed.
			param.setBitmap(frame);
			param.setResultString(text);
			send(R.id.decode_tishi, param);
			return;
		case 6:
			send(R.id.decode_NoFindLB, null);
			break;
		case 7:
			send(R.id.decode_FindLBNoRect, null);
			break;
		}
		send(R.id.decode_failed, null);
	}

	private void send(int what, Object obj) {
		// The screen's handler may be null; messages are then dropped.
		Handler target = activity.getHandler();
		if (target != null) {
			Message.obtain(target, what, obj).sendToTarget();
		}
	}

	/**
	 * 重新从服务器读取标签编码数据表
	 */
	private void rereadCodeData() {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(dataProc.GetUSBCodeData()).openStream()));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
		} catch (Exception e) {
			Log.d("DecodeThread", "reread code data failed: " + e);
		}
		// Stored even when the read failed, so a failed read leaves an empty or partial string
		// rather than null.
		AppManager.getAppManager().SetUSBCodeData(sb.toString());
	}

	/**
	 * NV21 预览帧转为 ARGB 图片
	 */
	static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
		// Expects NV21 data: width*height luma bytes followed by interleaved V/U pairs at half
		// resolution, width*height*3/2 bytes in all.
		int frameSize = width * height;
		int[] argb = new int[frameSize];
		for (int j = 0; j < height; j++) {
			// Each chroma row serves two luma rows and holds width bytes, which is width/2 V,U
			// pairs.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++) {
				int y = Math.max(0, (0xff & nv21[j * width + i]) - 16);
				// A new V,U pair is read at each even column and reused for the odd column that
				// follows.
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				// Fixed-point BT.601 conversion with coefficients scaled by 1024. Example: luma
				// 235 with both chroma bytes 128 gives y=219 and 1192*219=261048 for every
				// channel; dropping 10 bits gives 254 per channel, near white.
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				// The shifts move bits 10..17 of each 18-bit value into the red, green and blue
				// bytes.
				argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int x) {
		// 262143 is 2^18-1, the largest value whose top 8 bits fit one channel after the 10-bit
		// shift.
		return x < 0 ? 0 : (x > 262143 ? 262143 : x);
	}
}
