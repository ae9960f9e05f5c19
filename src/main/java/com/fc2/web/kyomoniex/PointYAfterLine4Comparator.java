package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointYAfterLine4Comparator
			implements Comparator{

	PointYAfterLine4Comparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByYAfterLine4((Point)obj, (Point)obj1);
	}

	public int compareByYAfterLine4(Point p1, Point p2)
	{
		p1 = p1.projectOntoLine4();
		p2 = p2.projectOntoLine4();
		return Point.compareFloats(p1.y, p2.y);
	}
}
