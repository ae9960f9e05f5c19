/*
 * Chooses which observation points to show along the line from a start location to an end point on
 * the board, limited by how far a wave of a given intensity reaches. The start comes from a
 * Location converted to 16.16 fixed point and the end from a board point; selectDisplayPoints
 * needs both and returns null otherwise. The station list along the line is built on the first
 * selection and reused, and each call returns a prefix of it sized by the ratio of the radius to
 * the line. isDifferentDirection tests whether a touch lies 45 degrees or more off the
 * start-to-end direction.
 */
package com.fc2.web.kyomoniex;

import android.location.Location;
import android.util.Log;

import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.quake.IntensityScale;

import java.util.ArrayList;

class WaveDisplayPointList {

	/**
	 * Station indices in order from the end point outward. The list is built once, and later
	 * changes to the count or the start point do not rebuild it.
	 */
	private ArrayList points;

	/**
	 * Number of search steps along the line, and the upper bound on the selection.
	 */
	int pointCount = 10;

	private FixedPoint startPoint;

	private FixedPoint endPoint;

	/**
	 * Degrees to 16.16 fixed point, truncated toward zero; for example, 35.5 becomes 2326528.
	 */
	private static int toFixed16(double value) {
		return (int)(value * 65536);
	}

	PointSelection selectDisplayPoints(int currentIntensity, boolean reverse) {
		PointSelection wavePoints = null;
		if (startPoint != null && endPoint != null) {
			float startX = startPoint.getX();
			float startY = startPoint.getY();
			float endX = endPoint.getX();
			float endY = endPoint.getY();
			float lineLength = (float) Math.sqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY));

			// Radius the wave has actually reached; wavePaintRadius is the wider reach used to
			// bound the line.
			float actualRadius = IntensityScale.scaledRadius(currentIntensity);
			float wavePaintRadius;
			// Reverse uses the next level up. Otherwise the level is four up, held within 4 to 9,
			// so intensity 2 uses 6 and 7 uses 9.
			if (reverse) {
				wavePaintRadius = IntensityScale.scaledRadius(currentIntensity + 1);
			} else {
				if (currentIntensity >= 5) {
					wavePaintRadius = IntensityScale.scaledRadius(9);
				} else if (currentIntensity >= 0) {
					wavePaintRadius = IntensityScale.scaledRadius(currentIntensity + 4);
				} else {
					wavePaintRadius = IntensityScale.scaledRadius(4);
				}
			}

			int lastShownIndex;
			// When the paint radius is shorter than the line, the start is pulled in to that
			// radius from the end. lastShownIndex is the last index shown: 10 points at half the
			// radius give round(5) - 1 = 4.
			if (wavePaintRadius < lineLength) {
				// 始点を終点から半径の距離まで寄せる。
				lastShownIndex = Math.round(pointCount * actualRadius / wavePaintRadius) - 1;
				// Scales the start-minus-end vector to the paint radius. The moved start only
				// matters when the list is built below.
				startY = (startY - endY) * wavePaintRadius / lineLength + endY;
				startX = endX + (startX - endX) * wavePaintRadius / lineLength;
			} else if (actualRadius < lineLength) {
				// The actual radius is shorter than the line, so the fraction is taken over the
				// whole line: 10 points with radius 30 on a line of 100 give round(3) - 1 = 2.
				lastShownIndex = Math.round(pointCount * actualRadius / lineLength) - 1;
			} else {
				// A radius that covers the whole line allows every point.
				lastShownIndex = pointCount - 1;
			}

