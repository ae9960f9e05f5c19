/*
 * Lets the user manage the wave-graph rows by touch. Touch down records the row and the event time
 * in the monitor; touch up compares them with the release row and time to decide between selecting
 * a point, asking to delete it, or moving it to another row. pressedRow is read later by
 * ObservationRemoveListener, so the delete dialog removes the row pressed here.
 */
package com.fc2.web.kyomoniex;

import android.view.MotionEvent;
import android.view.View;

class ObservationPointTouchListener implements View.OnTouchListener {
	ObservationPointTouchListener(final KyoshinMonitorEx monitor) {
		this.monitor = monitor;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (!ObservationPointData.getInstance().isLoaded() || monitor.pointState == null) {
			return false;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touch Y maps to a row, e.g. buffer height 400, a touch halfway down and row height 20
				// give row 10.
				monitor.pressedRow = (int)(ScreenBuffer.height * event.getY() / v.getHeight() / monitor.waveGraph.getRowHeight());
				monitor.lastTimeMillis = event.getEventTime();
				break;
			case MotionEvent.ACTION_UP:
				int releasedRow = (int)(ScreenBuffer.height * event.getY() / v.getHeight() / monitor.waveGraph.getRowHeight());
				// Measured from the down event; for example, down at 1000 and up at 1700 gives
				// 700, which counts as a long press.
				long duration = event.getEventTime() - monitor.lastTimeMillis;				
				// A press outside the existing rows, or a negative release row, clears the
				// selection.
				if (monitor.pointState != null 
						&& monitor.pressedRow >= 0 && monitor.pressedRow < monitor.pointState.size()
						&& releasedRow >= 0) {
					if (monitor.pressedRow == releasedRow) {
						// a long press asks to delete, a short one selects the point
						if (duration > 500) {
							monitor.showDeletePointDialog();
						} else {
							monitor.selectedIndex = releasedRow;
							monitor.selectedPoint = ObservationPointData.getInstance().getPoint(monitor.pointState.getPointId(releasedRow));
						}
					} else {
						// Releasing on another row moves the point between the two rows, saves the
						// new order and clears the selection, since the row indices have changed.
						monitor.pointState.move(releasedRow, monitor.pressedRow);
						monitor.waveGraph.setPoints(monitor.pointState);
						monitor.pointState.save(monitor);
						monitor.selectedIndex = -1;
						monitor.selectedPoint = null;
					}
				} else {
					monitor.selectedIndex = -1;
					monitor.selectedPoint = null;
				}
				v.performClick();
				break;
			}
			return false;
		}
	}
	
	final KyoshinMonitorEx monitor;

}
