/*
 * Draws a centred square frame over the camera preview and darkens everything outside it. Once a
 * result image is set, it shows that image inside the frame.
 */
package com.seldelia.mls.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框: 预览上方居中的扫描区域, 区域外加暗; 读取成功后显示结果图片
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();
	private Bitmap resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The square's side is three quarters of the shorter edge. Example: 1080x1920 gives side
		// 810 and a frame from 135,555 to 945,1365.
		int side = Math.min(width, height) * 3 / 4;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

		paint.setStyle(Paint.Style.FILL);
		// The mask is darker while a result image is shown.
		paint.setColor(resultBitmap != null ? 0xB0000000 : 0x60000000);
		// Four bands cover the areas above, left of, right of and below the frame without
		// overlapping it.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		if (resultBitmap != null) {
			// The bitmap is scaled to fill the frame.
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(0xFF00C853);
			canvas.drawRect(frame, paint);
		}
	}

	public void drawViewfinder() {
		// Clearing the image brings back the empty green frame on the next draw.
		resultBitmap = null;
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
