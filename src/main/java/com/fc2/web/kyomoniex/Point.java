/*
 * Holds a float x,y position and provides geometry over fixed lines and polylines. Static
 * comparators order points by x or y, either directly or after projecting onto one of six fixed
 * lines. Region predicates test fixed areas. snapToBoundary1 and snapToBoundary2 move a point onto
 * one of two piecewise-linear boundaries, and boundaryY1 and boundaryY2 give the heights of those
 * boundaries. The projections return new points, while the snap methods change this point in
 * place, so a caller that needs the original must copy it first.
 */
package com.fc2.web.kyomoniex;

import java.util.Comparator;

public class Point {
  /**
   * Shared raw Comparator instances; each casts its arguments to Point, so sorting anything else
   * throws ClassCastException. The AfterLine ones compare projected points, not the raw
   * coordinates.
   */
  public static Comparator byY = new PointYComparator();
  public static Comparator byX = new PointXComparator();
  public static Comparator byYAfterLine1 = new PointYAfterLine1Comparator();
  public static Comparator byYAfterLine2 = new PointYAfterLine2Comparator();
  public static Comparator byXAfterLine5 = new PointXAfterLine5Comparator();
  public static Comparator byYAfterLine3 = new PointYAfterLine3Comparator();
  public static Comparator byXAfterLine6 = new PointXAfterLine6Comparator();
  public static Comparator byYAfterLine4 = new PointYAfterLine4Comparator();
  float x;
  float y;

  public Point(float _x, float _y) {
    this.x = _x;
    this.y = _y;
  }

  /**
   * Three-way float comparison: (2, 1) gives 1 and (1, 2) gives -1. Equal values, and any pair
   * involving NaN, give 0 because both tests fail.
   */
  static int compareFloats(float a, float b) {
    if(a > b) {
      return 1;
    } else
      if(a < b) {
        return -1;
      }
    return 0;
  }

  // The projectOntoLine methods return the foot of the perpendicular from this point onto a fixed line.
  public Point projectOntoLine1() {
    float newx = (y + x / -1.1367521F + -399.0F) / -2.0164514F;
    return new Point(newx, (0.0F + newx) * -1.1367521F + 399.0F);
  }

  public Point projectOntoLine2() {
    float intercept = y + x / -0.9859155F;
    float newx = (-346.05634F + intercept) / -2.0002012F;
    return new Point(newx, intercept + -newx / -0.9859155F);
  }

  public Point projectOntoLine3() {
    float intercept = y + x / -2.8333333F;
    float newx = (-863.3333F + intercept) / -3.1862745F;
    return new Point(newx, intercept + -newx / -2.8333333F);
  }

  public Point projectOntoLine4() {
    float intercept = y + x / -0.56363636F;
    // Example: (0, 0) gives intercept 0, newx = -364 / -2.3378298 ≈ 155.7 and y ≈ 276.2, which
    // also satisfies -0.56363636 · 155.7 + 364.
    float newx = (-364.0F + intercept) / -2.3378298F;
    return new Point(newx, intercept + -newx / -0.56363636F);
  }

  public Point projectOntoLine5() {
    float intercept = y + x / 0.3529412F;
    float newx = (-162.35294F + intercept) / 3.1862745F;
    return new Point(newx, intercept + -newx / 0.3529412F);
  }

  public Point projectOntoLine6() {
    float intercept = y + x / 1.7741935F;
    float newx = (-364.0F + intercept) / 2.3378298F;
    return new Point(newx, intercept + -newx / 1.7741935F);
  }

  public boolean isInUpperRegion() {
    return 230F < x && y < 110F;
  }

  /**
   * The area lies left of x = 172, under a ceiling that is y = 210 up to x = 110 and then falls
   * linearly to about 135 at x = 172. For example, at x = 141 the limit is 210 - 1.2096775 · 31 ≈
   * 172.5.
   */
  public boolean isInMiddleRegion() {
        boolean isinregion = true;
        if (x <= 110F) {
            isinregion &= y <= 210F;
        } else if (x <= 172F) {
            isinregion &= y <= -1.2096775F * (x - 110F) + 210F;
        } else
            isinregion = false;
        return isinregion;
  }

  public boolean isInLowerRegion() {
    return x <= 100F && 290F < y;
  }

  public boolean isAboveDiagonal() {
    return y >= 1.1367521F * x;
  }