			ObservationPointData data = ObservationPointData.getInstance();
			int index;
			if (points == null) {
				// 直方向に計測震度計を並べて取得する。
				float xInterval = (startX - endX) / (pointCount - 1 + 0.5f);
				float yInterval = (startY - endY) / (pointCount - 1 + 0.5f);
				float intervalDistance = (float) Math.sqrt(xInterval * xInterval + yInterval * yInterval);
				// Unit direction from the end toward the start, passed with the step length to the
				// station search.
				float orientX = xInterval / intervalDistance;
				float orientY = yInterval / intervalDistance;
				SeismicStation prevDevice = null;
				points = new ArrayList();
				for (index = 0; index < pointCount; index += 1) {
					SeismicStation device = data.findPointAlongLine(endX, endY, orientX, orientY, intervalDistance);
					// Misses and repeats of the previous station add nothing, but still move the
					// search point on.
					if (device == null || device == prevDevice) {
						// 隣接したポイントが同じ場合はスキップする。
					} else {
						// 重複していないポイントをリストに登録する。
						points.add(device.getIndex());

						// 次の計測震度計を取得するために、ポイントの移動量を再計算する。
						if (prevDevice == null) {
							// Restarting the count at the first station found leaves pointCount -
							// 1 more steps after it, however many empty steps came first.
							index = 0;
							// Spacing is recomputed from the current search point to the start, so
							// the remaining steps cover the shorter remaining line.
							xInterval = (startX - endX) / (pointCount - 1 + 0.5f);
							yInterval = (startY - endY) / (pointCount - 1 + 0.5f);
						}
						prevDevice = device;
					}

					// 次の検索開始点をスライドして求める。
					endX += xInterval;
					endY += yInterval;
				}
			}
			// 表示する観測点リストを確保する。
			ArrayList pointList = new ArrayList();
			// Shows entries 0 through lastShownIndex, capped by the list size. A lastShownIndex of -1
			// shows none.
			if (points.size() > 0) {
				for (index = 0; index <= lastShownIndex && index < points.size(); index += 1) {
					// 観測点リストから、設置する観測点を取り出す。
					pointList.add(points.get(index));
				}
			}
			wavePoints = new PointSelection(pointList);
			// The maximum is pointCount however many stations were found.
			wavePoints.setMaxCount(pointCount);
		}

		return wavePoints;
	}

	/**
	 * Does not rebuild an existing list. It changes the cutoff on later calls and the spacing of a
	 * future build.
	 */
	void setPointCount(int value) {
		pointCount = value;
	}

	/**
	 * A null location clears the start, after which selection returns null.
	 */
	void setStartLocation(Location location) {
		if (location != null) {
			Coordinate center = new Coordinate(toFixed16(location.getLatitude()), toFixed16(location.getLongitude()));
			startPoint = center.toBoardPosition();
		} else {
			startPoint = null;
		}
	}

	void setEndPoint(FixedPoint point) {
		endPoint = point;
	}

	/**
	 * Projects the touch vector from the start onto the unit start-to-end vector to get the cosine
	 * of the angle between them. A perpendicular touch gives 0, so the result is true.
	 */
	boolean isDifferentDirection(FixedPoint touchPoint) {
		boolean differentDirection = false;
		if (startPoint != null && endPoint != null && touchPoint != null) {
			int orientX = endPoint.getX() - startPoint.getX();
			int orientY = endPoint.getY() - startPoint.getY();
			float orientD = (float)Math.sqrt(orientX * orientX + orientY * orientY);
			// When start equals end, the length is 0 and the result becomes NaN, so the comparison
			// fails and false is returned.
			float unitY = orientY / orientD;
			float unitX = orientX / orientD;

			int sx = touchPoint.getX() - startPoint.getX();
			int sy = touchPoint.getY() - startPoint.getY();
			float sdy = sx * unitX + sy * unitY;
			// Perpendicular component; a touch exactly at the start gives 0/0, which also leads to
			// false.
			float sdx = unitX * sy + -unitY * sx;
			float rotateOrient = sdy / (float)Math.sqrt(sdx * sdx + sdy * sdy);

			if (rotateOrient <= 0.707f) { // = cos 45deg
				differentDirection = true;
			}
			Log.d("kyomoniex", "AutoWaveDisplayPointList.differentDirection = " + differentDirection);
		}

		return differentDirection;
	}

}
