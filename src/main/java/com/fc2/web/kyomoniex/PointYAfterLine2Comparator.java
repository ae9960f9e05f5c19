package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointYAfterLine2Comparator
			implements Comparator{

	PointYAfterLine2Comparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByYAfterLine2((Point)obj, (Point)obj1);
	}

	public int compareByYAfterLine2(Point p1, Point p2)
	{
		p1 = p1.projectOntoLine2();
		p2 = p2.projectOntoLine2();
		return Point.compareFloats(p1.y, p2.y);
	}
}
