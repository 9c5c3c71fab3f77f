/*
 * Stand-in for the reverse-geocoding services the map's location providers use, for runs and
 * tests on this machine only. On 127.0.0.1 it answers
 *   /reverse?format=json&lat=..&lon=..   like Nominatim (OpenStreetMap): {"display_name": "..."}
 *   /geocode/json?latlng=lat,lon         like Google: {"status":"OK","results":[{"formatted_address":"..."}]}
 * The "address" is the position itself, rounded, e.g. "53.3328 N, 2.6414 W". Anything else is 404.
 * Run: java stubs/geocoder/GeocoderServer.java PORT   (the viewer's default port is 8090; the URLs
 *      are the settings -Dgeocoding.openStreetMap.url and -Dgeocoding.google.url)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeocoderServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/reverse", exchange -> {
			Map<String, String> q = query(exchange);
			String address = address(q.get("lat"), q.get("lon"));
			reply(exchange, address == null ? null : "{\"display_name\": \"" + address + "\"}");
		});
		server.createContext("/geocode/json", exchange -> {
			String latlng = query(exchange).get("latlng");
			String[] parts = latlng == null ? new String[0] : latlng.split(",");
			String address = parts.length == 2 ? address(parts[0], parts[1]) : null;
			reply(exchange, address == null ? null
					: "{\"status\": \"OK\", \"results\": [{\"formatted_address\": \"" + address + "\"}]}");
		});
		server.start();
		System.out.println("Geocoder stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static String address(String lat, String lon) {
		try {
			double la = Double.parseDouble(lat);
			double lo = Double.parseDouble(lon);
			return String.format(Locale.ROOT, "%.4f %s, %.4f %s", Math.abs(la), la < 0 ? "S" : "N", Math.abs(lo), lo < 0 ? "W" : "E");
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return q;
	}

	static void reply(HttpExchange exchange, String json) throws IOException {
		if (json == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
