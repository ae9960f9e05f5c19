/*
 * Lets the user switch each prefecture on or off in the settings. onCreate builds one Region per
 * index from 0 to prefectureCount-1 and shows them in a RegionAdapter. A RegionSwitchClickListener
 * handles taps. The menu sets every flag in AppConfig, then refreshes the adapter; settings are
 * saved in onDestroy.
 */
package com.fc2.web.kyomoniex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fc2.web.kyomoniex.quake.MapData;

import java.util.ArrayList;

public class RegionSelectMenu extends Activity {
	RegionAdapter regionAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_select);
		AppConfig.init(this);

		final ArrayList<Region> regions = new ArrayList<Region>();

		for (int i = 0; i < MapData.prefectureCount; i++) {
			final Region region = new Region(MapData.getPrefecture(i), i);
			regions.add(region);
		}
		regionAdapter = new RegionAdapter(this, R.layout.region_item, regions);
		final ListView listView = (ListView) findViewById(R.id.region_sel_list);
		listView.setAdapter(regionAdapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when onCreate
	 * attaches it.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new RegionSwitchClickListener(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_region_select_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		AppConfig.saveItems(this);
		super.onDestroy();
	}

	/**
	 * Sets every index's flag true or false, then notifies the adapter so the rows are redrawn.
	 * Any item, matched or not, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_select_all) {
			for (int i = 0; i < MapData.prefectureCount; i++) {
				AppConfig.setFlag(i, true);
			}
			regionAdapter.notifyDataSetChanged();
		} else if (item.getItemId() == R.id.item_deselect_all) {
			for (int i = 0; i < MapData.prefectureCount; i++) {
				AppConfig.setFlag(i, false);
			}
			regionAdapter.notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void onStart() { // スクリーンロック時に本文でも表示するかどうか
		super.onStart();
		// The flag is only added when the setting is on, and never cleared here.
		if(AppConfig.displayWhenScreenlock.getBoolean()) {
			WindowManager.LayoutParams winparams = getWindow().getAttributes();
			winparams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			getWindow().setAttributes(winparams);
		}
	}
}
