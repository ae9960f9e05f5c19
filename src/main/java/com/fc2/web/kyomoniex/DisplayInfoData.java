/*
 * Builds one map entry from an observation point, an early-warning record or an alert: an anchor
 * Point plus a TextPoint label at the same coordinates, coloured by an intensity level. The static
 * comparators are the orderings EarthquakeLayout uses to split, sort and stack these entries.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Color;

import java.util.Comparator;

/**
 * Pairs an anchor point (info) with its text label (layout); layout.color carries the label
 * colour.
 */
public class DisplayInfoData {
	
	/**
	 * Each comparator looks only at the anchor points, and the comparator classes have no fields,
	 * so one shared instance of each is enough.
	 */
	public static Comparator sortByY = new ComparatorByY();
	public static Comparator sortByX = new ComparatorByX();
	public static Comparator sortByYAfterLine1 = new ComparatorByYAfterLine1();
	public static Comparator sortByYAfterLine2 = new ComparatorByYAfterLine2();	
	public static Comparator sortByXAfterLine5 = new ComparatorByXAfterLine5();	
	public static Comparator sortByYAfterLine3 = new ComparatorByYAfterLine3();
	public static Comparator sortByXAfterLine6 = new ComparatorByXAfterLine6();	
	public static Comparator sortByYAfterLine4 = new ComparatorByYAfterLine4();

	/**
	 * Colour bands used by every constructor: level 5 and up gets colorHigh, 3 and 4 get colorMid,
	 * and anything lower, including negative levels, gets colorLow.
	 */
	final static int colorLow = Color.rgb(0, 0xff, 0xd7);
	final static int colorMid = Color.rgb(0xff, 0xff, 0);
	final static int colorHigh = Color.rgb(0xff, 0x45, 0);
	final static int colorAlt = Color.rgb(0, 0xd7, 0xff);
	
	Point info;

	TextPoint layout;

	/**
	 * Example: level 4 fails the first test and passes the second, so the label gets colorMid.
	 */
	public DisplayInfoData(com.fc2.web.kyomoniex.quake.ObservationPoint p2, int level) {
		info = new Point(p2.getPointX(), p2.getPointY());
		layout = new TextPoint(p2.getPointX(), p2.getPointY(), p2
				.describeIntensity(level));
		
        if (level>=5) {
    	   layout.color=colorHigh;
        } 
        else if (level>=3) { 
		   layout.color=colorMid;
        } else {    	
		   layout.color=colorLow;
        }
        
	}
	
	/**
	 * Here the label text comes from the record's own line list, and the level from the record
	 * rather than from a parameter.
	 */
	public DisplayInfoData(com.fc2.web.kyomoniex.quake.EewInfo eewInfo) {
		info = new Point(eewInfo.locX, eewInfo.locY);
		layout = new TextPoint(eewInfo.locX, eewInfo.locY, eewInfo.toLines());
		
        final int i = eewInfo.getIntensityLevel();
        
        if (i>=5) {
    	   layout.color=colorHigh;
        } 
        else if (i>=3) { 
		   layout.color=colorMid;
        } else {    	
		   layout.color=colorLow;
        }
        
	}

	public DisplayInfoData(com.fc2.web.kyomoniex.quake.QuakeAlert alert) {
		info = new Point(alert.locX, alert.locY);
		layout = new TextPoint(alert.locX, alert.locY, alert.toLines());
		
        final int i = alert.getIntensityLevel();
        
        if (i>=5) {
    	   layout.color=colorHigh;
        } 
        else if (i>=3) { 
		   layout.color=colorMid;
        } else {    	
		   layout.color=colorLow;
        }
		
	}

	public String toString() {
		return "<DispInfoData " + info.toString() + "," + layout.toString()
				+ ">";
	}
}