  // Picks the boundary segment by the bisectors between neighbouring segments,
  // then moves this point onto that segment's line.
  public Point snapToBoundary1() {
    // Unlike the projectOntoLine methods, this one changes x and y and returns this. baseX keeps
    // 300 only for the first segment.
    float baseX = 300F;
    float bisector1 = (float) Math.tan((Math.atan(-3.4000000953674316) + Math.atan(-0.7843137383460999)) / 2.0);
    float bisector2 = (float) Math.tan((Math.atan(-3.4000000953674316) + Math.atan(-0.29411765933036804)) / 2.0);
    float bisector3 = (float) Math.tan((Math.atan(-2.450000047683716) + Math.atan(-0.29411765933036804)) / 2.0);
    // Each dividing line runs through a joint of the boundary, (300, 130), (250, 300) or (80,
    // 350), with slope -1/bisector. The branches below test these lines in order, and the first
    // one that y does not exceed wins.
    float line1y = -1.0F / bisector1 * (x - 300F) + 130F;
    float line2y = -1.0F / bisector2 * (x - 250F) + 300F;
    float line3y = -1.0F / bisector3 * (x - 80F) + 350F;
    float m;
    float baseY;
    if(y <= line1y) {
      m = -0.78431374F;
      baseY = 130F;
    } else if(y <= line2y) {
      m = -3.4F;
      baseX = 250F;
      baseY = 300F;
    } else if(y <= line3y) {
      m = -0.29411766F;
      baseX = 80F;
      baseY = 350F;
    } else {
      m = -2.45F;
      baseX = 60F;
      baseY = 399F;
    }

    // The perpendicular through the point is y = -x/m + intercept. newx solves m(x - baseX) +
    // baseY = -x/m + intercept.
    float intercept = y + x / m;
    // Example: (300, 130) lies on the first segment. Its intercept is ≈ -252.5 and newx = (-235.3
    // - 130 - 252.5) / -2.0593 ≈ 300, so a point already on a segment stays put.
    float newx = (baseX * m - baseY + intercept) / (1.0F / m + m);

        x = newx;
        y = -newx / m + intercept;
    return this;
  }

  /**
   * Evaluates the polyline that snapToBoundary1 uses, whose pieces meet at (80, 350), (250, 300)
   * and (300, 130). For example, x = 100 gives -0.29411766 · 20 + 350 ≈ 344.1.
   */
  public float boundaryY1() {
        if(x <= 80F)
      return -2.45F * (x - 60F) + 399F;
        if(x <= 250F)
      return -0.29411766F * (x - 80F) + 350F;
    return x <= 300F ? -3.4F * (x - 250F) + 300F : -0.78431374F * (x - 300F) + 130F;
  }

  // Same as snapToBoundary1 for the second boundary.
  public Point snapToBoundary2() {
    // baseY keeps 90 only for the first segment. The two dividing lines run through the joints
    // (210, 90) and (190, 180).
    float baseY = 90F;
    float bisector1 = (float) Math.tan((Math.atan(-4.5) + Math.atan(-1.7999999523162842)) / 2.0);
    float bisector2 = (float) Math.tan((Math.atan(-4.5) + Math.atan(-0.6315789222717285)) / 2.0);
    float line1y = -1.0F / bisector1 * (x - 210F) + 90F;
    float line2y = -1.0F / bisector2 * (x - 190F) + 180F;
    float m;
    float baseX;
    if(y <= line1y) {
      m = -1.8F;
      baseX = 210F;
    } else if(y <= line2y) {
      m = -4.5F;
      baseX = 190F;
      baseY = 180F;
    } else {
      m = -0.6315789F;
      baseX = 0.0F;
      baseY = 300F;
    }
        float intercept = y + x / m;
        float newx = (baseX * m - baseY + intercept) / (1.0F / m + m);
        x = newx;
        y = -newx / m + intercept;
        return this;
    }

  public float boundaryY2() {
        // Indices 0, 1 and 3 give a piece's anchor x, slope and anchor y. The pieces join
        // continuously: x = 190 gives 180 from both the left and middle pieces, and x = 210 gives
        // 90.
        float rightPiece[] = {
        210F, -1.8F, 1.8F, 90F
      };
        float middlePiece[] = {
        190F, -4.5F, 4.5F, 180F
      };
        float leftPiece[] = {
        0.0F, -0.6315789F, 0.6315789F, 300F
      };
        if(x <= 190F)
            return leftPiece[1] * (x - leftPiece[0]) + leftPiece[3];
        if(x <= 210F)
            return middlePiece[1] * (x - middlePiece[0]) + middlePiece[3];
        else
            return rightPiece[1] * (x - rightPiece[0]) + rightPiece[3];
    }

  @Override
  public String toString() {
    return "<Point x=" + x + ", y=" + y + ">";
  }

}
