/*
 * Checks that the region selection screen toggles the per-area flags through its menu items and
 * row taps, and that the flags are written to shared preferences once the activity is torn down.
 * The flags are kept in groups of bits. The test taps one area in each group and reads two of the
 * stored ints back.
 */
package com.fc2.web.kyomoniex;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.fc2.web.kyomoniex.quake.MapData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RegionSelectMenuTest {

	@Test
	public void selectAllDeselectAllAndRowTapChangeTheAreaFlagsAndAreSaved() {
		ActivityController<RegionSelectMenu> controller = Robolectric.buildActivity(RegionSelectMenu.class).setup();
		RegionSelectMenu menu = controller.get();
		ListView list = (ListView) menu.findViewById(R.id.region_sel_list);
		assertEquals(64, MapData.prefectureCount);
		assertEquals(MapData.prefectureCount, list.getAdapter().getCount());

		// Clears every area first, so the later taps are the only set bits.
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.item_deselect_all));
		for (int i = 0; i < MapData.prefectureCount; i++) {
			assertFalse("area " + i, AppConfig.getFlag(i));
		}

		// Tapping a row switches only that area, in each of the three bit groups.
		for (int area : new int[] { 3, 30, 63 }) {
			View row = list.getAdapter().getView(area, null, list);
			list.performItemClick(row, area, area);
		}
		for (int i = 0; i < MapData.prefectureCount; i++) {
			assertEquals("area " + i, i == 3 || i == 30 || i == 63, AppConfig.getFlag(i));
		}
		// Pause, stop and destroy run before the read, so the flags have been saved by the time
		// the preferences are checked.
		controller.pause().stop().destroy();
		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", Context.MODE_PRIVATE);
		// Area 3 is bit 3 of the first group. Area 30 is bit 5 of the group stored under
		// generalEew25, since 30 - 25 = 5. The -1 default makes a missing key fail.
		assertEquals(1 << 3, prefs.getInt(AppConfig.generalEew0.key, -1));
		assertEquals(1 << 5, prefs.getInt(AppConfig.generalEew25.key, -1));

		menu = Robolectric.buildActivity(RegionSelectMenu.class).setup().get();
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.item_select_all));
		for (int i = 0; i < MapData.prefectureCount; i++) {
			assertTrue("area " + i, AppConfig.getFlag(i));
		}
		// Indexes outside 0 to 63 read as false, even after select all.
		assertFalse(AppConfig.getFlag(MapData.prefectureCount));
		assertFalse(AppConfig.getFlag(-1));
	}
}
