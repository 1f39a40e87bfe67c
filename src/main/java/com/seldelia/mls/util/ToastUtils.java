package com.seldelia.mls.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具; duration 0 为短, 1 为长
 */
public class ToastUtils {

	public static void makeToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void makeToast(Context context, int resId, int duration) {
		makeToast(context, context.getString(resId), duration);
	}
}
