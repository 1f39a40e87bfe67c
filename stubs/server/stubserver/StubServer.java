package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, which can't be had: the QR query server, the label checking
 * server (upload, code-data table, version, update message, APK), the ad statistics server and
 * the vendor's pages, logos and music. It works from the request and its data files (data/):
 * codes.txt (each registered code: code;kind;product;the label's feature bits), codedata.txt,
 * version.json, updatemsg.txt, mls.apk and the logo files. It listens on this machine's ports 90
 * and 80, which the app's host names reach through stubs/hosts.
 */
public class StubServer {

	public static final String BASE = "http://jb.vendor.example:90/zzserver/";

	private final File data;
	private final Map<String, String[]> codes = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private final Random random = new Random();
	/** The newest version offered; starts as data/version.json says. */
	public volatile String version;
	/** Every form posted to the ad statistics. */
	public final List<Map<String, String>> adPosts = new ArrayList<>();
	/** Every form uploaded for a check. */
	public final List<Map<String, String>> uploads = new ArrayList<>();
	/** Every form posted to an activation page. */
	public final List<Map<String, String>> activations = new ArrayList<>();

	public StubServer(File data) throws IOException {
		this.data = data;
		for (String line : Files.readAllLines(new File(data, "codes.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (f.length == 4 && !line.startsWith("#")) {
				codes.put(f[0], f);
			}
		}
		version = read("version.json");
	}

	public StubServer start(int... ports) throws IOException {
		for (int port : ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			servers.add(server);
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).trim();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = form(ex);
			if (path.endsWith("/QrQuery_queryQrCode1")) {
				reply(ex, 200, "application/json", query(form));
			} else if (path.equals("/zzserver/upload")) {
				synchronized (uploads) {
					uploads.add(form);
				}
				reply(ex, 200, "text/plain", upload(form));
			} else if (path.equals("/zzserver/codedata")) {
				reply(ex, 200, "text/plain", read("codedata.txt"));
			} else if (path.equals("/zzserver/version")) {
				reply(ex, 200, "application/json", version);
			} else if (path.equals("/zzserver/updatemsg")) {
				reply(ex, 200, "text/plain", read("updatemsg.txt"));
			} else if (path.equals("/zzserver/adcount/getadcount")) {
				synchronized (adPosts) {
					adPosts.add(form);
					reply(ex, 200, "application/json", "{\"count\":" + adPosts.size() + "}");
				}
			} else if (path.endsWith(".jsp") && page(path) != null) {
				if (path.endsWith("/apppage/jihuo.jsp")) {
					synchronized (activations) {
						activations.add(form);
					}
				}
				reply(ex, 200, "text/html", "<html><head><title>" + page(path) + "</title></head><body>"
						+ page(path) + "</body></html>");
			} else {
				File file = new File(data, path.replace("/zzserver/", "/"));
				if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
					reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				} else {
					reply(ex, 404, "text/plain", "not found");
				}
			}
		} catch (Exception e) {
			reply(ex, 500, "text/plain", e.toString());
		}
	}

	/** ret 0: a label's code; ret 2: a product sold without a label; ret 1: not registered; ret 3: bad MD5. */
	private String query(Map<String, String> form) throws Exception {
		String code = form.getOrDefault("qrcode", "");
		if (!md5(code).equals(form.get("qrmd5"))) {
			return "{\"ret\":3}";
		}
		String[] entry = codes.get(code);
		if (entry == null) {
			return "{\"ret\":1}";
		}
		if (entry[1].equals("untagged")) {
			String rand = Long.toString(100000000L + (long) (random.nextDouble() * 900000000L));
			return "{\"ret\":2,\"url\":\"" + BASE + "nottag/" + entry[2] + ".jsp?product=" + entry[2]
					+ "\",\"rand\":\"" + rand + "\"}";
		}
		return "{\"ret\":0}";
	}

	/** A label whose feature bits match its code's: the result page (the company's cpcode for one with none); else a text asking to check again. */
	private String upload(Map<String, String> form) {
		String txt = new String(Base64.getDecoder().decode(form.getOrDefault("txt", "")), StandardCharsets.UTF_8);
		int cut = txt.lastIndexOf(';');
		String[] entry = cut < 0 ? null : codes.get(txt.substring(0, cut));
		if (entry == null || !entry[1].equals("label") || !entry[3].equals(txt.substring(cut + 1))) {
			return "未能确认该标签,请将标签放平后再次鉴别";
		}
		if (entry[2].equals("company")) {
			return form.get("cpcode");
		}
		return BASE + "result/" + entry[2] + ".jsp?code=" + entry[0] + "&data1=" + System.currentTimeMillis();
	}

	/** The title of a page this server has, or null. */
	private String page(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
		for (String[] entry : codes.values()) {
			if (entry[2].equals(name) && path.contains(entry[1].equals("label") ? "/result/" : "/nottag/")) {
				return entry[2] + (entry[1].equals("label") ? " 鉴别结果" : " 未贴标产品");
			}
		}
		if (path.endsWith("/erp/speapp.jsp") || path.endsWith("/apppage/jihuo.jsp") || path.contains("/ad/")) {
			return name;
		}
		return null;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts the server on ports 90 and 80 with the data beside this source: java stubserver.StubServer [data dir]. */
	public static void main(String[] args) throws IOException {
		new StubServer(new File(args.length > 0 ? args[0] : "stubs/server/data")).start(90, 80);
		System.out.println("stub server listening on 127.0.0.1:90 and :80");
	}
}
