/*
 * Turns a bitmap into an 8-bit grayscale buffer and passes it to the native CodeDecode routine
 * from the CodeDecJni library. It returns the decoded text, the raw code bytes and the located
 * finder points.
 */
package com.torletro;

import android.graphics.Bitmap;
import android.util.Log;

public class CodeDecJni {
	 static {
	        System.loadLibrary("CodeDecJni");//载入所需的so库,这里为CodeDecJni.so
	    }

	    public native boolean CodeDecode(byte[] RData,int H,int L,int [] pointData,byte[] CodeData,byte[] recomData);
	    public native String unimplementedEpassDecode();//未实现的句柄
	    
    public Object[] decode(Bitmap mBmpCode) {
    	// H holds the width and L the height; getPixels fills the buffer row by row with stride H,
    	// so pixel x=i, y=j sits at j*H+i.
    	int H = mBmpCode.getWidth();
		int L = mBmpCode.getHeight();
		int[] buffer = new int[H*L];
		mBmpCode.getPixels(buffer, 0, H, 0, 0, H, L);
		// Each gray value is the mean of blue, green and red with alpha dropped, e.g. 0xFF102030
		// gives (48+32+16)/3 = 32.
		byte[] RData = new byte[H*L];
		// 灰度值为 RGB 三个分量的平均值
		for(int i=0;i<H;i++)
		{
			for(int j=0;j<L;j++)
				RData[j*H+i]=(byte) (((buffer[j*H+i]&0xFF) + ((buffer[j*H+i] >> 8)&0xFF) + ((buffer[j*H+i] >> 16)&0xFF))/3);
		}

		byte[] recomData = new byte[H*L];
		int [] pointData = new int[20];//二维码的标定点，即三个大方框和小方框的位置
		byte[] CodeData = new byte[256];
		boolean flag = CodeDecode(RData, H, L, pointData, CodeData, recomData);
		String CodeStr="";
		if(flag == true)//如果解码成功，字符串从CodeData读取
		{
			// All 256 bytes are converted, so unused trailing zero bytes stay in the string.
			CodeStr = new String(CodeData);
			Log.d("aaaaaaaaaaaaaa", "成功"+CodeStr);
		}
		// On failure arr[0] is the empty string, but both arrays are still returned as filled by
		// the native call.
		Object[] arr=new Object[3];
		arr[0]=CodeStr;
		arr[1]=CodeData;
		arr[2]=pointData;
		return arr;
    }
    

}
