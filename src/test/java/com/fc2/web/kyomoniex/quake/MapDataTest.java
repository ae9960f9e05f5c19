/*
 * Checks MapData after initialize under a Japanese default locale, so LocalizedText yields
 * Japanese names. Pixel lookups must return shared RegionKey objects, borehole lookups must pick
 * sensor stations, and grid indexes must map to prefecture or sub-prefecture names. FixedPoint
 * must flag points inside the inset. The last test gives EewHub a settings proxy and compares
 * QuakeReport area summaries with and without area maps. The locale and EewHub settings are
 * process-wide, so tearDown restores the one and clears the other.
 */
package com.fc2.web.kyomoniex.quake;

import static org.junit.Assert.*;

import com.fc2.web.kyomoniex.LocalizedText;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MapData.initialize builds the station locator from the shipped station list.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDataTest {
	private Locale saved;

	@Before
	public void setUp() {
		saved = Locale.getDefault();
		// Set before LocalizedText and MapData load, because every expected name below is in
		// Japanese.
		Locale.setDefault(Locale.JAPAN);
		LocalizedText.getOrCreate(RuntimeEnvironment.getApplication());
		MapData.initialize();
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
		// EewHub settings are static; clearing them keeps this test's proxy from reaching other
		// tests.
		EewHub.setSettings(null);
	}

	@Test
	public void boardPixelsFindTheirStations() {
		// 仙台 38.268N 140.870E lies on board pixel (249,196); its neighbours read as the same key.
		RegionKey sendai = MapData.findLocation(249, 196, false);
		// describe joins the prefecture and the station name with a space.
		assertEquals("宮城県 仙台", sendai.describe());
		assertEquals(249, sendai.getRowIndex());
		assertEquals(196, sendai.getColIndex());
		assertEquals("宮城", MapData.getPrefecture(sendai.getGridIndex()));
		assertSame(sendai, MapData.findLocation(250, 197, false));
		// A key whose names were read separately matches by their text.
		RegionKey copy = new RegionKey(sendai.getRegion(), 249, 196, sendai.getGridIndex());
		copy.setPrimaryName(new String(sendai.getPrefName()));
		copy.setSecondaryName(new String(sendai.getStationName()));
		assertEquals(sendai, copy);
		// Borehole: the nearest station with a sensor, 石巻 (258,192).
		assertEquals("宮城県 石巻", MapData.findLocation(249, 196, true).describe());
		// Hokkaido stations take their node quadrant's sub-prefecture, 名瀬 (鹿児島県, in the inset)
		// its island's quadrant, and さいたま its prefecture over the 東京 quadrant it sits in.
		assertEquals("宗谷", MapData.getPrefecture(MapData.findLocation(265, 21, false).getGridIndex()));
		assertEquals("奄美大島", MapData.getPrefecture(MapData.findLocation(146, 97, false).getGridIndex()));
		assertEquals("埼玉", MapData.getPrefecture(MapData.findLocation(224, 255, false).getGridIndex()));
		// Every pixel has a station, so a report with no sample at (0,0) still names one.
		assertNotNull(MapData.findLocation(0, 0, false));
		// The pixel (352, 0) lies outside the board, so the lookup gives null.
		assertNull(MapData.findLocation(352, 0, false));
	}

	@Test
	public void insetBoundaryFollowsItsSlope() {
		// The inset's lower right edge runs from (110,208) to (172,135).
		assertTrue(FixedPoint.of(100, 200).adjusted);
		// The edge drops about 1.18 in y for each unit of x, so it lies near y=220 at x=100 and
		// near y=149 at x=160. Points with a smaller y than the edge at their x count as adjusted,
		// so (160,140) does and (160,200) does not.
		assertTrue(FixedPoint.of(160, 140).adjusted);
		assertFalse(FixedPoint.of(160, 200).adjusted);
	}

	/**
	 * Only the intensity, the update time and the two area maps vary; every other field is the
	 * same in each report.
	 */
	private static QuakeReport report(String intensity, String updated, String areas, String speechAreas) {
		return QuakeReport.fromStrings("1000", updated, "131072", intensity, "true", "8192", "0000000000000400",
			null, null, areas, speechAreas);
	}

	@Test
	public void spokenReportTextWithMissingAreaMaps() {
		// formatLabelOrZero must label -1 as it labels 0. The proxy below answers 0 for int
		// settings and, for the rest, true only for isStationDetailSpoken.
		assertEquals(Level.formatLabelOrZero(0, "強", "弱"), Level.formatLabelOrZero(-1, "強", "弱"));
		// Station-detail speech on (debug), reading names off (no animation).
		EewHub.setSettings((SettingsSource) Proxy.newProxyInstance(SettingsSource.class.getClassLoader(),
			new Class<?>[] {SettingsSource.class},
			(p, m, a) -> m.getReturnType() == int.class ? (Object) 0 : (Object) m.getName().equals("isStationDetailSpoken")));
		// With only the reading map, the points are spoken as without maps.
		String speech = "{4:{東京:[しんじゅく]}}";
		// The check runs once at intensity 4 and once at -1.
		assertEquals(report("4", "2000", null, null).getAreaSummary(), report("4", "2000", null, speech).getAreaSummary());
		assertEquals(report("-1", "2000", null, null).getAreaSummary(), report("-1", "2000", null, speech).getAreaSummary());
		// A previous report of the event without maps leaves every area new.
		QuakeReport full = report("4", "2000", "{4:{東京:[新宿]}}", speech);
		String all = full.getAreaSummary();
		assertTrue(all, all.contains("新宿"));
		// The previous report has the same intensity and an earlier update time, 1500 against
		// 2000.
		full.setPrevious(report("4", "1500", null, null));
		assertEquals(all, full.getAreaSummary());
	}
}
