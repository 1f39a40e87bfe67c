package com.seldelia.mls.imageutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * 图像处理类, 用于RGB图像到YUV图像的数据转换 和 Drawable到Bitmap图像数据的转换
 * 
 */
public class ImageUtils {

	/**
	 * Drawable转Bitmap, 底色为白色
	 * 
	 * @param drawable
	 * @return Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, mPaint);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 获取Bitmap对应的Yuv数据, 转换后回收Bitmap
	 * 
	 * @param width
	 *            图像宽
	 * @param height
	 *            图像高
	 * @param btm
	 *            Bitmap
	 * @return Yuv图像数据
	 */
	public static byte[] getYUV420sp(int width, int height, Bitmap btm) {
		// Bitmap-> RGB数据
		int size = width * height;
		int[] pixels = new int[size];
		btm.getPixels(pixels, 0, width, 0, 0, width, height);

		// RGB -> YUV
		// 奇数宽高时色度按向上取整的行列数存放
		byte[] argb2yuv = new byte[size + (width + 1) / 2 * ((height + 1) / 2) * 2];
		encodeYUV420SP(argb2yuv, pixels, width, height);

		// 释放
		btm.recycle();

		return argb2yuv;
	}

	/**
	 * YUV数据转换，RGB->YUV420SP
	 * 
	 * @param yuv420sp
	 *            YUV数组
	 * @param argb
	 *            图像数据
	 * @param width
	 *            图像宽
	 * @param height
	 *            图像高
	 */
	private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width,
			int height) {
		final int frameSize = width * height;

		int yIndex = 0;
		int uvIndex = frameSize;
		int R, G, B, Y, U, V;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {

				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;

				// well known RGB to YUV algorithm
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				// NV21 has a plane of Y and interleaved planes of VU each
				// sampled by a factor of 2
				// meaning for every 4 Y pixels there are 1 V and 1 U. Note the
				// sampling is every other
				// pixel AND every other scanline.
				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0
						: ((Y > 255) ? 255 : Y));
				if (j % 2 == 0 && i % 2 == 0) {
					yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0
							: ((V > 255) ? 255 : V));
					yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0
							: ((U > 255) ? 255 : U));
				}

				index++;
			}
		}
	}

}
