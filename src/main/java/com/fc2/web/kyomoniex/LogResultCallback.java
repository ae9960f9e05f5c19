/*
 * Builds the pending title text from the loaded entries and shows it: up to four of the newest
 * entries are checked against the level chosen in eewListCondition, matching ones are joined with
 * line separators, and the result goes to setPendingTitle and then showPendingTitle.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.quake.Level;
import com.fc2.web.kyomoniex.quake.Token;

import java.util.ArrayList;

class LogResultCallback implements ListCallback {
	LogResultCallback(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onItemsLoaded(final ArrayList items) {
		if (items != null) {
			int num = items.size();
			StringBuilder builder = new StringBuilder();
			String separator = System.getProperty("line.separator");
			// newest entries first, at most four
			for (int x = num - 1; x >= Math.max(0, num - 4); x--) {
				Token entry = (Token)items.get(x);
				if (entry.matchesLevel(Level.classify(AppConfig.eewListCondition.getInt()))) {
					builder.append(entry);
					builder.append(separator);
				}
			}
			monitor.setPendingTitle(builder.toString());
			monitor.showPendingTitle();
		}
	}
	
	final KyoshinMonitorEx monitor;

}
