/*
 * Confirms deletion from the dialog opened on a long press: it removes the row stored in
 * pressedRow, refreshes the wave graph, saves pointState and clears the selection.
 */
package com.fc2.web.kyomoniex;

import android.content.DialogInterface;

class ObservationRemoveListener
implements DialogInterface.OnClickListener {
	ObservationRemoveListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		monitor.pointState.removeAt(monitor.pressedRow);
		monitor.waveGraph.setPoints(monitor.pointState);
		monitor.pointState.save(monitor);
		monitor.selectedIndex = -1;
		monitor.selectedPoint = null;
	}
	
	final KyoshinMonitorEx monitor;

}
