package com.fc2.web.kyomoniex;

import java.util.Comparator;

class PointYAfterLine3Comparator
			implements Comparator{

	PointYAfterLine3Comparator() {
	}
	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByYAfterLine3((Point)obj, (Point)obj1);
	}

	public int compareByYAfterLine3(Point p1, Point p2)
	{
		p1 = p1.projectOntoLine3();
		p2 = p2.projectOntoLine3();
		return Point.compareFloats(p1.y, p2.y);
	}
}
