/*
 * Handles ticks in the multi-choice list of nearby stations. Each row maps through
 * selectedPointIds to a point id, which is added to or removed from pointState; after each change
 * the wave graph is refreshed and the list is saved.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ObservationMultiChoiceListener
implements DialogInterface.OnMultiChoiceClickListener {
	ObservationMultiChoiceListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which,
			final boolean isChecked) {
		if (isChecked) {
			// At the limit nothing is added; instead a dialog states the maximum, with getMaxSize
			// placed between two strings.
			if (monitor.pointState.size() < monitor.pointState.getMaxSize()) {
				int targetIndex = monitor.selectedPointIds[which];
				monitor.pointState.addPoint(targetIndex);
				monitor.waveGraph.setPoints(monitor.pointState);
				monitor.pointState.save(monitor);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(monitor);
				builder.setTitle(R.string.add_observation_point);
				String msg = monitor.getString(R.string.max_observation_point_to_add)
						+ monitor.pointState.getMaxSize()
						+ monitor.getString(R.string.observation_point_limit);
				builder.setMessage(msg);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// Unticking removes the point whatever the current size is.
			int targetIndex = monitor.selectedPointIds[which];
			monitor.pointState.removePoint(targetIndex);
			monitor.waveGraph.setPoints(monitor.pointState);
			monitor.pointState.save(monitor);
		}
	}
	
	final KyoshinMonitorEx monitor;

}
