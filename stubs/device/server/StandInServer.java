// Stand-in for the game's ad server (post_android.php and its images), the RankPlat API and the appC API
// (control, CPI list, hot-apps and recommend lists), on loopback. Requests come as plain paths or, through
// the JVM's http.proxyHost/http.proxyPort, as absolute URIs for the hosts fixed in the app; both are routed
// by path. The ad answer is read from ads.xml next to this file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
	/** One line per request: method, path and the fields it sent. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> users = new HashMap<String, String>(); // userKey -> appKey
	private final List<JSONObject> ranking = new ArrayList<JSONObject>();
	private HttpServer http;
	private String host;
	private int lastId = 0;

	/** Starts on 127.0.0.1 (port 0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		port = http.getAddress().getPort();
		host = "127.0.0.1:" + port;
		return port;
	}

	public void stop() {
		http.stop(0);
	}

	// one dispatcher thread answers every request in turn, so the state needs no locks
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = fields(ex);
		log.add(ex.getRequestMethod() + " " + path + " " + form);
		System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + form);
		String type = "text/xml; charset=UTF-8";
		byte[] out;
		int status = 200;
		try {
			if (path.endsWith("/post_android.php")) {
				out = adAnswer(form).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/img/")) {
				type = "image/png";
				out = png(path.contains("house") ? 300 : 57, path.contains("house") ? 400 : 57, path.hashCode());
			} else if (path.endsWith("/CreateUser/call.json") || path.endsWith("/SaveRankingData/call.json")) {
				type = "application/json; charset=UTF-8";
				out = rankPlat(path.endsWith("/CreateUser/call.json"), form).getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/search.xml")) {
				out = appList().getBytes(StandardCharsets.UTF_8);
			} else if (path.contains("/ranking")) {
				type = "text/html; charset=UTF-8";
				out = rankingPage(path).getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/list.xml") || path.contains("/control")) {
				out = appCAnswer(form, path.endsWith("/list.xml")).getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Query, url-encoded and multipart form fields of a request. */
	private static Map<String, String> fields(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), form);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : body.split("--" + boundary)) {
				int name = part.indexOf("name=\""), head = part.indexOf("\r\n\r\n");
				if (name < 0 || head < 0)
					continue;
				String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
						new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			decode(body, form);
		}
		return form;
	}

	private static void decode(String query, Map<String, String> form) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	// the app puts "http://error." in front of image and link values, which then reach this
	// server through the proxy setting
	private String adAnswer(Map<String, String> form) throws IOException {
		File data = new File(System.getProperty("basedir", "."), "stubs/device/server/ads.xml");
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		xml = xml.substring(xml.indexOf("-->") + 4).replace("${host}", host); // without the file's comment
		String id = form.get("id");
		if (id == null || id.isEmpty())
			xml = "<USERID>" + (System.currentTimeMillis() / 1000) + "-" + (++lastId) + "</USERID>\n" + xml;
		return xml;
	}

	private static byte[] png(int width, int height, int seed) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, x < 3 || y < 3 || x >= width - 3 || y >= height - 3 ? 0x333333 : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The params field holds each byte of the JSON as a decimal, each followed by _dummy_. */
	private String rankPlat(boolean create, Map<String, String> form) throws Exception {
		JSONObject request;
		try {
			String[] tokens = form.get("params").split("_");
			byte[] bytes = new byte[(tokens.length + 1) / 2];
			for (int i = 0; i < tokens.length; i += 2)
				bytes[i / 2] = Byte.parseByte(tokens[i]);
			request = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return rankPlatError("params is invalid");
		}
		String appKey = request.optString("appKey", "");
		if (appKey.isEmpty())
			return rankPlatError("appKey is required");
		JSONObject result = new JSONObject();
		if (create) {
			String userKey = UUID.randomUUID().toString().replace("-", "");
			users.put(userKey, appKey);
			result.put("userKey", userKey);
		} else {
			if (!appKey.equals(users.get(request.optString("userKey"))))
				return rankPlatError("userKey is unknown");
			ranking.add(request);
		}
		return new JSONObject().put("resultSet", new JSONObject().put("statusCode", 200).put("result", result)).toString();
	}

	private static String rankPlatError(String message) throws Exception {
		JSONArray errors = new JSONArray().put(new JSONObject().put("message", message));
		return new JSONObject().put("resultSet", new JSONObject().put("statusCode", 400).put("errors", errors)).toString();
	}

	/** [/userKey]/ranking[/appKey[/mode]]: the kept scores, best first. */
	private String rankingPage(String path) {
		List<String> seg = List.of(path.substring(path.indexOf("/ranking") + 8).split("/"));
		String appKey = seg.size() > 1 ? seg.get(1) : "", mode = seg.size() > 2 ? seg.get(2) : "";
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : ranking)
			if ((appKey.isEmpty() || appKey.equals(row.optString("appKey")))
					&& (mode.isEmpty() || mode.equals(row.optString("mode"))))
				rows.add(row);
		rows.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
		StringBuilder html = new StringBuilder("<html><body><h1>Ranking " + esc(appKey + " " + mode)
				+ "</h1>\n<table>\n<tr><th>Rank</th><th>Name</th><th>Score</th></tr>\n");
		for (int i = 0; i < rows.size(); i++)
			html.append("<tr><td>").append(i + 1).append("</td><td>").append(esc(rows.get(i).optString("userName")))
					.append("</td><td>").append(esc(rows.get(i).optString("score"))).append("</td></tr>\n");
		return html.append("</table></body></html>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static final String[][] APPS = { { "com.example.puzzle", "Jewel Puzzle", "Match three jewels." },
			{ "com.example.runner", "Sky Runner", "Run and jump." }, { "com.example.quiz", "Quiz Time", "Daily quiz." } };
	private static final List<String> ACTS = List.of("get_gid", "get_appcsid", "get_cpi_list", "regist_cpi", "regist_pv",
			"send_logon", "send_logoff", "send_relogon");

	/** Control and CPI list (act in the query): status, a new gid for get_gid, the apps for a list. */
	private String appCAnswer(Map<String, String> form, boolean list) {
		String act = form.getOrDefault("act", "");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><status>")
				.append(ACTS.contains(act) ? 200 : 400).append("</status><command>0</command>");
		if (act.equals("get_gid"))
			xml.append("<gid>").append(UUID.randomUUID().toString().replace("-", "")).append("</gid>");
		if (list)
			for (int i = 0; i < APPS.length; i++)
				xml.append("\n<app><package>").append(APPS[i][0]).append("</package><title>").append(APPS[i][1])
						.append("</title><description>").append(APPS[i][2]).append("</description><icon_url>http://")
						.append(host).append("/img/app").append(i + 1).append(".png</icon_url><ad_apps_id>").append(101 + i)
						.append("</ad_apps_id></app>");
		return xml.append("\n</result>\n").toString();
	}

	/** Hot-apps and recommend search.xml. */
	private String appList() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
		for (int i = 0; i < APPS.length; i++)
			xml.append("<app><app_rank>").append(i + 1).append("</app_rank><app_id>").append(APPS[i][0])
					.append("</app_id><app_name>").append(APPS[i][1]).append("</app_name><app_image>http://").append(host)
					.append("/img/app").append(i + 1).append(".png</app_image><app_version>1.0</app_version>")
					.append("<app_price>0</app_price><app_rating>4.0</app_rating><app_description>").append(APPS[i][2])
					.append("</app_description><app_moment>new</app_moment><ad_apps_id>").append(101 + i)
					.append("</ad_apps_id><app_type>1</app_type></app>\n");
		return xml.append("</apps>\n").toString();
	}
}
