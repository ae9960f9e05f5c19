package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointYAfterLine1Comparator
			implements Comparator{

	PointYAfterLine1Comparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByYAfterLine1((Point)obj, (Point)obj1);
	}

	public int compareByYAfterLine1(Point p1, Point p2)
	{
		p1 = p1.projectOntoLine1();
		p2 = p2.projectOntoLine1();
		return Point.compareFloats(p1.y, p2.y);
	}
}
