package com.fc2.web.kyomoniex;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reads the raw data files through the app's own loaders, in the English locale.
 */
@RunWith(RobolectricTestRunner.class)
public class RawDataTest {
	private Locale saved;
	private Context context;

	@Before
	public void setUp() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		context = RuntimeEnvironment.getApplication();
		LocalizedText.getOrCreate(context);
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
	}

	private ArrayList<String> lines(int id) throws Exception {
		ArrayList<String> result = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null)
			result.add(line);
		reader.close();
		return result;
	}

	@Test
	public void stationsParseOntoTheBoard() throws Exception {
		int suspended = 0, borehole = 0;
		SeismicStation sendai = null, tokyo = null;
		ArrayList<String> all = lines(R.raw.sitepub_all_utf8);
		assertTrue(all.size() >= 40);
		for (String line : all) {
			SeismicStation s = new SeismicStation().parse(line);
			if (line.endsWith(",suspension")) {
				assertFalse(line, s.isAvailable());
				++suspended;
				continue;
			}
			assertTrue(line, s.isAvailable());
			assertTrue(line, s.getGridX() >= 0 && s.getGridX() < 352 && s.getGridY() >= 0 && s.getGridY() < 400);
			if (s.isBorehole())
				++borehole;
			if ("Sendai".equals(s.getSecondaryName()))
				sendai = s;
			if ("Shinjuku".equals(s.getSecondaryName()))
				tokyo = s;
		}
		assertEquals(1, suspended);
		assertTrue(borehole > 0 && borehole < all.size() - 1);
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
