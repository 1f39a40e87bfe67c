/*
 * Sends form-encoded POST requests and returns the response body as text, with empty text standing
 * for any failure.
 */
package com.seldelia.mls.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求: 以表单方式 POST 参数, 返回应答内容
 */
public class ApiClient {

	private static final String UTF_8 = "UTF-8";
	private static final int TIMEOUT = 20000;

	/**
	 * 表单 POST; 失败时返回空字符串
	 */
	public static String _post(String url, Map<String, ? extends Object> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Pairs follow the map's iteration order. Keys and values are URL-encoded in UTF-8,
			// and a null value is sent as the word null. Example: {a: x y, b: 1} becomes
			// a=x+y&b=1.
			for (Map.Entry<String, ? extends Object> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), UTF_8)).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), UTF_8));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes(UTF_8));
			out.close();
			// For HTTP status 400 or above this throws, so error responses also return empty text.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString(UTF_8);
		} catch (Exception e) {
			Log.d("ApiClient", "post " + url + " failed: " + e);
			return "";
		} finally {
			// Runs after success and failure alike to release the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
