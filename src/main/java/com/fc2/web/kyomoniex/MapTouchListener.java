/*
 * Handles taps on the map. On touch down it converts the point to the 352 by 400 station grid,
 * collects available stations in a window around it grouped by primary name, clears the current
 * selection and, if any were found, opens the add-point dialog with those groups. Touch up only
 * forwards performClick. It returns false, so the event is never consumed.
 */
package com.fc2.web.kyomoniex;

import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

class MapTouchListener
implements View.OnTouchListener {
	MapTouchListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!ObservationPointData.getInstance().isLoaded()
					|| monitor.pointState == null) {
				return false;
			}
			// Scales view coordinates to the grid; for example, a 704 px wide view touched at x
			// 352 gives inputX 176.
			int inputX = (int)(352 * event.getX() / v.getWidth());
			int inputY = (int)(400 * event.getY() / v.getHeight());
			HashMap<String, ObservationPointList> hash
				= new HashMap<String, ObservationPointList>();
			// collect stations near the touched position, grouped by name
			for (int dy = -15; dy <= 5; dy++) {
				for (int dx = -8; dx <= 8; dx++) {
					if (inputX + dx >= 0 && inputX + dx < 352
							&& inputY + dy >= 0 && inputY + dy < 400) {
						SeismicStation obs = ObservationPointData.getInstance().getGridPoint(inputX + dx, inputY + dy);
						if (obs != null && obs.isAvailable()) {
							ObservationPointList list = hash.get(obs.getPrimaryName());
							if (list == null) {
								list = new ObservationPointList(monitor);
							}
							list.add(obs.getIndex());
							hash.put(obs.getPrimaryName(), list);
						}
					}
				}
			}
			monitor.selectedIndex = -1;
			monitor.selectedPoint = null;
			if (hash.size() > 0) {
				monitor.showAddPointDialog(hash);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.performClick();
		}
		return false;
	}
	
	final KyoshinMonitorEx monitor;

}
