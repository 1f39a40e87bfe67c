package com.seldelia.mls;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seldelia.mls.camera.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part in the tests: the stub server, a web view that loads its pages over HTTP the
 * way a browser would, the app's state reset between tests, and the label pictures a camera sees.
 */
public class Host {

	private static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer(new File("stubs/server/data")).start(90, 80);
		}
		return server;
	}

	/** A new app: the singletons of the last test are dropped. */
	public static void reset() throws Exception {
		server().version = readData("version.json");
		ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
		ReflectionHelpers.setStaticField(AppManager.class, "activityStack", null);
		ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The newest alert dialog that the activity shows, or null. */
	public static android.app.AlertDialog alertOf(android.app.Activity owner) {
		android.app.AlertDialog found = null;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			android.content.Context c = d.getContext();
			while (c != owner && c instanceof android.content.ContextWrapper) {
				c = ((android.content.ContextWrapper) c).getBaseContext();
			}
			if (d instanceof android.app.AlertDialog && c == owner) {
				found = (android.app.AlertDialog) d;
			}
		}
		return found;
	}

	public static String readData(String name) throws Exception {
		return new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), StandardCharsets.UTF_8).trim();
	}

	public static String registeredBits(String code) throws Exception {
		for (String line : Files.readAllLines(new File("stubs/server/data/codes.txt").toPath())) {
			if (line.startsWith(code + ";")) {
				return line.substring(line.lastIndexOf(';') + 1);
			}
		}
		return "";
	}

	/**
	 * A 640x480 picture of a label: its QR code (6 pixels a module) at (60, 100) and, when bits is
	 * given, the feature box right of it, a cell at each point of the code-data table: '1' dark,
	 * '0' light, 'g' grey.
	 */
	public static Bitmap label(String code, String bits) throws Exception {
		return label(code, bits, 60, 100, 6, 0);
	}

	/** The same with the code at (x0, y0), scale pixels a module, turned by degrees about its centre. */
	public static Bitmap label(String code, String bits, int x0, int y0, int scale, double degrees) throws Exception {
		int width = 640;
		int height = 480;
		int[] px = new int[width * height];
		Arrays.fill(px, 0xFFFFFFFF);
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0,
				Collections.singletonMap(EncodeHintType.MARGIN, 0));
		int side = m.getWidth() * scale;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (m.get(x / scale, y / scale)) {
					px[(y0 + y) * width + x0 + x] = 0xFF000000;
				}
			}
		}
		for (int i = 0; bits != null && i < bits.length(); i++) {
			int cx = x0 + (120 + i % 10 * 10) * side / 100;
			int cy = y0 + (10 + i / 10 * 10) * side / 100;
			int cell = side / 20;
			char c = bits.charAt(i);
			for (int y = cy - cell; y <= cy + cell && cx + cell < width; y++) {
				for (int x = cx - cell; x <= cx + cell; x++) {
					px[y * width + x] = c == '1' ? 0xFF202020 : (c == 'g' ? 0xFF808080 : 0xFFE0E0E0);
				}
			}
		}
		int[] out = px.clone();
		double a = Math.toRadians(degrees);
		double mx = x0 + side / 2.0;
		double my = y0 + side / 2.0;
		for (int y = 0; y < height && degrees != 0; y++) {
			for (int x = 0; x < width; x++) {
				int sx = (int) Math.round(mx + (x - mx) * Math.cos(a) + (y - my) * Math.sin(a));
				int sy = (int) Math.round(my - (x - mx) * Math.sin(a) + (y - my) * Math.cos(a));
				out[y * width + x] = sx >= 0 && sy >= 0 && sx < width && sy < height ? px[sy * width + sx] : 0xFFFFFFFF;
			}
		}
		return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
	}

	/** A web view that fetches what it loads or posts from the server and tells its clients. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@RealObject
		WebView real;
		public String postedUrl;
		public String postedData;
		private String title;

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			load(url, null);
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = new String(data, StandardCharsets.UTF_8);
			load(url, data);
		}

		@Implementation
		protected String getTitle() {
			return title;
		}

		private void load(String url, byte[] data) {
			WebViewClient client = getWebViewClient();
			WebChromeClient chrome = getWebChromeClient();
			if (client != null) {
				client.onPageStarted(real, url, null);
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				if (data != null) {
					conn.setDoOutput(true);
					conn.getOutputStream().write(data);
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				in.transferTo(page);
				String html = page.toString("UTF-8");
				int start = html.indexOf("<title>");
				title = start < 0 ? "" : html.substring(start + 7, html.indexOf("</title>"));
			} catch (Exception e) {
				if (client != null) {
					client.onReceivedError(real, WebViewClient.ERROR_CONNECT, e.toString(), url);
				}
			}
			if (chrome != null) {
				chrome.onProgressChanged(real, 100);
			}
			if (client != null) {
				client.onPageFinished(real, url);
			}
		}
	}
}
