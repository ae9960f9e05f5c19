/*
 * Holds a text label anchored at a marker point, sized from the width of its widest line, and
 * keeps it inside an area of 351 by 400. Callers test pairs with overlaps, then move a label with
 * adjustVertical, which places it along one side by its rightSide flag. The alignment set by
 * leftAligned or rightAligned decides which corner x and y mark in getBounds.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.LinkedList;

public class TextPoint extends Point {
  /**
   * One Paint serves every instance. It is created on the first measurement, with text size 14.
   */
  private static Paint sharedPaint = null;
  LinkedList text;
  float width, height;
  int color;
  /**
   * rightSide sends the label through placeAlongLeft and leftAligned. alignLeft makes getBounds
   * grow the box rightward from x.
   */
  boolean rightSide // マーカー右側
  , alignLeft       // テキストを左寄せで矩形を右に
  , downward;

  /**
   * A null list or null lines add no width, and every entry must be a String for the cast to
   * succeed.
   */
  public TextPoint(float sx, float sy, LinkedList list) {
    super(sx, sy);
    text = list;
    width = 0;
    if (text != null) {
      for (Object obj : text) {
        String string = (String) obj;
        if (string != null) {
          float w = measureWidth(string);
          width = (width < w) ? w : width;
        }
      }
    }
    // The widest line plus 7 pixels of padding. Each line takes 16 pixels of height; no list has
    // no lines.
    width = width + 7;
    height = text != null ? text.size() * 16 : 0;
    color = -1;
  }

  /**
   * A label with no text gets a fixed box of 28 by 32.
   */
  public TextPoint(Point other) {
    super(other.x, other.y);
    width = 28;
    height = 32;
    text = null;
    color = -1;
  }

  private float measureWidth(String string) {
    if (sharedPaint == null) {
      sharedPaint = new Paint();
      sharedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      sharedPaint.setAntiAlias(true);
      sharedPaint.setTextSize(14);
      sharedPaint.setTypeface(Typeface.DEFAULT);
    }
    return sharedPaint.measureText(string);
  }

  /**
   * A left-aligned box starts at x and 14 above y. Otherwise the box ends at x, with its bottom 14
   * below y. Example: width 50, height 32, x 100 and y 60 give 100..150 by 46..78 left-aligned, or
   * 50..100 by 42..74 otherwise.
   */
  private Bounds getBounds() {
    float sx1, sx2, sy1, sy2;
    if (alignLeft) {
      sx1 = x; sx2 = x + width;
      sy1 = y - 14; sy2 = y - 14 + height;
    } else {
      sx2 = x; sx1 = x - width;
      sy2 = y + 14; sy1 = y + 14 - height;
    }
    return new Bounds(this, sx1, sy1, sx2, sy2);
  }

  /**
   * True while the box is above its lowest place, so placeAlongLeft can still move it down.
   */
  public boolean canShiftDown() {
    // Example: height 32 gives a limit of 354.
    return this.y < 400 - (height + 14);
  }

  public void adjustVertical(float offsetY) {
    if (rightSide) {
      placeAlongLeft(offsetY);
    } else {
      placeAlongRight(offsetY);
    }
  }

  /**
   * Touching edges count as overlap, since every test uses <=. Each axis passes when an edge of
   * one box lies within the other.
   */
  public boolean overlaps(TextPoint that) {
    Bounds a = this.getBounds();
    Bounds b = that.getBounds();
    return ((a.x1 <= b.x1 && b.x1 <= a.x2) || (a.x1 <= b.x2 && b.x2 <= a.x2)
        || (b.x1 <= a.x1 && a.x1 <= b.x2) || (b.x1 <= a.x2 && a.x2 <= b.x2))
        && ((a.y1 <= b.y1 && b.y1 <= a.y2) || (a.y1 <= b.y2 && b.y2 <= a.y2)
        || (b.y1 <= a.y1 && a.y1 <= b.y2) || (b.y1 <= a.y2 && a.y2 <= b.y2));
  }

  /**
   * Clamps x into [0, 351 - (width + 14)]. y is moved to the boundary plus offsetY, then clamped into
   * [16, 400 - (height + 14)].
   */
  public void placeAlongLeft(float offsetY) {
    if (this.x <= 0) {
      this.x = 0;
    } else if (this.x >= 351 - (width + 14)) {
      this.x = (351 - (width + 14));
    }
    this.y = boundaryY1() + offsetY;
    if (this.y >= 400 - (height + 14)) {
      this.y = 400 - (height + 14);
    } else if (this.y <= 16) {
      this.y = 16;
    }
  }

  /**
   * Mirrors placeAlongLeft for boxes whose right edge is at x. x is clamped into [width + 14,
   * 351], and y is taken from boundaryY2 plus offsetY, then clamped into [max(height - 14, 16),
   * 400 - height].
   */
  public void placeAlongRight(float offsetY) {
    if (this.x >= 351) {
      this.x = 351;
    } else if (this.x <= (width + 14)) {
      this.x = (width + 14);
    }
    this.y = boundaryY2() + offsetY;
    if (this.y >= 400 - height) {
      this.y = 400 - height;
    } else if (this.y <= Math.max(height - 14, 16)) {
      this.y = Math.max(height - 14, 16);
    }
  }

  @Override
  public Point snapToBoundary1() {
    return leftAligned();
  }
  @Override
  public Point snapToBoundary2() {
    return rightAligned();
  }

  public TextPoint alignToSide() {
    return rightSide ? leftAligned() : rightAligned();
  }

  public TextPoint leftAligned() {
    super.snapToBoundary1();
    alignLeft = true;
    return this; // support chaining
  }

  public TextPoint rightAligned() {
    super.snapToBoundary2();
    alignLeft = false;
    return this; // support chaining
  }

  /**
   * Box edges of one label, as getBounds computes them.
   */
  static class Bounds {
    final TextPoint point;
    final float x1, y1, x2, y2;

    Bounds(TextPoint point, float x1, float y1, float x2, float y2) {
      this.point = point;
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }
  }

  @Override
  public String toString() {
    return "<TextPoint " + text + ", x=" + x + ", y=" + y + ", width=" + width + 
        ", height=" + height + ", rightSide=" + rightSide + 
        ", alignLeft=" + alignLeft + ", downward=" + downward + ">";
  }
}
