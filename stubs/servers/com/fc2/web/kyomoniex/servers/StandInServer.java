// Stand-in for the app's plain-http servers: the strong-motion monitoring service, its push registry and the ad-option file.
package com.fc2.web.kyomoniex.servers;

import com.fc2.web.kyomoniex.codec.DesCipher;
import com.fc2.web.kyomoniex.codec.JsonParser;
import com.fc2.web.kyomoniex.lib.CsvParser;
import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.quake.LumaTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Reached through the JVM's http proxy settings: every request line carries the app's own absolute
 * URL, and the answer is chosen by its host and path. Monitoring images and EEW JSON are computed
 * from the scenario file; registry and ad options come from its state and settings.
 */
public class StandInServer {
	private static final Pattern IMAGE_PATH = Pattern.compile(
			"/(?:realtimeimage/|new/data/map_img/(RealTimeImg|PSWaveImg|estShindo)/)?(\\w+)/(?:\\d{8}/)?(\\d{14})(?:\\.\\w+\\.gif)?");
	private static final Pattern HYPO_PATH = Pattern.compile("/new/webservice/hypo/eew/(\\d{14})\\.json");
	private static final double KM_PER_DEGREE = 111.2;
	private static final double P_SPEED = 6.0, S_SPEED = 3.5; // km/s, for the P/S circles
	private static int[] scaleRgb, scaleGain; // a colour path whose LumaTable reading rises with the index

	/** key=value lines of the scenario; ad options are the keys starting with "ad.". */
	final Map<String, String> settings = new HashMap<String, String>();
	/** Shaking sources by "lat,lon": each holds {time ms from start, value} pairs in file order. */
	final Map<String, List<double[]>> sources = new LinkedHashMap<String, List<double[]>>();
	/** EEW lines: {time ms from start, id, num, lat, lon, depth, magnitude, intensity, region, flags...}. */
	final List<String[]> eews = new ArrayList<String[]>();
	/** Stations as {lat, lon, board x, board y, borehole 0/1}. */
	final List<double[]> stations = new ArrayList<double[]>();
	/** Registry state: regid → {pga, wakeup, current_priority}. */
	public final Map<String, Map<String, Object>> devices = new LinkedHashMap<String, Map<String, Object>>();
	int maxPriority = 0;
	final long startMillis = System.currentTimeMillis();
	private HttpServer http;

