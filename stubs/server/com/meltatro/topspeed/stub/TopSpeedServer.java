// Stand-in for the app's server, which can't be had: a small working replacement on the JDK's own
// HTTP server, entries held in memory. It serves the two scripts the app calls under
// <topspeed.url>/app/scripts/1.0/: save-speed.php and view-speeds.php.
package com.meltatro.topspeed.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopSpeedServer {

	private final HttpServer server;
	private final List<Map<String, String>> entries = new ArrayList<>();

	private TopSpeedServer(HttpServer server) {
		this.server = server;
	}

	/** Serves the scripts under the given address, whose host must be this machine. */
	public static TopSpeedServer start(String mainURL) throws IOException {
		URI uri = URI.create(mainURL);
		TopSpeedServer stub = new TopSpeedServer(HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0));
		stub.server.createContext(uri.getPath() + "/app/scripts/1.0/", stub::handle);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		String answer = null;
		try {
			if (path.endsWith("/save-speed.php")) {
				answer = save(query, body);
			} else if (path.endsWith("/view-speeds.php")) {
				answer = view(query.getOrDefault("sort", ""), query.getOrDefault("ids", ""));
			}
		} catch (NumberFormatException | JSONException e) {
			// No answer: an error status below.
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String save(Map<String, String> query, Map<String, String> body) throws JSONException {
		String mode = body.getOrDefault("mode", "");
		if (mode.isEmpty()) {
			return null;
		}
		Map<String, String> entry = new HashMap<>();
		entry.put("id", String.valueOf(entries.size() + 1));
		entry.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		entry.put("speed", String.valueOf(Integer.parseInt(body.getOrDefault("speed", ""))));
		entry.put("mode", mode);
		entry.put("caption", body.getOrDefault("caption", ""));
		entry.put("elapsed", query.getOrDefault("elapsed", ""));
		entries.add(entry);
		return new JSONObject().put("id", entry.get("id")).toString();
	}

	/** overall: all entries, fastest first; history: the given ids, newest first; else one mode's. */
	private String view(String sort, String ids) throws JSONException {
		Comparator<Map<String, String>> fastest = Comparator.comparing((Map<String, String> e) -> Integer.parseInt(e.get("speed"))).reversed();
		List<Map<String, String>> byRank = new ArrayList<>(entries);
		byRank.sort(fastest);
		List<Map<String, String>> chosen = new ArrayList<>();
		if (sort.equals("history")) {
			List<String> wanted = Arrays.asList(ids.split(","));
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (wanted.contains(entries.get(i).get("id"))) {
					chosen.add(entries.get(i));
				}
			}
		} else {
			for (Map<String, String> e : byRank) {
				if (sort.equals("overall") || sort.equals(e.get("mode"))) {
					chosen.add(e);
				}
			}
		}
		JSONArray speeds = new JSONArray();
		for (Map<String, String> e : chosen) {
			JSONObject one = new JSONObject(e);
			int faster = byRank.indexOf(e);
			one.put("rank", String.valueOf(faster + 1));
			int modeRank = 1;
			for (Map<String, String> other : byRank.subList(0, faster)) {
				if (other.get("mode").equals(e.get("mode"))) {
					modeRank++;
				}
			}
			one.put("mode-rank", String.valueOf(modeRank));
			speeds.put(one);
		}
		return new JSONObject().put("speeds", speeds).toString();
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}
}
