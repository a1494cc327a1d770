// Stand-in for the app's servers (webcams.example, webcams.camsite.example, radio.camsite.example and
// api.appcatalog.example), which can't be had here. It answers on this machine from stubs/webcams.json
// (stubs/hosts points the names here): port 80 for the lists, cameras, flags and icons, port 8080 for
// the cameras' MJPEG streams.
package com.norsano.stub;

import com.norsano.livecams.AES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	private static HttpServer http;
	private static JSONObject data;
	private static final Map<Integer, Set<String>> likes = new HashMap<Integer, Set<String>>();

	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webcams.json")), "UTF-8"));
		for (JSONObject cam : list("cameras")) {
			Set<String> users = new HashSet<String>();
			JSONArray likedBy = cam.getJSONArray("liked_by");
			for (int i = 0; i < likedBy.length(); i++) {
				users.add(likedBy.getString(i));
			}
			likes.put(cam.getInt("id"), users);
		}

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/cams.php", encrypted(new Answer() {
			public Object get(Map<String, String> q) throws Exception {
				List<JSONObject> cams = new ArrayList<JSONObject>();
				for (JSONObject cam : list("cameras")) {
					if (matches(cam, q)) {
						cams.add(new JSONObject().put("id", cam.getInt("id")).put("name", cam.getString("name")));
					}
				}
				if (q.containsKey("random")) {
					Collections.shuffle(cams);
				}
				return new JSONObject().put("cams", new JSONArray(cams));
			}
		}));
		http.createContext("/cam.php", encrypted(new Answer() {
			public Object get(Map<String, String> q) throws Exception {
				JSONObject cam = find("cameras", q.get("id"));
				if (cam == null) {
					return null;
				}
				Set<String> users = likes.get(cam.getInt("id"));
				String user = q.get("access_token") == null ? null : q.get("user_id");
				synchronized (users) {
					if (user != null && q.containsKey("like") && !users.remove(user)) {
						users.add(user);
					}
					return new JSONObject().put("name", cam.getString("name"))
						.put("url_jpeg", JSONObject.NULL)
						.put("url_mjpeg", cam.has("mjpeg") ? "http://webcams.example:8080/mjpeg/" + cam.getInt("id") : JSONObject.NULL)
						.put("url_mpeg", cam.opt("mpeg") == null ? JSONObject.NULL : cam.get("mpeg"))
						.put("likes", users.size())
						.put("is_like", users.contains(user) ? 1 : 0)
						.put("country", find("countries", cam.getString("country_id")).getString("name"))
						.put("city", cam.optString("city"))
						.put("category", find("categories", cam.getString("category_id")).getString("name"))
						.put("latitude", cam.getDouble("latitude"))
						.put("longitude", cam.getDouble("longitude"));
				}
			}
		}));
		http.createContext("/countries.php", encrypted(groups("countries", "country_id")));
		http.createContext("/categories.php", encrypted(groups("categories", "category_id")));
		http.createContext("/more-apps.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				JSONArray apps = new JSONArray();
				try {
					for (JSONObject app : list("apps")) {
						apps.put(new JSONObject(app.toString()).put("icon", "http://api.appcatalog.example/icons/" + app.getInt("id") + ".png"));
					}
					send(exchange, 200, "application/json", new JSONObject().put("items", apps).toString().getBytes("UTF-8"));
				} catch (Exception e) {
					send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		});
		HttpHandler image = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().replaceAll("\\D", "");
				int id = name.length() > 0 ? Integer.parseInt(name) : 0;
				send(exchange, 200, "image/png", image(24, 16, id, "png"));
			}
		};
		http.createContext("/flags/", image);
		http.createContext("/icons/", image);
		http.start();

		final ServerSocket streams = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = streams.accept();
						daemon(new Runnable() {
							public void run() {
								stream(socket);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	interface Answer {
		Object get(Map<String, String> query) throws Exception;
	}

	// The app's answers are AES-encrypted JSON; an unknown id gets a plain-text 404, which doesn't decrypt.
	private static HttpHandler encrypted(final Answer answer) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
					Object json = known("countries", q.get("country_id")) && known("categories", q.get("category_id")) ? answer.get(q) : null;
					if (json == null) {
						send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
					} else {
						send(exchange, 200, "application/octet-stream", AES.encryptString(json.toString()));
					}
				} catch (Exception e) {
					send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
				}
			}
		};
	}

	// Each country or category with the number of cameras that match the query in it.
	private static Answer groups(final String key, final String field) {
		return new Answer() {
			public Object get(Map<String, String> q) throws Exception {
				JSONArray groups = new JSONArray();
				for (JSONObject group : list(key)) {
					int count = 0;
					for (JSONObject cam : list("cameras")) {
						if (cam.getInt(field) == group.getInt("id") && matches(cam, q)) {
							count++;
						}
					}
					if (count > 0) {
						JSONObject row = new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name")).put("count", count);
						if (key.equals("countries")) {
							row.put("flag", "http://radio.camsite.example/flags/" + group.getInt("id") + ".png");
						}
						groups.put(row);
					}
				}
				return new JSONObject().put(key, groups);
			}
		};
	}

	private static boolean matches(JSONObject cam, Map<String, String> q) throws Exception {
		for (String field : new String[] { "country_id", "category_id" }) {
			int id = q.containsKey(field) ? Integer.parseInt(q.get(field)) : 0;
			if (id > 0 && cam.getInt(field) != id) {
				return false;
			}
		}
		if (q.containsKey("hd") && cam.getInt("hd") != 1) {
			return false;
		}
		String search = q.get("search");
		if (search != null && !cam.getString("name").toLowerCase().contains(search.toLowerCase())) {
			return false;
		}
		if (q.containsKey("like") && !likes.get(cam.getInt("id")).contains(q.get("user_id"))) {
			return false;
		}
		String protocol = q.get("protocol");
		if (protocol != null) {
			boolean any = false;
			for (String p : protocol.split(",")) {
				any = any || cam.has(p);
			}
			return any;
		}
		return true;
	}

	private static boolean known(String key, String id) throws Exception {
		return id == null || Integer.parseInt(id) <= 0 || find(key, id) != null;
	}

	private static JSONObject find(String key, String id) throws Exception {
		for (JSONObject row : list(key)) {
			if (String.valueOf(row.getInt("id")).equals(id)) {
				return row;
			}
		}
		return null;
	}

	private static List<JSONObject> list(String key) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = data.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			rows.add(array.getJSONObject(i));
		}
		return rows;
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// A plain image in a colour of its own for each id; frames of a stream shift their colour.
	private static byte[] image(int width, int height, int id, String format) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 37 % 360) / 360f, 0.7f, 0.9f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	// A camera's MJPEG stream: HTTP/1.0 multipart frames until the viewer closes the connection. The
	// "marker" cameras send their parts without Content-Length.
	private static void stream(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String[] request = in.readLine().split(" ");
			while (in.readLine().length() > 0) {
			}
			JSONObject cam = find("cameras", request[1].replaceAll("\\D", ""));
			OutputStream out = socket.getOutputStream();
			if (cam == null || !cam.has("mjpeg")) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes("ISO-8859-1"));
			boolean withLength = cam.getString("mjpeg").equals("length");
			for (int frame = 0; ; frame++) {
				byte[] jpeg = image(160, 120, cam.getInt("id") + frame, "jpg");
				String header = "--frame\r\nContent-Type: image/jpeg\r\n" + (withLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n";
				out.write(header.getBytes("ISO-8859-1"));
				out.write(jpeg);
				out.write("\r\n".getBytes("ISO-8859-1"));
				out.flush();
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// the viewer has gone
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}
}
