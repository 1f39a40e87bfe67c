/*
 * Exercises the label-reading library and image helpers directly, with no activity running.
 * DataPreProcess converts bytes to colours, resamples and stores images, and analyses a decode.
 * CodeDecJni finds the QR code in a Host.label picture. The last test chains them in the order the
 * app needs: decode, load the code-data table into AppManager, then pass the decoder's points and
 * bytes with the picture to AnayDecodeData.
 */
package com.seldelia.mls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.RenviRia.DataClass;
import com.RenviRia.DataPreProcess;
import com.seldelia.mls.imageutils.ImageUtils;
import com.torletro.CodeDecJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The reading library and image helpers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void bytesBecomeColoursFirstByteLowest() {
		assertEquals(240, DataPreProcess.convertByteToInt((byte) 0xF0));
		assertNull(DataPreProcess.converByteToColor(new byte[0]));
		// Three bytes make one opaque colour, with the first byte lowest: 1, 2, 3 give 0xFF030201.
		assertArrayEquals(new int[] { 0xFF030201 }, DataPreProcess.converByteToColor(new byte[] { 1, 2, 3 }));
		// Seven bytes give three colours, and the third is plain opaque black, so the seventh byte
		// on its own leaves no trace in it.
		int[] seven = DataPreProcess.converByteToColor(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
		assertEquals(3, seven.length);
		assertEquals(0xFF000000, seven[2]);
	}

	@Test
	public void bmpDataResamplesToTheFramedSize() {
		Bitmap in = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		in.eraseColor(0xFF336699);
		// With false, the 80x60 input comes back as 140x90 and its far corner keeps the input
		// colour; with true, the width stays 80.
		Bitmap out = new DataPreProcess().BmpData(in, 100, 50, false);
		assertEquals(140, out.getWidth());
		assertEquals(90, out.getHeight());
		assertEquals(0xFF336699, out.getPixel(139, 89));
		assertEquals(80, new DataPreProcess().BmpData(in, 100, 50, true).getWidth());
	}

	@Test
	public void writeSdFileStoresUnderZznew() throws Exception {
		RuntimeEnvironment.getApplication().onCreate();
		new DataPreProcess().writeSDFile("data.bin", new byte[] { 7, 8 });
		// The application's onCreate is run by hand before the write, and the bytes are read back
		// from zznew under external storage.
		File file = new File(new File(Environment.getExternalStorageDirectory(), "zznew"), "data.bin");
		assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(file.toPath()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageHelpersKeepSizeAndMakeNv21() {
		// Native graphics mode gives the bitmaps real pixels; the transparent 6x4 source comes out
		// white at (0, 0).
		Bitmap small = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		Bitmap drawn = ImageUtils.drawableToBitmap(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), small));
		assertEquals(small.getWidth(), drawn.getWidth());
		assertEquals(0xFFFFFFFF, drawn.getPixel(0, 0));

		Bitmap white = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		white.eraseColor(0xFFFFFFFF);
		// NV21 is width*height luma bytes plus two chroma bytes per 2x2 block: 4x2 gives 8 + 4 =
		// 12, and 3x3 gives 9 + 2*2*2 = 17. White becomes luma 235 with neutral chroma 128, and
		// the source bitmap is recycled, so it can't be used again.
		byte[] yuv = ImageUtils.getYUV420sp(4, 2, white);
		assertEquals(12, yuv.length);
		assertEquals(235, yuv[0] & 0xFF);
		assertEquals(128, yuv[8] & 0xFF);
		assertTrue(white.isRecycled());
		assertEquals(9 + 8, ImageUtils.getYUV420sp(3, 3, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)).length);
	}

	@Test
	public void codeDecoderFindsTheQrCodeAndItsCorners() throws Exception {
		// At 6 pixels a module from (60, 100), the code spans 126 pixels, so the four corner pairs
		// at indices 11 to 18 lie near x 60 or 186 and y 100 or 226; the text comes back padded to
		// 256 characters.
		Object[] found = new CodeDecJni().decode(Host.label("SDL-LABEL-0001", null));
		assertEquals("SDL-LABEL-0001", ((String) found[0]).substring(0, 14));
		assertEquals(256, ((String) found[0]).length());
		int[] points = (int[]) found[2];
		for (int i = 11; i < 19; i += 2) {
			assertTrue(Math.abs(points[i] - 60) <= 2 || Math.abs(points[i] - 186) <= 2);
			assertTrue(Math.abs(points[i + 1] - 100) <= 2 || Math.abs(points[i + 1] - 226) <= 2);
		}
		// A blank picture yields an empty text, not an exception.
		assertEquals("", new CodeDecJni().decode(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))[0]);
	}

	@Test
	public void labelAnalysisCropsOnSuccessAndReportsAMissingTable() throws Exception {
		String bits = Host.registeredBits("SDL-LABEL-0001");
		Bitmap label = Host.label("SDL-LABEL-0001", bits);
		Object[] found = new CodeDecJni().decode(label);
		// With the table loaded, the result is 1, the feature bits read back equal the registered
		// ones, and the crop is 148 wide; with an empty table, error data is -1 and the result is
		// 0.
		AppManager.getAppManager().SetUSBCodeData(Host.readData("codedata.txt"));
		DataClass ok = new DataPreProcess().AnayDecodeData((int[]) found[2], (byte[]) found[1], label, 640, 480);
		assertEquals(1, ok.getRet());
		assertEquals(bits, ok.getStrRet());
		assertEquals(148, ok.getRetBmp().getWidth());

		AppManager.getAppManager().SetUSBCodeData("");
		DataClass none = new DataPreProcess().AnayDecodeData((int[]) found[2], (byte[]) found[1], label, 640, 480);
		assertEquals(-1, none.getErData());
		assertEquals(0, none.getRet());
	}
}
