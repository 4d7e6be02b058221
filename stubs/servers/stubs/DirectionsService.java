/* Stand-in for the directions service (JSON over HTTP), which can't be had: a small working one on
 * loopback. A request with origin and destination as lat,lng gets one route computed from the two
 * points: along the origin's parallel to the destination's meridian, then along that meridian, two
 * steps with encoded polylines, distance by the haversine formula and duration at 50 km/h. Missing
 * or bad points give the status INVALID_REQUEST and no route.
 *
 * Start: DirectionsService <port>; the app reaches it through the directions_url preference,
 * http://127.0.0.1:<port>/maps/api/directions/ */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DirectionsService implements Closeable {
	private static final double SPEED = 50 / 3.6;
	private final HttpServer server;

	public DirectionsService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String json;
		try {
			double[] from = point(query.get("origin")), to = point(query.get("destination"));
			double[] corner = { from[0], to[1] };
			String first = step(from, corner), second = step(corner, to);
			double meters = distance(from, corner) + distance(corner, to);
			json = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{" + measures(meters) + ",\"steps\":[" + first + "," + second + "]}]}]}";
		} catch (RuntimeException e) {
			json = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static double[] point(String latLng) {
		String[] parts = latLng.split(",");
		double lat = Double.parseDouble(parts[0]), lng = Double.parseDouble(parts[1]);
		if (parts.length != 2 || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException(latLng);
		return new double[] { lat, lng };
	}

	private static String step(double[] from, double[] to) {
		return "{" + measures(distance(from, to)) + ",\"polyline\":{\"points\":\"" + encode(from, to) + "\"}}";
	}

	private static String measures(double meters) {
		return "\"distance\":{\"value\":" + Math.round(meters) + "},\"duration\":{\"value\":" + Math.round(meters / SPEED) + "}";
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The encoded polyline format: deltas of 1e-5 degrees, zig-zag signed, 5-bit chunks offset by 63. */
	private static String encode(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1E5), lng = Math.round(p[1] * 1E5);
			for (long delta : new long[] { lat - lastLat, lng - lastLng }) {
				long v = delta < 0 ? ~(delta << 1) : delta << 1;
				for (; v >= 0x20; v >>= 5)
					out.append((char) ((0x20 | (v & 0x1f)) + 63));
				out.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		DirectionsService service = new DirectionsService(Integer.parseInt(args[0]));
		System.out.println("Directions service on http://127.0.0.1:" + service.port() + "/maps/api/directions/");
	}
}
