/*
 * Carries a bitmap, raw result bytes and a result string. getUploadStr returns the string's bytes,
 * in the platform default charset, encoded as Base64.
 */
package com.seldelia.mls.bean;

import android.graphics.Bitmap;

import com.seldelia.mls.util.Base64;

// 传递参数
public class ResultParam {
	private Bitmap bitmap;
	private byte[] result;
	private String retString;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getResultString() {
		return retString;
	}

	public void setResult(byte[] result) {
		this.result = result;
	}

	public void setResultString(String result) {
		this.retString = result;
	}

	public String getUploadStr() {

		return Base64.encodeBytes(retString.getBytes());

	}
}
