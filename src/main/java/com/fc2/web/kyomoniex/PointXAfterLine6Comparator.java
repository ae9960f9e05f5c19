package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointXAfterLine6Comparator
			implements Comparator{

	PointXAfterLine6Comparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByXAfterLine6((Point)obj, (Point)obj1);
	}

	public int compareByXAfterLine6(Point p1, Point p2)
	{
		p1 = p1.projectOntoLine6();
		p2 = p2.projectOntoLine6();
		return Point.compareFloats(p1.x, p2.x);
	}
}
