/*
 * Runs the monitoring pipeline against an in-process HttpServer. Every plain-http request reaches
 * it through the http.proxyHost and http.proxyPort properties, whatever host its URL names. The
 * handler answers the EEW JSON path with eewJson, and any other path whose file name starts with a
 * 14-digit time no later than newest with the PNG map. Later times get 404, or the white error
 * page when the host is the mirror. Tests steer what the server has through newest: unset means
 * five seconds ago, and all zeros means nothing. EewSource.mode, the EewHub settings and
 * PlaybackMode.listener are statics that the helpers set for each test.
 */
package com.fc2.web.kyomoniex.quake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fc2.web.kyomoniex.lib.ImageBitmap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pipeline as the service joins it: URL builders, the time search against a monitoring server
 * (a tiny one in this test, reached through the JVM's http proxy settings), map decoding and the
 * EEW JSON.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PipelineTest {
	private HttpServer server;
	private String newest;          // newest yyyyMMddHHmmss the server answers
	private String eewJson;
	/**
	 * Every request URI in arrival order; proxied requests carry the absolute URI, so host and
	 * query are included.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * The map served for any frame the server has: node zone 5 painted pure red.
	 */
	private byte[] png;
	private byte[] errorPage;       // the mirror's 200 answer for a frame it doesn't have
	private static boolean serverSwitching; // server switching: background adjusts and switches by latency

	/**
	 * Formats t in UTC+9, the zone that the file names compared in the handler use.
	 */
	private static String jst(long t, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
		return f.format(new Date(t));
	}

	private static EewSource source(int type) {
		// mode chooses which server type getCurrent returns, and the offset is zeroed so URLs use
		// the estimated time unchanged.
		EewSource.mode = type;
		EewSource s = EewSource.getCurrent();
		s.setOffsetMillis(0);
		return s;
	}

	@Before
	public void setUp() throws Exception {
		// DecoderFactory.open in mapImageDecodesToNodeValues reads the PNG through this decoder.
		DecoderFactory.setDecoder(ImageBitmap.decoder);
		// KmexService hands in ColorUtils, which is package-private in the main package.
		Constructor<?> colors = Class.forName("com.fc2.web.kyomoniex.ColorUtils").getDeclaredConstructor();
		colors.setAccessible(true);
		ColorBridge.setDelegate((ColorApi) colors.newInstance());
		png = map(Color.argb(255, 255, 0, 0), 5);
		// Served with status 200, so a mirror check can only reject it by what it contains.
		errorPage = map(Color.WHITE, -1);
		// Port 0 lets the system pick a free port, which is read back for the proxy property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requests.add(ex.getRequestURI().toString());
			byte[] body = null;
			if (path.contains("/webservice/hypo/eew/")) {
				body = eewJson.getBytes("UTF-8");
			} else {
				String name = path.substring(path.lastIndexOf('/') + 1);
				String last = newest != null ? newest : jst(System.currentTimeMillis() - 5000, "yyyyMMddHHmmss");
				// Names begin with yyyyMMddHHmmss, so string order is time order; a name one
				// second later than last compares greater and gets no map.
				if (name.substring(0, 14).compareTo(last) <= 0) {
					body = png;
				} else if ("eew-mirror.example".equals(ex.getRequestURI().getHost())) {
					body = errorPage;
				}
			}
			// The length -1 tells HttpServer there is no body, and 404 is sent whenever neither
			// branch chose a body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
			ex.close();
		});
		server.start();
		// The hard-coded monitoring hosts resolve nowhere here; it is this proxy setting that
		// sends their requests to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Each test's clock estimate starts from the real time rather than from a previous test's
		// sync.
		EewClock.resetToNow();
		newest = null;
	}

	@After
	public void tearDown() {
		EewHub.setSettings(null);
		server.stop(0);
		// Cleared so that later tests in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A transparent 352x400 map with node zone's 24x24 cell (zone -1: the corner pixel) painted in color. */
	private static byte[] map(int color, int zone) {
		// getBounds needs the node table, so initialize has to run first.
		MapData.initialize();
		Bitmap b = Bitmap.createBitmap(352, 400, Bitmap.Config.ARGB_8888);
		// The loops treat right and bottom as exclusive, so CellBounds(0, 0, 1, 1) paints a single
		// pixel.
		CellBounds r = zone < 0 ? new CellBounds(0, 0, 1, 1) : MapData.getBounds(zone);
		for (int y = r.top; y < r.bottom; y++) {
			for (int x = r.left; x < r.right; x++) {
				b.setPixel(x, y, color);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void urlsForEachServerTypeAndTarget() {
		long t = EewClock.estimateNow();
		// Rounds down to a 2-second boundary and adds 1.5 s: t ending in 10,300 ms gives 11,500,
		// which is second 11, so even is second 10.
		long odd = (t / 2000) * 2000 + 1000 + 500;   // an odd second
		String ts = jst(odd, "yyyyMMddHHmmss");
		String even = jst(odd - 1000, "yyyyMMddHHmmss");
		String day = jst(odd, "yyyyMMdd");
		// Type 1 rounds down to the even second and uses no day directory.
		assertEquals("http://realtime-earthquake-monitor.bosai.go.jp/realtimeimage/acmap_s/" + even + ".acmap_s.gif",
				source(1).buildAcmapSUrl(odd));
		// Type 2's mirror URL also takes the even second and has no file extension.
		assertEquals("http://eew-mirror.example/jma_s/" + even, source(2).buildJmaSUrl(odd));
		EewSource three = source(3);
		three.setOffsetMillis(-2000);
		// A -2000 ms offset makes every type-3 file name two seconds earlier, while the day
		// directory still comes from the unshifted time.
		String before = jst(odd - 2000, "yyyyMMddHHmmss");
		assertEquals("http://www.kmoni.bosai.go.jp/new/data/map_img/RealTimeImg/acmap_b/" + day + "/" + before + ".acmap_b.gif",
				three.buildAcmapBUrl(odd));
		assertEquals("http://www.kmoni.bosai.go.jp/new/data/map_img/PSWaveImg/eew/" + day + "/" + before + ".eew.gif",
				three.buildPswaveUrl(odd));
		assertEquals("http://www.kmoni.bosai.go.jp/new/webservice/hypo/eew/" + before + ".json", three.buildHypoUrl(odd));
		three.setOffsetMillis(0);
		// With no offset, type 3 keeps the odd second as it is, and the query follows the
		// .acmap_s.gif name.
		assertTrue(three.buildUrlWithQuery(odd, "ta=5").endsWith("/" + ts + ".acmap_s.gif?ta=5"));
	}

	@Test
	public void timeSearchSettlesOnNewestSecondTheServerAnswers() {
		long now = EewClock.estimateNow();
		newest = jst(now - 5000, "yyyyMMddHHmmss");
		SourceRetryTask search = new SourceRetryTask();
		search.setHost(source(3));
		// The search window is one hour either way, in milliseconds.
		search.setRange(-3600000, 3600000);
		search.resetSampleCount();
		// Each run is one search step; stepping stops once found or retry is set, or after 40
		// steps.
		for (int i = 0; i < 40 && !search.found && !search.retry; i++) {
			search.run();
		}
		assertTrue(search.found);
		// The first probe carries a ta= query.
		assertTrue(requests.get(0).contains("?ta="));
		String settled = search.host.buildAcmapSUrl(EewClock.estimateNow());
		assertTrue(settled, settled.endsWith("/" + newest + ".acmap_s.gif"));
		// newest lies 5000 ms behind the clock, and the offset must land between -4000 and -6200
		// ms.
		assertTrue(search.host.getOffsetMillis() <= -4000 && search.host.getOffsetMillis() > -6200);
	}

	@Test
	public void timeSearchWithoutAnyAnswerRetries() {
		// All zeros is earlier than every requested name, so the server never answers with a map.
		newest = "00000000000000";
		SourceRetryTask search = new SourceRetryTask();
		search.setHost(source(3));
		search.setRange(-3600000, 3600000);
		search.setRetryOffset(-700);
		search.resetSampleCount();
		for (int i = 0; i < 40 && !search.found && !search.retry; i++) {
			search.run();
		}
		assertTrue(search.retry);
		assertFalse(search.found);
		// On giving up, the host's offset becomes the retry offset set above.
		assertEquals(-700, search.host.getOffsetMillis());
	}

	/**
	 * One manager step; if it started work in taskFuture, the test waits up to 10 s so that the
	 * next step sees its result.
	 */
	private static void tick(TimeSyncManager tsm) throws Exception {
		tsm.run();
		if (tsm.taskFuture != null) {
			tsm.taskFuture.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void serviceSyncsTimeThenPollsAndRestartsAfterGivingUp() throws Exception {
		TimeSyncManager tsm = polling();
		assertTrue(tsm.timeMonitor.eventCount > 0);
		int offset = tsm.getSource().getOffsetMillis();
		assertTrue("offset " + offset, offset <= -4000 && offset > -6200);
		// The server stops answering: polling backs off, gives up and the servers are checked again.
		newest = "00000000000000";
		// The manager must move from mode 4 to mode 2 within 30 ticks.
		for (int i = 0; i < 30 && tsm.mode.get() == 4; i++) {
			tick(tsm);
		}
		assertEquals(2, tsm.mode.get());
		tsm.stop();
	}

	/** A closed port on this machine as the proxy: every request fails to connect. */
	private static void serverUnreachable() throws Exception {
		// Binding port 0 and then closing it frees a port that nothing listens on, so connections
		// are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
	}

	@Test
	public void mirrorFramesLoadAndItsErrorPageOrNoAnswerFails() throws Exception {
		SourceFetchTask check = new SourceFetchTask();
		check.setHost(source(2));
		// With newest unset, the server holds frames up to five seconds old, so an hour-old frame
		// is answered with the map.
		check.run(); // a frame of an hour ago
		assertTrue(check.isReady());
		newest = "00000000000000";
		// The 200 answer carrying the error page still counts as one failure and leaves the check
		// not ready.
		check.run(); // the mirror's error page
		assertFalse(check.isReady());
		assertEquals(1, check.failCount);
		serverUnreachable();
		// A refused connection adds a second failure.
		check.run();
		assertEquals(2, check.failCount);
	}

	@Test
	public void failedDeviceListSyncKeepsTheFullSyncDue() throws Exception {
		serverUnreachable();
		// The countdown starts at zero; a sync that cannot connect must leave it at zero.
		DeviceRegistry.syncCountdown = 0;
		new DeviceSyncTask().run();
		assertEquals(0, DeviceRegistry.syncCountdown);
	}

	@Test
	public void selectingTheThirdServerTakesEachCheckAlong() {
		source(3); // alternate #1, third #2
		TimeSyncManager tsm = new TimeSyncManager();
		PlaybackMode.listener = tsm;
		tsm.start();
		// After selectThird the checks rotate: primary takes the former third (#2), alternate the
		// former primary (#3) and third the former alternate (#1).
		tsm.selectThird();
		assertEquals(2, tsm.primaryCheck.host.getType());
		assertEquals(3, tsm.alternateCheck.host.getType());
		assertEquals(1, tsm.thirdCheck.host.getType());
		tsm.stop();
	}

	/**
	 * A manager polling server #3 (NEW), started with server switching off for the given server, so
	 * with no third server and, with a chosen server, no alternate; switching is turned on once it
	 * polls.
	 */
	private static TimeSyncManager pollingThenServerSwitching(final int server) throws Exception {
		serverSwitching = false;
		// isServerSwitching reads the static flag on every call, so flipping it later takes
		// effect. getServerConnect returns the given server, other int settings return 0 and
		// everything else returns false.
		EewHub.setSettings((SettingsSource) Proxy.newProxyInstance(SettingsSource.class.getClassLoader(),
				new Class<?>[] {SettingsSource.class}, (proxy, method, args) -> method.getName().equals("isServerSwitching") ? serverSwitching
						: method.getName().equals("getServerConnect") ? server : method.getReturnType() == int.class ? (Object) 0 : false));
		TimeSyncManager tsm = polling();
		serverSwitching = true;
		return tsm;
	}

	/** A manager started on server #3 (NEW), ticked until it has synced the time and polls. */
	private static TimeSyncManager polling() throws Exception {
		// Makes type 3 current before the manager is built.
		source(3);
		TimeSyncManager tsm = new TimeSyncManager();
		PlaybackMode.listener = tsm;
		tsm.start();
		// Ticks up to 60 times until the manager is in mode 4 and its monitor has counted at least
		// one event.
		for (int i = 0; i < 60 && (tsm.mode.get() != 4 || tsm.timeMonitor.eventCount == 0); i++) {
			tick(tsm);
		}
		assertEquals(4, tsm.mode.get());
		return tsm;
	}

	@Test
	public void pollingGoesOnThroughBackgroundAdjustsOfMissingServers() throws Exception {
		TimeSyncManager tsm = pollingThenServerSwitching(1);
		// cycleCounter is private, so reflection sets it to the counts at which the background
		// adjusts run.
		Field cycle = TimeSyncManager.class.getDeclaredField("cycleCounter");
		cycle.setAccessible(true);
		for (int at : new int[] {3598, 1200}) { // the alternate's and the third's background adjust
			cycle.setInt(tsm, at);
			int polls = tsm.timeMonitor.count;
			tick(tsm);
			tick(tsm);
			// Both ticks must still count a poll, even though the server due for adjustment is not
			// configured.
			assertEquals(polls + 2, tsm.timeMonitor.count);
		}
		tsm.stop();
	}

	@Test
	public void aFasterAlternateIsTakenWithoutThirdServer() throws Exception {
		TimeSyncManager tsm = pollingThenServerSwitching(0);
		for (int i = 0; i < 2 && tsm.getSource().isTypeThree(); i++) {
			// The deadline is raised before each tick, at most twice, until the current source is
			// no longer type 3.
			tsm.getSource().setDeadline(10000); // #3 answers slower than the alternate #1 did
			tick(tsm);
		}
		assertEquals(1, tsm.getSource().getType());
		tsm.stop();
	}

	@Test
	public void mapImageDecodesToNodeValues() {
		ValueMapper frame = DecoderFactory.open(new ByteArrayInputStream(png), true);
		assertNotNull(frame);
		AreaReport red = AreaAcmapAnalyzer.analyze(frame, 5).report;
		// Pure red reads 8.94 on the luma table: log10 PGA = 8.94 / 2 - 2 = 2.47, shindo class 4.
		assertEquals(2.47, red.pga / 65536.0, 0.01);
		assertEquals(4, IntensityScale.toScaleIndex(red.pga));
		// area echoes the node zone that was analysed.
		assertEquals(5, red.area);
		AreaReport empty = AreaAcmapAnalyzer.analyze(frame, 6).report;
		// Zone 6 is transparent in this image and reads exactly -2.0, the lowest value.
		assertEquals(-2.0, empty.pga / 65536.0, 0.0);
		byte[] blue = map(Color.argb(255, 0, 0, 255), 5);
		AreaReport weak = AreaAcmapAnalyzer.analyze(DecoderFactory.open(new ByteArrayInputStream(blue), true), 5).report;
		// Pure blue in the same zone must read lower than pure red.
		assertTrue(weak.pga < red.pga);
	}

	/**
	 * run is called directly, so every report the listener accepted is already in got when it
	 * returns.
	 */
	private List<EewInfo> fetchEew(String json) {
		eewJson = json;
		final List<EewInfo> got = new ArrayList<EewInfo>();
		ReportFetcher fetcher = new ReportFetcher();
		fetcher.setListener(new QuakeTracker() {
			@Override
			public void updateEew(EewInfo info) {
				got.add(info);
			}
		});
		fetcher.run();
		return got;
	}

	@Test
	public void eewJsonBecomesEewInfo() {
		List<EewInfo> got = fetchEew("{\"report_id\":\"20240101161010\",\"report_num\":\"3\",\"is_cancel\":false,"
				+ "\"is_training\":false,\"is_final\":false,\"latitude\":\"37.5\",\"longitude\":\"137.2\","
				+ "\"region_name\":\"能登半島沖\",\"depth\":\"10km\",\"magunitude\":\"7.4\",\"calcintensity\":\"6強\"}");
		assertEquals(1, got.size());
		EewInfo eew = got.get(0);
		assertTrue(requests.get(0).contains("/new/webservice/hypo/eew/"));
		assertEquals("能登半島沖", eew.regionName);
		// Latitude and longitude are stored scaled by 65536.
		assertEquals(37.5, eew.latitude / 65536.0, 1e-4);
		assertEquals(137.2, eew.longitude / 65536.0, 1e-4);
		assertEquals("10km", eew.depth);
		assertEquals("7.4", eew.magnitude);
		// calcintensity "6強" gives scale 6 and displayIntensity 8.
		assertEquals(6, eew.scale);
		assertEquals(8, eew.displayIntensity);
		assertEquals(3, eew.reportNum);
		// reportId is report_id with "ND" in front.
		assertEquals("ND20240101161010", eew.reportId);
	}

	@Test
	public void cancelOrTrainingReportIsDropped() {
		// Between the cases only report_num and the cancel and training flags change, and only the
		// report with both flags false reaches the listener.
		String body = "{\"report_id\":\"1\",\"report_num\":\"%s\",\"is_cancel\":%s,\"is_training\":%s,\"is_final\":false,"
				+ "\"latitude\":\"35\",\"longitude\":\"139\",\"region_name\":\"x\",\"depth\":\"1km\",\"magunitude\":\"4\",\"calcintensity\":\"3\"}";
		assertTrue(fetchEew(String.format(body, "1", "true", "false")).isEmpty());
		assertTrue(fetchEew(String.format(body, "2", "false", "true")).isEmpty());
		assertEquals(1, fetchEew(String.format(body, "3", "false", "false")).size());
	}
}
