/*
 * Lists past earthquake entries from EarthquakeHistoryService and lets the user replay one. The
 * service is bound in onResume and unbound in onPause; the connection, callback and refresh
 * runnable are helper objects given this activity, and they share historyService and historyList
 * with it. refreshList shows the entries that pass the level chosen in the settings. Tapping an
 * entry moves playback to a little before that entry's time, then closes the activity.
 */
package com.fc2.web.kyomoniex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.Level;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.Token;

import java.util.ArrayList;

public class KyoshinHistory extends Activity implements android.widget.AdapterView.OnItemClickListener {
	ListView listView;
	EarthquakeHistoryService historyService = null;
	private ServiceConnection serviceConnection = new HistoryServiceConnection(this);
	/**
	 * Stays null until filled from outside this class; refreshList and onItemClick both do nothing
	 * with it while null.
	 */
	ArrayList historyList = null;

	public ListCallback dataListener = new HistoryCallback(this);
	final Runnable refreshTask = new RefreshRunnable(this);

	/**
	 * Walks historyList from its end, so entries appear in reverse stored order, and keeps those
	 * matching the level classified from the list-condition setting. A new adapter replaces the
	 * old one each time. A null list shows a toast instead.
	 */
	final void refreshList() {
		if(historyList != null) {
			final int size = historyList.size();
			final ArrayList list = new ArrayList();
			final int level = Level.classify(AppConfig.eewListCondition.getSelectedValue());
			for(int i = size - 1; i >= 0; i--) {
				final Token entry = (Token) historyList.get(i);
				if(entry.matchesLevel(level)) list.add(entry);
			}
			final ArrayAdapter<Token> adapter = new ArrayAdapter<Token>(this, android.R.layout.simple_list_item_1, list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else Toast.makeText(this, R.string.no_history_info, Toast.LENGTH_SHORT).show();
	}

	private void showPrivacyPolicy() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNeutralButton(R.string.close, null);
		builder.setTitle(R.string.menu_privacy_policy);
		builder.setMessage(R.string.privacy_policy);
		builder.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kyoshin_history);
		listView = (ListView) findViewById(R.id.listView1);
		AppConfig.init(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_option_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		AppConfig.saveItems(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if(historyList != null) {
			// 表示中のリストは絞り込まれているので、表示されている項目を使う
			final Token token = (Token) parent.getItemAtPosition(position);
			if(token != null) {
				if(PlaybackMode.listener != null) {
					long newTime = token.getTime() - 12000L - PlaybackMode.listener.getPrimaryOffset();
					if(AppState.debugMode) {
						final String message = EewClock.tryUpdate(newTime, 1);
						if(message != null) {
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						PlaybackMode.setPlaybackMode(true, newTime, 1);
					}
					PlaybackMode.setBoreholeMode(token.isExpired());
					finish();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.item_privacy_policy: {
			showPrivacyPolicy();
			break;
		}
		case R.id.item_satisitcal: {
			startActivity(new Intent(this, StaisticalAnalysisActivity.class));
			break;
		}
		// Stops the monitor service as well as closing this screen.
		case R.id.item_terminate: {
			final Intent serviceIntent = new Intent(this, KmexService.class);
			stopService(serviceIntent);
			finish();
			break;
		}
		case R.id.item_notification:
		case R.id.item_priority:
		case R.id.item_alarm:
		case R.id.item_display:
		case R.id.item_operation:
		case R.id.item_twitter:
		case R.id.item_playback:
		// Each of these menu items opens OptionMenu with the chosen item id as an extra, so one
		// screen serves all of them.
		case R.id.item_wave_plot: {
			final Intent intent = new Intent(this, OptionMenu.class);
			intent.putExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", item.getItemId());
			startActivity(intent);
			break;
		}
		default: {
			ret = super.onOptionsItemSelected(item);
		}
		}
		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The bind of onResume is released even before the connection has supplied the service. The
		// listener is cleared first so no callback reaches a paused activity.
		if(historyService != null) {
			historyService.setSecondaryListener(null);
		}
		unbindService(serviceConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Intent intent = new Intent(this, EarthquakeHistoryService.class);
		// BIND_AUTO_CREATE creates the history service if it is not already running.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();

		// スクリーンロック中にも表示する設定を通知
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// The flag is set or cleared on every start, so a changed setting takes effect the next
		// time the screen is shown.
		if(AppConfig.displayWhenScreenlock.isOn()) {
			attributes.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		} else {
			attributes.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		}
		getWindow().setAttributes(attributes);
	}
}
