/*
 * Bridges Android bitmaps to a native image library. Pixels are flattened into three bytes each
 * and handed to native routines that crop, rasterize or decode them, and the filled byte buffers
 * are packed back into ARGB bitmaps. BmpData and AnayDecodeData share this flatten, call and
 * rebuild path. AnayDecodeData also computes a crop box from the nos array and parses a
 * semicolon-separated point list before its native call. The static initializer must load the
 * library before any native method works, and the getters at the end only return strings from
 * native methods.
 */
package com.RenviRia;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.seldelia.mls.AppManager;
import com.seldelia.mls.ui.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataPreProcess {
	
	static{
		try{
			// A load failure is only logged, so the class still initializes, but any later native
			// call throws UnsatisfiedLinkError.
			System.loadLibrary("MyDataProcess");
		}catch(Throwable t)
		{
			Log.d("zzzzz","加载MyDataProcess库异常"+t.toString());	
		}
	}
	private final CaptureActivity activity;
	
	public DataPreProcess(CaptureActivity act){
		activity=act;
	}
	
	public DataPreProcess(){
		activity=null;
	}
	
	//保存数据到存储卡中
	public  void writeSDFile(String fileName, byte[] pixelsColor) {    
		// The zznew directory is not created here. If it is absent, opening the stream fails and
		// the FileNotFoundException is printed, so no file is written.
		File root = Environment.getExternalStorageDirectory();    
		File dir=new File(root,"zznew");
	    File zz = new File(dir, fileName);    
	   
	    try (FileOutputStream outStream = new FileOutputStream(zz)) {
	        outStream.write(pixelsColor);    
	    } catch (FileNotFoundException e1) {
	        e1.printStackTrace();    
	    } catch (IOException e2) {    
	        e2.printStackTrace();    
	    }    
	}    
	
	public static int convertByteToInt(byte b )
	{
		// Rebuilds the unsigned value 0..255 from a signed byte. For (byte)0xA3 = -93, the low
		// nibble is 3 and the arithmetic shift gives -6, whose low nibble is 10, so the result is
		// 3 + 10*16 = 163.
		return (b & 0x0F) + ((b >> 4) & 0x0F) * 16;
	}	
	
	public static int[] converByteToColor(byte[] bArr)
	{
		
		//转换成颜色
		int[] pixelColor;
		// Empty input returns null, and a length that is not a multiple of 3 gets one extra int.
		if(bArr.length == 0)
			return null;
		else if(bArr.length % 3 == 0)
			pixelColor = new int[bArr.length / 3];
		else
			pixelColor = new int[bArr.length / 3 + 1];	
		
		// In the partial case, whole triples become pixels with the first byte in the red position
		// and the extra slot is opaque black. For example, 7 bytes give two pixels from bytes 0-5,
		// byte 6 is ignored, and the third pixel is 0xFF000000.
		if(pixelColor.length * 3 != bArr.length)
		{			
			for (int i = 0; i < pixelColor.length - 1; i++) 
			{ 
				 int r = convertByteToInt(bArr[3 * i]);
				 int g = convertByteToInt(bArr[3 * i + 1]);
				 int b = convertByteToInt(bArr[3 * i + 2]);
				 pixelColor[i] = (0xFF << 24) | (r << 16) | (g << 8) | b; 
			}
			 pixelColor[pixelColor.length - 1] = 0xFF000000;
		}
		else
		{
			// The exact case puts the first byte of each triple in the lowest byte, which reverses
			// the B,G,R order built by the two bitmap methods. Bytes 0x10,0x20,0x30 give
			// 0xFF302010.
			for (int i = 0; i < pixelColor.length ; i++) 
			{ 
				 int r = convertByteToInt(bArr[3 * i]);
				 int g = convertByteToInt(bArr[3 * i + 1]);
				 int b = convertByteToInt(bArr[3 * i + 2]);
				 pixelColor[i] = (0xFF << 24) | (b << 16) | (g << 8) | r; 
				
			}
		}
		return pixelColor;
	}	
	
	//功数功能：将图像去边框后转换为带字城的栅格图象
	public Bitmap  BmpData(Bitmap bitmap, int botRx, int botRy,boolean bDouble){		
		int wid = bitmap.getWidth();
		int hei = bitmap.getHeight();

		int[] pixels = new int[wid * hei];		
		bitmap.getPixels(pixels, 0, wid, 0, 0, wid, hei);

		int outWidth,outHeight;
		byte[] bArr = new byte[wid * hei * 3];
		int pos = 0;
		
		for (int y = 0; y < hei; y++)
			for (int x = 0; x < wid; x++){
	            // Each ARGB pixel is split row by row into blue, green and red bytes, and alpha is
	            // dropped.
	            bArr[pos] = (byte) (pixels[y * wid + x] & 0xFF);
	            pos++;
	            bArr[pos] = (byte) ((pixels[y * wid + x] >> 8) & 0xFF);
	            pos++;
	            bArr[pos] = (byte) ((pixels[y * wid + x] >> 16) & 0xFF);
	            pos++;
			}
		
		// Without bDouble the native output is botRx+40 by botRy+40, so 200,100 gives 240x140.
		// With bDouble it keeps the input size. tempA must match these dimensions because the
		// result bitmap is built with them.
		if(bDouble == false)
		{
			outWidth = botRx + 40;
			outHeight = botRy + 40;
		}
		else
		{
			outWidth = wid;
			outHeight = hei;
		}
		
		int[] pixelColor;
		byte[] tempA = new byte[outWidth * outHeight * 3];
		
		Log.d("SO_1", "Befor MyBmpProcess");
		Log.d("SO_1", String.valueOf(wid));
		Log.d("SO_1", String.valueOf(hei));
		Log.d("SO_1", String.valueOf(botRx));
		Log.d("SO_1", String.valueOf(botRy));
		Log.d("SO_1", String.valueOf(bDouble));
		Log.d("SO_1", new String(tempA));
		Log.d("SO_1", new String(bArr));
		// The native call fills tempA, and its boolean result is ignored.
		MyBmpProcess(bArr, wid, hei, botRx, botRy, bDouble, tempA);
		Log.d("SO_1", "After MyBmpProcess");
			
		pixelColor = converByteToColor(tempA);		
		
		Bitmap retBmp = Bitmap.createBitmap(pixelColor, outWidth, outHeight, Bitmap.Config.ARGB_8888);
		return retBmp;
	}

	//功能：定位边框,得到编码的数据点信息并输出图片供后续处理
	public DataClass AnayDecodeData(int[] nos,byte[] effCDPos, Bitmap bitmap,int botRx, int botRy){
		DataClass rRetClass = new DataClass();
		String strData;
		
		int wid = bitmap.getWidth();
		int hei = bitmap.getHeight();

		int[] pixels = new int[wid * hei];		
		bitmap.getPixels(pixels, 0, wid, 0, 0, wid, hei);

		byte[] bArr = new byte[wid * hei * 3];
		int pos = 0;
		
		for (int y = 0; y < hei; y++)
			for (int x = 0; x < wid; x++){
	            bArr[pos] = (byte) (pixels[y * wid + x] & 0xFF);
	            pos++;
	            bArr[pos] = (byte) ((pixels[y * wid + x] >> 8) & 0xFF);
	            pos++;
	            bArr[pos] = (byte) ((pixels[y * wid + x] >> 16) & 0xFF);
	            pos++;
			}
		
		
		//计算编码的定位边框
		int xLeft1, yLeft1, xRight1, yRight1;
		int i;
		int xMinOdd,xMaxOdd,yMinEven,yMaxEven;
		
		//查找边界点（记录下标）
		xMinOdd=11;
		yMinEven=12;
		xMaxOdd=11;
		yMaxEven=12;
		
		for(i=13;i<19;i++){
			if((i%2)==0){
				if(nos[yMinEven]>nos[i])
					yMinEven=i;
				if(nos[yMaxEven]<nos[i])
					yMaxEven=i;
			}
			if((i%2)==1){
				if(nos[xMinOdd]>nos[i])
					xMinOdd=i;
				if(nos[xMaxOdd]<nos[i])
					xMaxOdd=i;
			}
		}
		
		xLeft1 = nos[xMinOdd];
		yLeft1 = nos[yMinEven];
		xRight1 = nos[xMaxOdd];
		yRight1 = nos[yMaxEven];		
		
		int xLRatio, yLRatio;
		int xRRatio, yRRatio;
		int xLeft2, yLeft2, xRight2, yRight2;
		
		xLRatio = 12;
		yLRatio = 12;
		
		// The box is widened by 12 on every side, then its size is rounded down to a multiple of
		// 4. For example, xLeft1=100 and xRight1=300 give 88 and 312, a width of 225, trimmed to
		// 224.
		xLeft2 = xLeft1 - xLRatio;
		yLeft2 = yLeft1 - yLRatio;
		
		xRRatio = 12;
		yRRatio = 12;
		
		xRight2 = xRight1 + xRRatio;
		yRight2 = yRight1 + yRRatio;
		
		int aWidth2 = xRight2 - xLeft2 + 1;
		int aHeight2 = yRight2 - yLeft2 + 1;
		
		//宽高向下取整为4的倍数
		int x44,y44;
		x44=aWidth2%4;
		if(x44!=0)
			aWidth2=aWidth2 - x44;
		
		y44=aHeight2%4;
		if(y44!=0)
			aHeight2 =aHeight2 - y44;
		
		//处理边框
		if((yLeft2 + aHeight2) > bitmap.getHeight())
			aHeight2 = bitmap.getHeight() - yLeft2;
		// The origin is pushed to at least 1 and the size is cut to stay inside the bitmap. Height
		// is checked again after yLeft2 may have moved.
		if(yLeft2 <= 0)
			yLeft2 = 1;
		

		if(xLeft2 <= 0)
			xLeft2 = 1;	
		
		if((xLeft2 + aWidth2) >  bitmap.getWidth())
			aWidth2 = bitmap.getWidth() -  xLeft2  - 1;
		
		//y坐标出界
		if((yLeft2 + aHeight2) > bitmap.getHeight())
			aHeight2 = bitmap.getHeight()  - yLeft2  - 1;

		byte[] bArr2 = new byte[aWidth2 * aHeight2 * 3];
		//读取当前编码的数据点信息
		int totalN,ix;
		String nntemp="";
		String temp="";
		String tempN="";

		// The point list comes from AppManager, not from this object's getter. It holds a count,
		// then that many groups of five integers, each ending in ';'.
		nntemp = AppManager.getAppManager().GetUSBCodeData();

		i = nntemp.indexOf(";",0);
		// When there is no ';', the result reports error -1, ret 0 and a null string.
		if(i==-1){
			rRetClass.setErData(-1);
			rRetClass.setRet(0);
			rRetClass.setStrRet(null);
			return rRetClass;
		}
		tempN = nntemp.substring(0,i);
		temp = nntemp.substring(i+1,nntemp.length());
		totalN=Integer.parseInt(tempN);
		int cx[]=new int[totalN];
		int cy[]=new int[totalN];
		int cSup[]=new int[totalN];
		int cBitWeight[]=new int[totalN];
		int cTableNo[]=new int[totalN];
		// Each field is cut at the next ';'. A missing separator makes substring throw, and a
		// non-numeric field throws NumberFormatException; neither is caught here.
		for(ix=0;ix<totalN;ix++){
			i = temp.indexOf(";",0);
			tempN = temp.substring(0,i);
			temp = temp.substring(i+1,temp.length());
			cTableNo[ix]=Integer.parseInt(tempN);//表号;
			
			i = temp.indexOf(";",0);
			tempN = temp.substring(0,i);
			temp = temp.substring(i+1,temp.length());
			cx[ix]=Integer.parseInt(tempN);//x坐标
			
			i = temp.indexOf(";",0);
			tempN = temp.substring(0,i);
			temp = temp.substring(i+1,temp.length());
			cy[ix]=Integer.parseInt(tempN);//y坐标
			
			i = temp.indexOf(";",0);
			tempN = temp.substring(0,i);
			temp = temp.substring(i+1,temp.length());
			cSup[ix]=Integer.parseInt(tempN);//超重标志
			
			i = temp.indexOf(";",0);
			tempN = temp.substring(0,i);
			temp = temp.substring(i+1,temp.length());
			cBitWeight[ix]=Integer.parseInt(tempN);//该点对应的小数位数
		}
		int iMaxKeepRate=-1;
		Log.d("SO_2", "Before JudgeDCodeData"+" preWidth="+Integer.toString(botRx)+",preHeight="+Integer.toString(botRy));
				
		// Passes 20 as the count and the clamped width and height in the last two box slots. The
		// native code fills bArr2 with the cropped area.
		strData = JudgeDCodeData(nos,20,effCDPos,bArr,wid,hei,xLeft2,yLeft2,aWidth2,aHeight2,bArr2,totalN,cTableNo,cx,cy,cSup,cBitWeight,iMaxKeepRate,botRx, botRy);
        
		// A null result sets only ret 0, leaving the stored string and error untouched.
		if(strData ==null)
		{
			Log.d("SO_2","strData==null");
			rRetClass.setRet(0);
		}
		else
		{
			Log.d("SO_2", "After JudgeDCodeData");
			int iStrLen = strData.length();

			// Strings under 80 characters are error codes. Exactly two characters parse as a
			// two-digit code, and any other short length uses only the first character, so "7"
			// gives 7 and "12" gives 12.
			if(iStrLen<80){
			    int iErrorData;
				if(iStrLen==2)
					iErrorData =  Integer.parseInt(strData.substring(0, 2));
				 else
					iErrorData = Integer.parseInt(strData.substring(0, 1));	
	
		        rRetClass.setErData(iErrorData);
		        Log.d("SO_2","ReProcess Failed:strData="+strData+",strlen="+Integer.toString(iStrLen));
		        rRetClass.setRet(0);
		    }
	    else {
	        
	    	rRetClass.setRet(1);
	    }
		    
		// Only a successful decode turns bArr2 into the returned bitmap, and strRet keeps the
		// string in both non-null cases.
		if(rRetClass.getRet() == 1)
		{
			int[] pixelColor = converByteToColor(bArr2);	
			
			Bitmap retBmp = Bitmap.createBitmap(pixelColor,aWidth2, aHeight2, Bitmap.Config.ARGB_8888);
			rRetClass.setRetBmp(retBmp);
		}	
	    rRetClass.setStrRet(strData);
		}
		
		return rRetClass;	
	}
	
	public native boolean MyBmpProcess(byte[] bmpIn, int outWid, int outHeight,int botRx, int botRy,	boolean bDouble, byte[] outpic);
	
	public native String  JudgeDCodeData(int[] pos, int num, byte[] effCDPos,byte[] bmp, int pox, int poy, int xLeft2, int yLeft2, int xRight2, int yRight2, byte[] outpic, int totalN, int[] cTableNo,int[] cx, int[] cy, int[] cSup,int[] cBitWeight,int iMaxKeepRate,int preWidth, int preHeight);
	
	public native String MyHttpData();
	
	public native String MyHostData();
	public native String MyUSBCodeData();
	public native String MyAppVersion();
	public native String UpdataMsgHttp();
	
	/**
	 * Each getter forwards to its native method, so it throws if the library failed to load.
	 */
	public String GetHttpData()
	{
		return MyHttpData();
	}
	
	public String GetHostData()
	{
		return MyHostData();
	}
	
	public String GetUSBCodeData()
	{
		return MyUSBCodeData();
	}
	
	public String GetAppVersionUrl()
	{
		return MyAppVersion();
	}
	
	public String GetUpdataMsgHttpUrl()
	{
		return UpdataMsgHttp();
	}
	
}
