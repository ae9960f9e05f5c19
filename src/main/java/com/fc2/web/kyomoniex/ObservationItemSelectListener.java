/*
 * When a group is picked in a list dialog, opens the add-region-point dialog for the group at the
 * same position in monitor.regionGroups, so that list and the dialog items must share their order.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class ObservationItemSelectListener
implements DialogInterface.OnClickListener {
	ObservationItemSelectListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		monitor.showAddRegionPointDialog(monitor.regionGroups.get(which));
	}
	
	final KyoshinMonitorEx monitor;

}
