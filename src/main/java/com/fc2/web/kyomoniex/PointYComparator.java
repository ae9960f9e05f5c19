/*
 * Orders Points by raw y through Point.compareFloats; backs Point.byY, and a non-Point argument
 * fails the cast.
 */
package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointYComparator
			implements Comparator{

	PointYComparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByY((Point)obj, (Point)obj1);
	}

	public int compareByY(Point p1, Point p2)
	{
		return Point.compareFloats(p1.y, p2.y);
	}
}
