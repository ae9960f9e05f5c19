/*
 * Holds one chart point with integer x and y, which drawPolyline reads directly.
 */
package com.fc2.web.kyomoniex;

public class ChartPoint {
	public int x, y;
	
	public /* コンストラクタ */ ChartPoint(int p, int v) {
		x = p; y = v;
	}
}
