/*
 * Composes a 352x400 ARGB map image from layers set beforehand. The layers are the base map and
 * overlay, detection boxes or coloured grid cells, the alt map, the PGA time box, the cross and
 * station markers, the device location, and alert text laid out by EarthquakeLayout. Setters only
 * store state. render builds a fresh buffer and paints the layers in a fixed order, so later
 * layers cover earlier ones. OverlayDrawer draws through the package-visible canvas, strokeColor
 * and textColor. items builds up across the add methods until clearItems, while rects is used up
 * by one render.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;

import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.FixedPoint;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.ObservationPoint;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.fc2.web.kyomoniex.quake.CellBounds;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

// 地図画像を描画するクラス
class SeismicMapRenderer {
    /**
     * Static, so setMarkerY moves the arrow for every renderer instance.
     */
    static float markerX = 285f;
    static float markerY = 337f;

    private Bitmap baseMap = null;
    private Bitmap altMap = null;
    private Bitmap overlay;
    private Bitmap buffer;
    Canvas canvas;
    private long pgaTime;
    private ArrayList rects = null;
    private ArrayList greenPoints = null, yellowPoints = null, redPoints = null;
    private int[] crossPosition = null;

    int strokeColor = Color.WHITE;
    int textColor = Color.BLACK;
    private SeismicStation currentPoint = null;
    private FixedPoint locationPoint = null;
    private PointSelection stationList = null;

    void clearItems() {
        items = null;
    }

    void setMarkerY(float y) {
        markerY = y;
    }

    /**
     * strokeColor takes the background colour itself; textColor is black on a white background and
     * white on any other, e.g. Color.BLACK gives white text and black strokes.
     */
    void setColorScheme(int mapBackground) {
        this.strokeColor = mapBackground;
        if (mapBackground == Color.WHITE) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
    }

    void setPgaTime(long time) {
        this.pgaTime = time;
    }

    void setBaseMap(Bitmap dayMap) {
        this.baseMap = dayMap;
    }

    // 度単位の値を16.16固定小数点に変換
    private static int toFixedPoint(double data) {
        // Multiplies by 65536 and truncates toward zero, e.g. 35.5 degrees becomes 2326528.
        return (int) (data * 0x10000);
    }

    void setLocation(Location location) {
        if (location != null) {
            // Latitude is the y value and goes first into Coordinate; the board position it yields
            // is drawn at its rawX and rawY pixels.
            int y = toFixedPoint(location.getLatitude());
            int x = toFixedPoint(location.getLongitude());
            Coordinate coords = new Coordinate(y, x);
            locationPoint = coords.toBoardPosition();
        } else {
            locationPoint = null;
        }
    }

    /**
     * Null until the first add; holds DisplayInfoData entries in the order they were added.
     */
    private LinkedList items = null;

    // 発表情報の追加
    void addAlertItem(EewInfo eewInfo) {
        if (eewInfo != null) {
            if (items == null) {
                items = new LinkedList();
            }
            items.add(new DisplayInfoData(eewInfo));
        }
    }

    // 観測情報の追加
    void addMapItems(QuakeReport report) {
        if (report == null) {
            return;
        }
        if (items == null) {
            items = new LinkedList();
        }
        // Adds one entry per area of the report, with the map's Integer value unboxed; order
        // follows the map's iteration.
        for (Map.Entry entry : (Set<Map.Entry>) report.toAreaMap().entrySet()) {
            items.add(new DisplayInfoData((ObservationPoint) entry.getKey(), ((Integer) entry.getValue()).intValue()));
        }
    }

    void addQuakeItem(QuakeAlert alertInfo) {
        if (alertInfo == null) {
            return;
        }
        if (items == null) {
            items = new LinkedList();
        }
        items.add(new DisplayInfoData(alertInfo));
    }

    void setCrossPoint(FixedPoint fixedPoint) {
        // A null point leaves any earlier cross in place, whereas setCrossPosition(null) removes
        // it.
        if (fixedPoint != null) {
            crossPosition = new int[2];
            crossPosition[0] = fixedPoint.rawX;
            crossPosition[1] = fixedPoint.rawY;
        }
    }

    void setStation(SeismicStation currentPoint) {
        this.currentPoint = currentPoint;
    }

    void setStationList(PointSelection stationList) {
        this.stationList = stationList;
    }

    void setRects(ArrayList rects) {
        this.rects = rects;
    }

    void setPoints(ArrayList greenPoints, ArrayList yellowPoints, ArrayList redPoints) {
        this.greenPoints = greenPoints;
        this.yellowPoints = yellowPoints;
        this.redPoints = redPoints;
    }

    void setCrossPosition(int[] crossPosition) {
        this.crossPosition = crossPosition;
    }

    Bitmap getBuffer() {
        return buffer;
    }

    void setOverlay(Bitmap bitmap) {
        this.overlay = bitmap;
    }

    private LayoutRenderer drawer = new OverlayDrawer(this);

    private void drawPoints(Canvas canvas, ArrayList points, int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(color);
        // Each element is an Integer cell index whose rectangle comes from MapData.getBounds.
        for (Object obj : points) {
            int index = (Integer) obj;
            CellBounds bounds = MapData.getBounds(index);
            canvas.drawRect(new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom), paint);
        }
    }

    void setAltMap(Bitmap altMap) {
        this.altMap = altMap;
    }

    // 描画処理
    void render() {
        // A new bitmap is made on every call, so a buffer returned earlier by getBuffer is not
        // drawn over.
        buffer = Bitmap.createBitmap(352, 400, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);
        if (baseMap != null) {  // 地図を表示
            canvas.drawBitmap(baseMap, null, new Rect(0, 0, 352, 400), null);
        }
        if (overlay != null) {
            canvas.drawBitmap(overlay, null, new Rect(0, 0, 352, 400), null);
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        if (AppConfig.pgaIndicatorDisplay.getBooleanValue()) {
            // 矢印を表示
            paint.setColor(strokeColor);
            // A 10 px line pointing right from the marker, with two short strokes 4 px back and 3
            // px up and down forming the head.
            canvas.drawLine(markerX, markerY, markerX + 10, markerY, paint);
            canvas.drawLine(markerX + 6, markerY - 3, markerX + 10, markerY, paint);
            canvas.drawLine(markerX + 6, markerY + 3, markerX + 10, markerY, paint);
        }
        // Boxes show only when the alt map won't be shown, that is when there is no altMap or the
        // P/S circle display is off.
        if (AppConfig.detectionBoxDisplay.getBooleanValue() && (altMap == null || !AppConfig.psWaveCircleDisplay.getBooleanValue())) {
            // 枠を表示
            if ((rects != null) && (rects.size() > 0)) {
                for (int i = 0; i < rects.size(); i++) {
                    // Each box is outlined in its own colour.
                    paint.setColor(((ScreenRect) rects.get(i)).color);
                    canvas.drawRect(((ScreenRect) rects.get(i)).bounds, paint);
                }
                // Clearing rects makes the next render fall back to the coloured points unless
                // setRects is called again.
                rects = null;
            } else {
                // 点を色別に表示
                if (greenPoints != null) {
                    drawPoints(canvas, greenPoints, Color.GREEN);
                }
                if (yellowPoints != null) {
                    drawPoints(canvas, yellowPoints, Color.YELLOW);
                }
                if (redPoints != null) {
                    drawPoints(canvas, redPoints, Color.RED);
                }
            }
        }
        // Drawn after the boxes and over the base layers, so it covers them.
        if (altMap != null && AppConfig.psWaveCircleDisplay.getBooleanValue()) {
            canvas.drawBitmap(altMap, null, new Rect(0, 0, 352, 400), null);
        }
        // A pgaTime of zero or less hides the whole PGA box.
        if (pgaTime > 0) {
            // PGA表示ボックス
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(textColor);
            if (altMap == null) {
                // Without the alt map the box is 251x41 (42*6-1 wide); with it, 178x45.
                canvas.drawRect(new Rect(0, 0, 42 * 6 - 1, 41), paint);
            } else {
                canvas.drawRect(new Rect(0, 0, 178, 40 + 5), paint);
            }
            // PGA表示文字列
            paint.setTextSize(15);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            paint.setAntiAlias(true);
            paint.setStrokeWidth(.5f);
            paint.setColor(strokeColor);
            if (PlaybackMode.isBoreholeMode()) {
                canvas.drawText("PGA (Borehole)", 6, 18, paint);
            } else {
                canvas.drawText("PGA (Surface)", 6, 18, paint);
            }
            canvas.drawText(EewClock.formatDateHms(pgaTime).toString(), 6, 34, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        // The cross is left out whenever an alt map is set, even if the circle display is off.
        if (crossPosition != null && altMap == null) {
            // 指定位置に×印を表示
            paint.setColor(Color.MAGENTA);
            final int x = crossPosition[0];
            final int y = crossPosition[1];
            canvas.drawLine(x - 5, y - 5, x + 5, y + 5, paint);
            canvas.drawLine(x + 5, y - 5, x - 5, y + 5, paint);
        }
        if (currentPoint != null && currentPoint.isAvailable()) {
            // 観測点位置に四角を表示
            paint.setColor(Color.MAGENTA);
            final int x = currentPoint.getGridX();
            final int y = currentPoint.getGridY();
            canvas.drawRect(new Rect(x - 2, y - 2, x + 2, y + 2), paint);
        }
        if (stationList != null) {
            // 一覧中の観測点位置に四角を表示
            ObservationPointData pointData = ObservationPointData.getInstance();
            paint.setColor(Color.MAGENTA);
            for (int i = 0; i < stationList.size(); i++) {
                // Each id in the selection is resolved through the shared ObservationPointData;
                // points that are not available are skipped.
                final SeismicStation item = pointData.getPoint(stationList.getPointId(i));
                if (!item.isAvailable()) {
                    continue;
                }
                final int x = item.getGridX();
                final int y = item.getGridY();
                canvas.drawRect(new Rect(x - 2, y - 2, x + 2, y + 2), paint);
            }
        }
        if (locationPoint != null) {
            final int x = locationPoint.rawX;
            final int y = locationPoint.rawY;
            // A light purple cross marks the device location, apart from the magenta markers.
            paint.setColor(Color.rgb(0xcc, 0x88, 0xee));
            canvas.drawLine(x - 5, y - 5, x + 5, y + 5, paint);
            canvas.drawLine(x + 5, y - 5, x - 5, y + 5, paint);
        }
        if (items != null) {
            // items is not cleared here, so the same alerts are laid out again on the next render
            // unless clearItems runs first.
            EarthquakeLayout grid = new EarthquakeLayout(items);
            grid.arrange();
            grid.draw(drawer);
        }
    }
}
