/*
 * Shows a toast at once, from text or from a string resource; the resource overload resolves the
 * text and delegates, so both behave the same.
 */
package com.seldelia.mls.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具; duration 为 Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
 */
public class ToastUtils {

	public static void makeToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void makeToast(Context context, int resId, int duration) {
		makeToast(context, context.getString(resId), duration);
	}
}
