/*
 * Places text labels for DisplayInfoData anchors so that they avoid one another, then paints them
 * through a LayoutRenderer. arrange must run before draw. It sorts entries into screen regions,
 * splits each region into left and right columns, nudges each of those labels until it stops
 * overlapping, and stacks the middle-region labels in a column. leftItems, rightItems and
 * centerItems are never cleared, so they grow with each arrange call.
 */
package com.fc2.web.kyomoniex;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class EarthquakeLayout {

	LinkedList entries;

	LinkedList leftItems;
	LinkedList rightItems;
	LinkedList centerItems;

	public EarthquakeLayout() {
		entries = new LinkedList();
		
		leftItems = new LinkedList();
		rightItems = new LinkedList();
		centerItems = new LinkedList();
	}

	public EarthquakeLayout(LinkedList entries) {
		this.entries = entries;

		leftItems = new LinkedList();
		rightItems = new LinkedList();
		centerItems = new LinkedList();
	}

	/**
	 * Lines are 16 apart. A label not on the right side with more than two lines starts higher:
	 * for example, four lines start 32 above y, so the block grows upward.
	 */
	private void drawLabels(LayoutRenderer layoutRenderer, TextPoint textPoint) {
		float lineY=textPoint.y;
		
		if (!textPoint.rightSide && textPoint.text.size()>2) {
			lineY-=(textPoint.text.size()-2)*16;
		}
		
		for (Iterator it = textPoint.text.iterator(); it.hasNext();) {
			String line = (String) it.next();
			layoutRenderer.drawText(line, textPoint.x, lineY, textPoint.alignLeft, textPoint.color);
			lineY += 16;
		}
		
	}

	/**
	 * Labels are placed in list order, and each is tested against every anchor and label already
	 * placed. A label still overlapping after maxSteps stays where it stopped.
	 */
	private void animateItems(LinkedList items) {
		boolean downward;
		boolean crowded=(items.size()>5);

		LinkedList placed = new LinkedList();

		for (Iterator iter1 = items.iterator(); iter1.hasNext();) {
			DisplayInfoData item = (DisplayInfoData) iter1.next();
			// The item's own anchor is added first, so its label also steers clear of its own
			// point.
			placed.add(new TextPoint(item.info));
			TextPoint layout = item.layout;
			downward = layout.downward;
			layout.alignToSide();
			layout.adjustVertical(0);
			
			float offsetY=0;
			
			if (placed.size() > 0) {
				int i = 0;
				boolean overlapped;
				
				// round(282 / 1.4) = 201 tries per label, and the direction flips once at try 100.
				final int maxSteps=Math.round(282/1.4f);
				
				do {
					overlapped = false;

					for (Iterator iter2 = placed.iterator(); !overlapped
							&& i < maxSteps && iter2.hasNext();) {
						TextPoint other = (TextPoint) iter2.next();
						
						overlapped = layout.overlaps(other);
					}

					if (overlapped) {
						
						// Each overlapping try moves the label 1.75 sideways: left while downward
						// is set, right otherwise.
						if (downward) {
							layout.x-=1.75f;
						} else {
							layout.x+=1.75f;	
						}
						
						// With more than five items, right-side labels also move down 2.8 per try
						// where canShiftDown allows, wrapping to 0 past 70. Left-side labels move
						// up after ten tries, wrapping past -210.
						if (crowded) {
							
						if (layout.rightSide) {
							if (layout.canShiftDown()) {
								offsetY += 2.8f;

								if (offsetY > 50 * 1.4f) {
									offsetY = 0;
								}
							}
						} else {
							if (i>10) {
								offsetY -= 2.8f;
								
								if (offsetY < -150 * 1.4f) {
									offsetY = 0;
								}
							}
						}
						
						} else {
							offsetY = 0;
						}
						
						layout.adjustVertical(offsetY);
					}

					++i;
					
					// Position sets the direction. A right-side label at y <= 120 turns downward,
					// and one whose bottom reaches 399 turns back. The left-side limits are 28 and
					// 280.
					if (layout.rightSide) {
						if (layout.y<=120) {
							downward = true;
						} else {
							if (layout.y>=399-layout.height) {
								downward = false;
							}
						}
						
					} else {
						if (layout.y<=28) {
							downward=true;
						} else {
							if (layout.y>=280-layout.height) {
								downward=false;
							}
						}
					}
					
					if (i==maxSteps/2) {
						downward=!downward;
					}
					
				} while (overlapped && i < maxSteps);
			}

			placed.add(layout);

		}
	}

	private void addSortedToCenter(LinkedList items, Comparator comparator) {
		int i = items.size();

		if (i != 0) {

			DisplayInfoData sorted[] = new DisplayInfoData[i];

			int k = 0;

			for (Iterator iter1 = items.iterator(); iter1.hasNext();) {
				DisplayInfoData item = (DisplayInfoData) iter1.next();
				sorted[k] = item;
				k += 1;
			}

			Arrays.sort(sorted, comparator);

			for (k = 0; k < i; k++) {
				centerItems.addLast(sorted[k]);
			}

		}
	}

	/**
	 * Sorts by comparator, sends the first (n + bias) / 2 to the left and the rest to the right,
	 * then orders each half by comparator1. For example, 5 items with bias 1 give 3 left and 2
	 * right. Left items are prepended, so they end up in reverse order, ahead of earlier regions.
	 */
	private void splitAndSort(LinkedList items, Comparator comparator,
			Comparator comparator1,int bias) {
		int i = items.size();

		if (i != 0) {

			DisplayInfoData infoData[] = new DisplayInfoData[i];

			int leftCount = Math.min((i + bias) / 2, i);

			int k = 0;

			for (Iterator iter1 = items.iterator(); iter1.hasNext();) {
				DisplayInfoData item = (DisplayInfoData) iter1.next();
				infoData[k] = item;
				k += 1;
			}

			Arrays.sort(infoData, comparator);

			DisplayInfoData leftData[] = new DisplayInfoData[leftCount];
			DisplayInfoData rightData[] = new DisplayInfoData[i - leftCount];

			for (k = 0; k < leftCount; k++) {
				leftData[k] = infoData[k];
			}

			for (k = leftCount; k < i; k++) {
				rightData[k - leftCount] = infoData[k];
			}

			Arrays.sort(leftData, comparator1);

			for (k = 0; k < leftData.length; k++) {
				// The side and starting direction set here are read by the overlap loop in
				// animateItems.
				leftData[k].layout.rightSide = false;
				leftData[k].layout.downward = false;
				leftItems.addFirst(leftData[k]);
			}

			Arrays.sort(rightData, comparator1);

			for (k = 0; k < rightData.length; k++) {
				rightData[k].layout.rightSide = true;
				rightData[k].layout.downward = true;
				rightItems.addLast(rightData[k]);
			}

		}
	}

	/**
	 * Stacks labels from y 60, each one 16 below the previous label's bottom. x is 120 - y but at
	 * least width + 14, so a first label 50 wide gets max(64, 60) = 64.
	 */
	private void stackItems(LinkedList items) {
		float nextY = 60;
		for (Iterator it = items.iterator(); it.hasNext();) {
			DisplayInfoData item = (DisplayInfoData) it.next();
			TextPoint layout = item.layout;
			layout.x = Math.max(layout.width + 14, 120 - nextY);
			layout.y = nextY;
			layout.alignLeft=false;
			nextY += layout.height + 16;
		}
	}

	public void arrange() {
		LinkedList upperRegion = new LinkedList();
		LinkedList belowDiagonal = new LinkedList();

		LinkedList aboveDiagonal = new LinkedList();
		LinkedList lowerRegion = new LinkedList();
		LinkedList center = new LinkedList();

		// The tests run in this order, so an anchor matching several goes to the first match. One
		// that fails all four goes to belowDiagonal.
		for (Iterator iter1 = entries.iterator(); iter1.hasNext();) {
			DisplayInfoData item = (DisplayInfoData) iter1.next();
			if (item.info.isInUpperRegion()) {
				upperRegion.add(item);
			} else if (item.info.isInLowerRegion()) {
				lowerRegion.add(item);
			} else if (item.info.isInMiddleRegion()) {
				center.add(item);
			} else if (item.info.isAboveDiagonal()) {
				aboveDiagonal.add(item);
			} else {
				belowDiagonal.add(item);
			}
		}

		splitAndSort(upperRegion, DisplayInfoData.sortByX, DisplayInfoData.sortByYAfterLine2,1);
		splitAndSort(belowDiagonal, DisplayInfoData.sortByXAfterLine5, DisplayInfoData.sortByYAfterLine3,0);
		splitAndSort(aboveDiagonal, DisplayInfoData.sortByXAfterLine6, DisplayInfoData.sortByYAfterLine4,0);
        splitAndSort(lowerRegion, DisplayInfoData.sortByX, DisplayInfoData.sortByYAfterLine4,1);        
		addSortedToCenter(center, DisplayInfoData.sortByY);

		// Each column is resolved on its own, so left labels are never tested against right
		// labels, and center labels are not tested at all.
		animateItems(leftItems);
		animateItems(rightItems);		
		stackItems(centerItems);
	}

	public void draw(LayoutRenderer layoutRenderer) {
		
		if (layoutRenderer==null) {
			return;
		}

		DisplayInfoData item; TextPoint layout;
		

		// Every bar is drawn before any text, so the text paints over the bars.
		for (Iterator it = rightItems.iterator(); it.hasNext();) {
			item = (DisplayInfoData) it.next();
			layout = item.layout;
			layoutRenderer.drawBar(item.info.x, item.info.y, layout.x, layout.y);
		}

		for (Iterator it = leftItems.iterator(); it.hasNext();) {
			item = (DisplayInfoData) it.next();
			layout = item.layout;
			layoutRenderer.drawBar(item.info.x, item.info.y, layout.x, layout.y);
		}
		
		for (Iterator it = centerItems.iterator(); it.hasNext();) {
			item = (DisplayInfoData) it.next();
			layout = item.layout;
			layoutRenderer.drawBar(item.info.x, item.info.y, layout.x, layout.y);
		}

		for (Iterator it = rightItems.iterator(); it.hasNext();) {
			item = (DisplayInfoData) it.next();
			layout = item.layout;
			drawLabels(layoutRenderer, layout);
		}

		for (Iterator it = leftItems.iterator(); it.hasNext();) {
			item = (DisplayInfoData) it.next();
			layout = item.layout;			
			drawLabels(layoutRenderer, layout);
		}
		
		for (Iterator it = centerItems.iterator(); it.hasNext();) {
			item = (DisplayInfoData) it.next();
			layout = item.layout;
			drawLabels(layoutRenderer, layout);			
		}

		
	}

}
