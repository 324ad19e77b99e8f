package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the streaming middleware, which can't be had: a small HTTP server answering the
 * app's calls from its data file middleware.txt. Sign-in is a plain stand-in that checks the
 * users listed there; streams are redirects to playlist addresses that nothing serves.
 */
public class StubMiddleware {

	static class Channel {
		String epg, id, genre, name, description;
		boolean adult;
		int archiveHours;
		List<String[]> shows = new ArrayList<String[]>();
	}

	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final Map<String, String> genres = new LinkedHashMap<String, String>();
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private HttpServer server;
	private String base;

	/** Starts the stand-in on the given port (0 for any free one) and returns its base address. */
	public static String start(int port) throws IOException {
		StubMiddleware stub = new StubMiddleware();
		stub.load();
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.base = "http://127.0.0.1:" + stub.server.getAddress().getPort();
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub.base;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("middleware stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	private void load() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StubMiddleware.class.getResourceAsStream("/middleware.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split("\\s+", 7);
			if (f[0].equals("user")) {
				users.put(f[1], new String[] {f[2], f[3]});
			} else if (f[0].equals("genre")) {
				genres.put(f[1], line.trim().split("\\s+", 3)[2]);
			} else if (f[0].equals("channel")) {
				Channel c = new Channel();
				c.epg = f[1];
				c.id = f[2];
				c.genre = f[3];
				c.adult = f[4].equals("1");
				c.archiveHours = Integer.parseInt(f[5]);
				String[] text = f[6].split("\\|", -1);
				c.name = text[0].trim();
				c.description = text[1].trim();
				channels.put(c.epg, c);
			} else if (f[0].equals("show")) {
				channels.get(f[1]).shows.add(line.trim().split("\\s+", 4));
			}
		}
		in.close();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.equals("/stb/auth")) {
				String[] user = users.get(q.get("login"));
				if (user == null || !user[0].equals(q.get("password"))) {
					send(ex, 200, "{\"error\":{\"code\":401,\"message\":\"wrong login or password\"}}");
					return;
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, q.get("login"));
				send(ex, 200, "{\"result\":{\"token\":\"" + token + "\"}}");
				return;
			}
			if (path.startsWith("/logo/")) {
				Channel c = byId(path.substring(6).replace(".png", ""));
				if (c == null) {
					send(ex, 404, "{}");
					return;
				}
				BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 16; x++)
					for (int y = 0; y < 16; y++)
						image.setRGB(x, y, Color.HSBtoRGB(Integer.parseInt(c.id) / 100f, 0.7f, 0.9f));
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				// A PNG body, typed so that the JVM's URL.getContent hands the app a stream, as
				// Android's does, rather than an AWT image.
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				send(ex, 200, png.toByteArray());
				return;
			}
			String user = q.get("token") == null ? null : tokens.get(q.get("token"));
			if (user == null) {
				send(ex, 403, "{\"error\":{\"code\":403,\"message\":\"unknown token\"}}");
				return;
			}
			long now = System.currentTimeMillis() / 1000;
			if (path.equals("/stb/get_channels/")) {
				StringBuilder out = new StringBuilder("{\"channels\":[");
				for (Channel c : channels.values()) {
					long start = now - c.archiveHours * 3600L;
					out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
							.append("{\"epg_channel_id\":").append(c.epg).append(",\"channel_id\":").append(c.id)
							.append(",\"name\":").append(quote(c.name)).append(",\"description\":").append(quote(c.description))
							.append(",\"logo\":").append(quote(base + "/logo/" + c.id + ".png"))
							.append(",\"media_url\":").append(quote(base + "/stream/" + c.id + "?token=" + q.get("token")))
							.append(",\"genre_id\":").append(c.genre).append(",\"genre\":").append(quote(genres.get(c.genre)))
							.append(",\"adult\":").append(c.adult)
							.append(",\"record_period\":").append(c.archiveHours > 0 ? c.archiveHours : "null")
							.append(",\"record_start\":").append(c.archiveHours > 0 ? start : "null")
							.append(",\"record_stop\":").append(c.archiveHours > 0 ? c.archiveHours * 3600L : "null").append("}");
				}
				send(ex, 200, out.append("]}").toString());
			} else if (path.equals("/stb/get_genres/")) {
				StringBuilder out = new StringBuilder("{\"categories\":[");
				for (Map.Entry<String, String> g : genres.entrySet())
					out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
							.append("{\"id\":").append(g.getKey()).append(",\"name\":").append(quote(g.getValue())).append("}");
				send(ex, 200, out.append("]}").toString());
			} else if (path.startsWith("/epgParser/dunerequest/")) {
				String[] parts = path.split("/");
				Channel c = channels.get(parts[3]);
				long gmt = q.get("gmt") == null ? 0 : Long.parseLong(q.get("gmt"));
				long day = LocalDate.parse(parts[4]).toEpochDay() * 86400 - gmt;
				StringBuilder out = new StringBuilder("[");
				for (long t = day, i = 0; c != null && !c.shows.isEmpty() && t < day + 86400; i++) {
					String[] show = c.shows.get((int) (i % c.shows.size()));
					long stop = t + Long.parseLong(show[2]) * 60;
					out.append(i == 0 ? "" : ",").append("{\"id\":").append(Long.parseLong(c.epg) * 10000000000L + t)
							.append(",\"title\":").append(quote(show[3])).append(",\"start_unix\":").append(t)
							.append(",\"stop_unix\":").append(stop).append("}");
					t = stop;
				}
				send(ex, 200, out.append("]").toString());
			} else if (path.startsWith("/stb/checkAdultPassword")) {
				send(ex, 200, "{\"code\":\"" + (users.get(user)[1].equals(q.get("password")) ? 1 : 0) + "\"}");
			} else if (path.startsWith("/stream/")) {
				Channel c = byId(path.substring(8));
				redirect(ex, c == null ? null : base + "/live/" + c.id + "/hls/playlist.m3u8");
			} else if (path.startsWith("/stb/getlink/") || path.startsWith("/ndvr/getlink/")) {
				String pid = q.get("pid");
				Channel c = path.startsWith("/ndvr/") ? byId(pid)
						: channels.get(String.valueOf(Long.parseLong(pid) / 10000000000L));
				long start = Long.parseLong(q.get("start")), end = Long.parseLong(q.get("end"));
				boolean kept = c != null && start >= now - c.archiveHours * 3600L && end <= now && start < end;
				redirect(ex, kept ? base + "/archive/" + c.id + "/" + start + "-" + end + "/hls/playlist.m3u8" : null);
			} else {
				send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "{\"error\":{\"code\":400,\"message\":" + quote(String.valueOf(e)) + "}}");
		}
	}

	private Channel byId(String id) {
		for (Channel c : channels.values())
			if (c.id.equals(id))
				return c;
		return null;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> out = new HashMap<String, String>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return out;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void redirect(HttpExchange ex, String target) throws IOException {
		if (target == null) {
			send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"no such stream\"}}");
			return;
		}
		ex.getResponseHeaders().set("Location", target);
		send(ex, 302, "");
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
