/*
 * Drawing sink for EarthquakeLayout: anchor-to-label bars and single label lines.
 */
package com.fc2.web.kyomoniex;

public interface LayoutRenderer {
	void drawBar(float pointX, float pointY, float labelX, float labelY);

	void drawText(String text, float x, float y,boolean alignLeft,int index);
}
