package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointXAfterLine5Comparator
			implements Comparator{

	PointXAfterLine5Comparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByXAfterLine5((Point)obj, (Point)obj1);
	}

	public int compareByXAfterLine5(Point p1, Point p2)
	{
		p1 = p1.projectOntoLine5();
		p2 = p2.projectOntoLine5();
		return Point.compareFloats(p1.x, p2.x);
	}
}
