/*
 * Loads the bundled station list, epicentre name table and prefecture labels through the app's own
 * loaders, with the default locale forced to US English, and checks the English names they
 * produce. setUp saves the locale and tearDown restores it, so other tests keep theirs. Loading
 * the stations fetches a past map over HTTP. That test therefore routes the fetch through a local
 * StandInServer acting as proxy and polls until the loader reports it is done.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.*;

import android.content.Context;

import com.fc2.web.kyomoniex.lib.ImageBitmap;
import com.fc2.web.kyomoniex.quake.DecoderFactory;
import com.fc2.web.kyomoniex.servers.StandInServer;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reads the raw data files through the app's own loaders, in the English locale.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RawDataTest {
	private Locale saved;
	private Context context;

	@Before
	public void setUp() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		context = RuntimeEnvironment.getApplication();
		// Created after the locale switch, so the shared instance is built while the locale is US.
		// The later calls pass null and rely on this instance.
		LocalizedText.getOrCreate(context);
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
	}

	@Test
	public void stationsLoadOntoTheBoard() throws Exception {
		// The loader places each station on a coloured cell of a past map, here drawn by the
		// monitoring stand-in (decoded as KmexService sets it up).
		File scenario = File.createTempFile("scenario", ".txt");
		// The scenario file is created empty, and is only removed when the JVM exits.
		scenario.deleteOnExit();
		StandInServer server = new StandInServer(scenario).start();
		server.useAsProxy();
		DecoderFactory.setDecoder(ImageBitmap.decoder);
		ObservationPointData data = ObservationPointData.getInstance();
		data.load(context);
		// Loading runs in the background, so this polls up to 100 times at 100 ms, about ten
		// seconds in all.
		for (int i = 0; i < 100 && !data.isLoaded(); i++)
			Thread.sleep(100);
		// The proxy properties and the server are torn down before any assert, so a failed check
		// does not leave later tests routed through a stopped proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
		assertTrue(data.isLoaded());
		assertTrue(data.points.size() >= 40);
		int unplaced = 0, borehole = 0;
		SeismicStation sendai = null, tokyo = null;
		for (Object point : data.points) {
			SeismicStation s = (SeismicStation) point;
			if (!s.isAvailable()) {
				assertEquals("Hachijojima", s.getSecondaryName()); // the suspended one
				++unplaced;
				continue;
			}
			// Each placed station must be the very object found at its own grid cell. If two
			// stations shared a cell, the lookup would return only one of them and this would fail
			// for the other.
			assertSame(s.getFullName(), s, data.getGridPoint(s.getGridX(), s.getGridY()));
			if (s.isBorehole())
				++borehole;
			if ("Sendai".equals(s.getSecondaryName()))
				sendai = s;
			if ("Shinjuku".equals(s.getSecondaryName()))
				tokyo = s;
		}
		assertEquals(1, unplaced);
		// Strictly between zero and the placed count (all points minus the one suspended station),
		// so both borehole and non-borehole stations must be present.
		assertTrue(borehole > 0 && borehole < data.points.size() - 1);
		assertEquals("Miyagi Sendai", sendai.getFullName());
		// Sendai lies north-east of Tokyo: right of and above it on the board.
		assertTrue(sendai.getGridX() > tokyo.getGridX() && sendai.getGridY() < tokyo.getGridY());
	}

	@Test
	public void epicenterNamesAreTranslated() {
		EpicenterNameTable table = EpicenterNameTable.getInstance(context);
		assertEquals("Tokyo Bay", table.getName("東京湾"));
		assertEquals("Tokyo Bay", LocalizedText.getOrCreate(null).formatString("東京湾"));
		assertEquals("Off Miyagi", LocalizedText.getOrCreate(null).formatName("宮城県沖"));
		// A name the table does not hold passes through unchanged.
		assertEquals("どこか", table.getKana("どこか"));
	}

	@Test
	public void prefectureLabelsFillAll64Regions() {
		// Both arrays need 64 entries; index 63 is the last one checked.
		String[] secondary = new String[64];
		String[] primary = new String[64];
		LocalizedText.getOrCreate(context).setLabels(secondary, primary);
		assertEquals("Soya", secondary[0]);
		assertEquals("Tokyo", primary[27]);
		assertEquals("Okinawa", primary[59]);
		assertEquals("Ishigakijima", primary[63]);
		for (int i = 0; i < 64; ++i)
			assertNotNull(String.valueOf(i), primary[i]);
	}
}
