/*
 * Orders Points by raw x through Point.compareFloats; backs Point.byX, and a non-Point argument
 * fails the cast.
 */
package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointXComparator
			implements Comparator{

	PointXComparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByX((Point)obj, (Point)obj1);
	}

	public int compareByX(Point p1, Point p2)
	{
		return Point.compareFloats(p1.x, p2.x);
	}
}
