/*
 * Holds one seismic station built from a CSV row. It keeps the localized names, the position in
 * 16.16 fixed point, the grid cell that position maps to, and availability, selection and borehole
 * flags. parse fills the names through LocalizedText.getInstance, so getOrCreate must have run
 * first. index stays -1 until setIndex is called.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.lib.CsvParser;
import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.FixedPoint;

import java.util.ArrayList;

class SeismicStation {
	String primaryName;
	String secondaryName;
	private int latitudeFixed;
	private int longitudeFixed;
	private int gridX;
	private int gridY;
	private boolean available;
	private boolean selected;
	private int index = -1;
	private boolean borehole;
	
	/**
	 * Scales degrees by 65536 and truncates toward zero, so 35.5 becomes 2326528; toString divides
	 * by the same factor.
	 */
	private static int toFixed(double degree) {
		return (int) (degree * 65536.0);
	}

	/**
	 * A row that fails to parse or has fewer than eight fields leaves every field unchanged, but
	 * the same object is still returned.
	 */
	SeismicStation parse(String data) {
		ArrayList stationElements = CsvParser.parseLine(data);
		if (stationElements != null && stationElements.size() >= 8) {
			LocalizedText.getInstance().fillPlaceNames(stationElements, new SeismicStationNameSetter(this));
			latitudeFixed = toFixed(Double.parseDouble((String)stationElements.get(3)));
			longitudeFixed = toFixed(Double.parseDouble((String)stationElements.get(4)));
			// Column 6 holds the literal NA when the station has no borehole.
			borehole = !((String)stationElements.get(6)).equals("NA");
			FixedPoint point = new Coordinate(latitudeFixed, longitudeFixed).toBoardPosition();
			// A position with no board cell marks the station unavailable and keeps the earlier
			// grid values.
			if (point == null) {
				available = false;
			} else {
				available = true;
				gridX = point.rawX;
				gridY = point.rawY;
			}
			// A fourteenth column reading suspension overrides availability, even when the
			// position mapped to a cell.
			if (stationElements.size() >= 14) {
				String suspension = (String)stationElements.get(13);
				if (suspension.equals("suspension"))
					available = false;
			}
		}
		return this;
	}

	String getPrimaryName() {
		return primaryName;
	}

	void setIndex(int index) {
		this.index = index;
	}

	void setGrid(int x, int y) {
		gridX = x;
		gridY = y;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	String getSecondaryName() {
		return secondaryName;
	}

	String getFullName() {
		return primaryName + " " + secondaryName;
	}

	int getGridX() {
		return gridX;
	}

	int getGridY() {
		return gridY;
	}

	boolean isAvailable() {
		return available;
	}

	void markUnavailable() {
		available = false;
	}

	boolean isSelected() {
		return selected;
	}

	int getIndex() {
		return index;
	}

	boolean isBorehole() {
		return borehole;
	}
	
	@Override
	public String toString() {
		return String.format("%s %s (%f,%f), (%d,%d), avail=%b, index=%d, borehole=%b",
				primaryName, secondaryName,
				(double)latitudeFixed/65536.0,
				(double)longitudeFixed/65536.0,
				gridX, gridY, available, index, borehole);
	}
}
