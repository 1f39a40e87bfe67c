/*
 * Carries one label analysis result to DecodeThread. DecodeThread checks erData for -1 first, then
 * checks ret for success, and otherwise reads erData as the error code that picks the screen's
 * message.
 */
package com.RenviRia;

import android.graphics.Bitmap;

/**
 * AnayDecodeData 的结果: ret 1 成功, 0 失败; erData 为失败的错误码; strRet 为读取到的标签数据; retBmp 为裁剪后的图片
 */
public class DataClass {
	private int ret;
	private int erData;
	private String strRet;
	private Bitmap retBmp;

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public int getErData() {
		return erData;
	}

	public void setErData(int erData) {
		this.erData = erData;
	}

	public String getStrRet() {
		return strRet;
	}

	public void setStrRet(String strRet) {
		this.strRet = strRet;
	}

	public Bitmap getRetBmp() {
		return retBmp;
	}

	public void setRetBmp(Bitmap retBmp) {
		this.retBmp = retBmp;
	}
}