	public StandInServer(File scenario) throws IOException {
		for (String line : Files.readAllLines(scenario.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int eq = line.indexOf('=');
			String[] f = line.split("\\s*,\\s*");
			if (eq > 0 && f.length == 1) {
				settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			} else if (f[0].equals("eew")) {
				f[1] = String.valueOf((long) (Double.parseDouble(f[1]) * 1000));
				eews.add(java.util.Arrays.copyOfRange(f, 1, f.length));
			} else {
				List<double[]> points = sources.get(f[1] + "," + f[2]);
				if (points == null) {
					sources.put(f[1] + "," + f[2], points = new ArrayList<double[]>());
				}
				points.add(new double[] {Double.parseDouble(f[0]) * 1000, Double.parseDouble(f[3])});
			}
		}
		File stationFile = new File(setting("stations", "src/main/res/raw/sitepub_all_utf8"));
		for (String line : stationFile.exists() ? Files.readAllLines(stationFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			ArrayList fields = CsvParser.parseLine(line);
			if (fields.size() < 8 || (fields.size() >= 14 && "suspension".equals(fields.get(13)))) {
				continue;
			}
			double lat = Double.parseDouble((String) fields.get(3)), lon = Double.parseDouble((String) fields.get(4));
			FixedPoint p = board(lat, lon);
			if (p != null) {
				stations.add(new double[] {lat, lon, p.rawX, p.rawY, "NA".equals(fields.get(6)) ? 0 : 1});
			}
		}
		synchronized (StandInServer.class) {
			if (scaleRgb == null) {
				buildScale();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(new File(args[0]));
		server.start();
		System.out.println("stand-in servers on 127.0.0.1:" + server.port() + " (" + server.stations.size() + " stations)");
	}

	public StandInServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in server");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	/** Points the JVM's plain-http requests at this server, as the app's hosts. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	String setting(String key, String fallback) {
		String value = settings.get(key);
		return value != null ? value : fallback;
	}

	double number(String key, double fallback) {
		return Double.parseDouble(setting(key, String.valueOf(fallback)));
	}

	/** The server's own clock: images exist up to this time. */
	long now() {
		return System.currentTimeMillis() - (long) number("lag", 0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			String path = uri.getPath();
			Matcher hypo = HYPO_PATH.matcher(path), image = IMAGE_PATH.matcher(path);
			if (host.equals("registry.example") && path.equals("/request")) {
				String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
				String reply = registry(DesCipher.decrypt(DesCipher.decodeFromText(request)));
				send(ex, reply == null ? 400 : 200, DesCipher.encodeToText(DesCipher.encrypt(reply == null ? "" : reply)).getBytes(StandardCharsets.US_ASCII));
			} else if (host.equals("config-host.example") && path.equals("/app_option.txt")) {
				Map<String, Object> options = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, String> e : settings.entrySet()) {
					if (e.getKey().startsWith("ad.")) {
						options.put(e.getKey().substring(3), Integer.valueOf(e.getValue()));
					}
				}
				send(ex, 200, json(options).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals("www.kmoni.bosai.go.jp") && hypo.matches()) {
				long t = jst(hypo.group(1));
				send(ex, t > now() ? 404 : 200, t > now() ? new byte[0] : hypo(t - startMillis).getBytes(StandardCharsets.UTF_8));
			} else if ((host.equals("realtime-earthquake-monitor.bosai.go.jp") || host.equals("eew-mirror.example")
					|| host.equals("www.kmoni.bosai.go.jp")) && image.matches()) {
				long t = jst(image.group(3));
				String target = "PSWaveImg".equals(image.group(1)) ? "pswave" : "estShindo".equals(image.group(1)) ? "jma_s" : image.group(2);
				String[] eew = currentEew(t - startMillis);
				boolean mirror = host.equals("eew-mirror.example");
				if (t <= now() && (!target.equals("pswave") || eew != null && !flags(eew).contains("cancel"))) {
					send(ex, 200, render(target, t - startMillis));
				} else {
					// a frame it doesn't have: 404, or on the mirror a 200 error page with an opaque white corner
					send(ex, mirror ? 200 : 404, mirror ? errorPage() : new byte[0]);
				}
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (RuntimeException | ParseException e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** yyyyMMddHHmmss in JST, as EewSource formats it, to epoch ms. */
	static long jst(String stamp) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
		return format.parse(stamp).getTime();
	}

	static FixedPoint board(double lat, double lon) {
		return new Coordinate((int) (lat * 65536.0), (int) (lon * 65536.0)).toBoardPosition();
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/**
	 * Surface log10(gal) at a station, t ms after the start: the quiet level, or a source's value
	 * (interpolated between its lines, delayed by the travel time) less one unit per falloff km.
	 */
	double stationValue(double[] station, long t) {
		double value = number("quiet", -1.3);
		for (Map.Entry<String, List<double[]>> source : sources.entrySet()) {
			String[] at = source.getKey().split(",");
			double km = distanceKm(station[0], station[1], Double.parseDouble(at[0]), Double.parseDouble(at[1]));
			double speed = number("speed", 4.0);
			double local = t - (speed > 0 ? km / speed * 1000 : 0);
			List<double[]> points = source.getValue();
			for (int i = 0; i < points.size(); i++) {
				double[] a = points.get(i), b = points.get(Math.min(i + 1, points.size() - 1));
				if (a[0] <= local && local <= b[0]) {
					double v = b[0] == a[0] ? a[1] : a[1] + (b[1] - a[1]) * (local - a[0]) / (b[0] - a[0]);
					value = Math.max(value, v - km / number("falloff", 60));
					break;
				}
			}
		}
		return value;
	}

	/** A 352x400 transparent PNG: a square blob per station, coloured by the inverse of LumaTable. */
	byte[] render(String target, long t) throws IOException {
		BufferedImage image = new BufferedImage(352, 400, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (target.equals("pswave")) {
			String[] eew = currentEew(t);
			if (eew != null && !flags(eew).contains("cancel")) {
				double dt = (t - originOf(eew[1])) / 1000.0, depth = Double.parseDouble("0" + eew[5].replaceAll("[^0-9.]", ""));
				circle(g, eew, Math.sqrt(Math.max(0, Math.pow(P_SPEED * dt, 2) - depth * depth)), Color.BLUE);
				circle(g, eew, Math.sqrt(Math.max(0, Math.pow(S_SPEED * dt, 2) - depth * depth)), Color.RED);
			}
		} else {
			boolean borehole = target.endsWith("_b");
			List<double[]> drawn = new ArrayList<double[]>();
			for (double[] s : stations) {
				if (!borehole || s[4] == 1) {
					// Borehole frames reuse the surface value plus the borehole offset, whereas
					// the monitoring service shows what its borehole sensors measure.
					double v = stationValue(s, t) + (borehole ? number("borehole", -0.5) : 0);
					// LumaTable's gain is 2 (log10 gal + 2) for acmap/rsp and JMA intensity + 3 for jma_s: with
					// I = 2 log10 gal + 1 both are 2 log10 gal + 4, the same colour
					drawn.add(new double[] {s[2], s[3], 2 * v + 4});
				}
			}
			drawn.sort((a, b) -> Double.compare(a[2], b[2]));
			int r = (int) number("blob", 1);
			for (double[] d : drawn) {
				g.setColor(new Color(colourFor(d[2]) | 0xff000000, true));
				g.fillRect((int) d[0] - r, (int) d[1] - r, 2 * r + 1, 2 * r + 1);
			}
		}
		g.dispose();
		return png(image);
	}

	/** The mirror's answer for a frame it doesn't have: its marker, an opaque white corner, which UrlLoader checks. */
	private static byte[] errorPage() throws IOException {
		BufferedImage image = new BufferedImage(352, 400, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xffffffff);
		return png(image);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Always PNG, even for paths ending in .gif, whereas the monitoring service's map images
		// are GIF.
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void circle(Graphics2D g, String[] eew, double km, Color colour) {
		double lat = Double.parseDouble(eew[3]), lon = Double.parseDouble(eew[4]);
		g.setColor(colour);
		g.setStroke(new BasicStroke(2));
		FixedPoint last = null;
		for (int deg = 0; deg <= 360 && km > 0; deg += 3) {
			double a = Math.toRadians(deg);
			FixedPoint p = board(lat + km / KM_PER_DEGREE * Math.cos(a), lon + km / (KM_PER_DEGREE * Math.cos(Math.toRadians(lat))) * Math.sin(a));
			if (p != null && last != null && Math.abs(p.rawX - last.rawX) + Math.abs(p.rawY - last.rawY) < 40) {
				g.drawLine(last.rawX, last.rawY, p.rawX, p.rawY);
			}
			last = p;
		}
	}

	/** Walks a blue-cyan-yellow-red-dark red path and records what LumaTable reads for each colour. */
	private static void buildScale() {
		scaleRgb = new int[1019];
		scaleGain = new int[1019];
		LumaTable table = LumaTable.getInstance();
		for (int p = 0; p < scaleRgb.length; p++) {
			int r = p < 256 ? 0 : p < 510 ? p - 255 : p < 765 ? 255 : 1019 - p;
			int g = p < 256 ? p : p < 510 ? 255 : p < 765 ? 765 - p : 0;
			int b = p < 256 ? 255 : p < 510 ? 510 - p : 0;
			scaleRgb[p] = (r << 16) | (g << 8) | b;
			synchronized (table) {
				scaleGain[p] = table.mapLuma(r, g, b);
			}
		}
	}

	/** The colour on the path whose LumaTable reading is nearest to gain (not fixed point). */
	static int colourFor(double gain) {
		int target = (int) (gain * 65536.0), lo = 0, hi = scaleGain.length - 1;
		while (lo < hi) {
			int mid = (lo + hi) / 2;
			if (scaleGain[mid] < target) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		if (lo > 0 && target - scaleGain[lo - 1] < scaleGain[lo] - target) {
			lo--;
		}
		return scaleRgb[lo];
	}

	/** The latest EEW line at or before t, while it is no older than eew_hold seconds. */
	String[] currentEew(long t) {
		String[] current = null;
		for (String[] e : eews) {
			if (Long.parseLong(e[0]) <= t && (current == null || Long.parseLong(e[0]) >= Long.parseLong(current[0]))) {
				current = e;
			}
		}
		return current != null && t - Long.parseLong(current[0]) <= number("eew_hold", 120) * 1000 ? current : null;
	}

	static String flags(String[] eew) {
		return String.join(" ", java.util.Arrays.copyOfRange(eew, 9, eew.length));
	}

	long originOf(String id) {
		long origin = Long.MAX_VALUE;
		for (String[] e : eews) {
			if (e[1].equals(id)) {
				origin = Math.min(origin, Long.parseLong(e[0]));
			}
		}
		return origin;
	}

	/** The hypo JSON with the keys ReportFetcher reads; empty ids when no EEW is current. */
	String hypo(long t) {
		String[] e = currentEew(t);
		// Only these keys are written; the monitoring service's answer carries more, such as
		// result, origin_time and report_time.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		String flags = e == null ? "" : flags(e);
		m.put("report_id", e == null ? "" : e[1]);
		m.put("report_num", e == null ? "" : e[2]);
		m.put("is_cancel", flags.contains("cancel"));
		m.put("is_training", flags.contains("training"));
		m.put("is_final", flags.contains("final"));
		if (e != null) {
			m.put("latitude", e[3]);
			m.put("longitude", e[4]);
			m.put("depth", e[5]);
			m.put("magunitude", e[6]);
			m.put("calcintensity", e[7]);
			m.put("region_name", e[8]);
		}
		return json(m);
	}

	/** Answers one registry command from the device state; null for an unknown command. */
	synchronized String registry(String request) {
		JsonParser parser = new JsonParser(request);
		parser.parse();
		HashMap q = parser.getResult();
		String command = String.valueOf(q.get("command")), regid = String.valueOf(q.get("regid"));
		Map<String, Object> device = devices.get(regid);
		if (device == null && (command.equals("regist") || command.equals("set_priority") || command.equals("buy_priority"))) {
			devices.put(regid, device = new LinkedHashMap<String, Object>());
			device.put("current_priority", 0);
		}
		if (command.equals("regist")) {
			device.put("pga", q.get("pga"));
			device.put("wakeup", q.get("wakeup"));
		} else if (command.equals("remove")) {
			devices.remove(regid);
		} else if (command.equals("set_priority")) {
			device.put("current_priority", q.get("current_priority"));
			maxPriority = Math.max(maxPriority, (Integer) q.get("current_priority"));
		} else if (command.equals("buy_priority")) {
			device.put("current_priority", ++maxPriority); // a purchase goes to the head of the delivery order
		} else if (command.equals("get_info")) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("regid", regid);
			info.put("registered", device != null);
			if (device != null) {
				info.putAll(device);
			}
			info.put("max_priority", maxPriority);
			info.put("device_count", devices.size());
			return json(info);
		} else if (!command.equals("get_priority")) {
			return null;
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("max_priority", maxPriority);
		reply.put("current_priority", device == null ? 0 : device.get("current_priority"));
		return json(reply);
	}

	/** One-line JSON: strings unescaped, numbers and booleans bare. */
	static String json(Map<String, Object> map) {
		StringBuilder s = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object v = e.getValue();
			s.append(s.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
			s.append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v));
		}
		return s.append('}').toString();
	}
}
