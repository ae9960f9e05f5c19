/*
 * Draws charts into an offscreen ARGB bitmap of fixed size: a framed plot area, axis labels,
 * polylines, single lines, stacked bars and a legend. Callers first set the data range with
 * setRange and the pixel plot rectangle with setArea, because every drawing method maps data
 * values to pixels through scaleX and scaleY, which read those fields. Drawing adds onto the same
 * canvas and nothing clears it. getBitmap returns the live bitmap, and getScaledBitmap returns a
 * half-size copy.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

/* チャートをビットマップに描画する
 */
public class ChartDrawer {
	private float originX, originY;
	private float plotWidth, plotHeight;
	private float maxX, minX;
	private float maxY, minY;
	private float logMinX, logMaxX;
	private float logMinY, logMaxY;
	/**
	 * A stroke width of zero, as hairlineWidth has, draws hairlines.
	 */
	private final float lineWidth = 4.0f, hairlineWidth = 0.0f, textSize = 24.0f, strokeWidth = 1.5f;
	private boolean logScaleX = false, logScaleY = false;
	private int width, height;
	private Bitmap bitmap;
	private Canvas canvas;
	
	public ChartDrawer(int w, int h) {
		width = w; height = h;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}
	
	/**
	 * Maps a data X to a pixel column as the fraction of the range times plotWidth, plus originX.
	 * For example, with minX 0, maxX 100, originX 50 and plotWidth 400, the value 25 gives
	 * 0.25*400+50 = 150. If minX equals maxX, the float division gives Infinity or NaN.
	 */
	private float scaleX(float value) {
		float scaled;
		if (logScaleX) scaled = (((float)Math.log10(value)-logMinX)/(logMaxX-logMinX)*plotWidth)+originX;
		else scaled = (((value-minX)/(maxX-minX))*plotWidth)+originX;
		return scaled;
	}

	/**
	 * Inverts the fraction because canvas Y grows downward, so minY lands on the bottom edge and
	 * maxY on the top. For example, with minY 0, maxY 10, originY 20 and plotHeight 200, the value
	 * 10 gives 20 and the value 0 gives 220.
	 */
	private float scaleY(float value) {
		float scaled;
		if (logScaleY) scaled = ((1.0f-(((float)Math.log10(value)-logMinY)/(logMaxY-logMinY)))*plotHeight)+originY;
		else scaled = ((1.0f-((value-minY)/(maxY-minY)))*plotHeight)+originY;
		return scaled;
	}
	
	
	/** イメージを返す
	 * 
	 * @return ビットマップ
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/** 軸の範囲を指定
	 * 
	 * @param x1 X軸の端の値
	 * @param y1 Y軸の端の値
	 * @param x2 X軸のもう一方の端の値
	 * @param y2 Y軸のもう一方の端の値
	 */
	public void setRange(float x1, float y1, float x2, float y2) {
		// Sorts each pair so that min is not above max, whatever the argument order;
		// setRange(100,0,0,10) gives X 0..100 and Y 0..10. The log10 ends are computed as well,
		// and a zero or negative end makes them -Infinity or NaN.
		if (x1 < x2) {
			minX = x1; maxX = x2;
			logMinX = (float)Math.log10(x1); logMaxX = (float)Math.log10(x2);
		}
		else {
			minX = x2; maxX = x1;
			logMinX = (float)Math.log10(x2); logMaxX = (float)Math.log10(x1);
		}
		if (y1 < y2) {
			minY = y1; maxY = y2;
			logMinY = (float)Math.log10(y1); logMaxY = (float)Math.log10(y2);
		}
		else {
			minY = y2; maxY = y1;
			logMinY = (float)Math.log10(y2); logMaxY = (float)Math.log10(y1);
		}
	}
	
	/**
	 * Both ends are shifted right by offsetX pixels after scaling. The same Paint is then switched
	 * to text settings, and the label is centred on the first end's X with its baseline textSize/2
	 * (12 px) above the plot's top edge.
	 */
	public void drawLine(float x1, float y1, float x2, float y2, int color, float offsetX, String label) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(color);
		float x1p = scaleX(x1), y1p = scaleY(y1), x2p = scaleX(x2), y2p = scaleY(y2);
		canvas.drawLine(x1p+offsetX, y1p, x2p+offsetX, y2p, paint);
		if (label != null) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTextSize(textSize);
			paint.setStrokeWidth(strokeWidth);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setAntiAlias(true);
			canvas.drawText(label, x1p+offsetX, originY-textSize/2, paint);
		}
	}	

	/** プロット領域を指定 描画も行う
	 * 
	 * @param left 左上X座標 px
	 * @param top 左上Y座標 px
	 * @param areaWidth 領域の幅 px
	 * @param areaHeight 領域の高さ px
	 */
	public void setArea(int left, int top, int areaWidth, int areaHeight) {
		// These four fields are what scaleX and scaleY use, so setArea must come before any series
		// drawing. Each call strokes another gray hairline frame onto the bitmap.
		originX = left; originY = top;
		plotWidth = areaWidth; plotHeight = areaHeight;
		// 枠線だけ描く
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(hairlineWidth);
		RectF rect = new RectF(left, top, left+plotWidth, top+plotHeight);
		canvas.drawRect(rect, paint);
	}
	
	/** Y軸線形補助線を描く
	 */
	public void drawYAxis(LinkedList valueList) {
		// 細い線の線分描画
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(hairlineWidth);
		// 数値ラベル描画
		Paint labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setColor(Color.GRAY);
		labelPaint.setTextSize(textSize);
		labelPaint.setStrokeWidth(strokeWidth);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setAntiAlias(true);
		
		for (Object o : valueList) {
			// Every element must be an Integer, or the cast throws ClassCastException. Each value
			// gets a full-width hairline and a label right-aligned 3 px left of the plot, lowered
			// by half the text size to sit near the line.
			int value = (Integer) o;
			float y = scaleY(value);
			canvas.drawLine(originX, y, originX+plotWidth, y, paint);
			canvas.drawText(String.valueOf(value), originX-3.0f, y+textSize/2, labelPaint);
		}
	}
	
	/** X軸線形補助線を描く
	 */
	public void drawXAxis(LinkedList valueList, LinkedList labelList) {
		// 数値ラベル描画
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.GRAY);
		paint.setTextSize(textSize);
		paint.setStrokeWidth(strokeWidth);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		for (Object o : valueList) {
			int value = (Integer) o;
			String label;
			// pollFirst removes labels from the caller's list, one per value, so the list loses as
			// many head entries as there are values. Labels sit left-aligned at each value's X,
			// one text height below the plot bottom.
			if (labelList != null) label = (String)(labelList.pollFirst());
			else label = String.valueOf(value);
			float x = scaleX(value);
			canvas.drawText(label, x, originY+plotHeight+textSize, paint);
		}
	}	

	/** 折れ線を描く
	 */
	public void drawPolyline(List chartPointList, int color) {
		// 線分描画
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(color);
		
		ChartPoint prevPoint = null;
		for (Object o : chartPointList) {
			ChartPoint point = (ChartPoint) o;
			if (prevPoint != null) {
				float sx1 = scaleX(prevPoint.x), sy1 = scaleY(prevPoint.y);
				float sx2 = scaleX(point.x), sy2 = scaleY(point.y);
				// Only X is checked: a segment is skipped when its start lies left of minX or its
				// end right of maxX. With minX 0 and maxX 60, the pair (-5 to 3) and the pair (58
				// to 62) are both skipped. Y is not clipped.
				if (minX <= prevPoint.x && point.x <= maxX) { // 領域からはみ出る部分は描画しない
					canvas.drawLine(sx1, sy1, sx2, sy2, paint);
				}
			}
			prevPoint = point;
		}
	}
	
	/** 柱を描く
	 * 
	 * @param stackedDataList 積み上げデータを収納したリスト
	 * @param colors 各カテゴリの色 1番以降に各カテゴリの色
	 * @param barWidth 柱の太さ
	 */
	public void drawBars(List stackedDataList, int[] colors, float barWidth) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		for (Object o : stackedDataList) {
			int[] stackedData = (int[])o;
			float x = scaleX(stackedData[0]);
			// データの積み上げ方向に注意　データ配列では0番目がX値、1番目が上
			int lastValue = 0;
			// Index 0 holds X, and categories are stacked from zero starting at the last index, so
			// index 1 ends up on top. For {10, 3, 5}, category 2 spans 0..5 and category 1 spans
			// 5..8. colors needs at least as many entries as each array, and colors[0] is never
			// read.
			for (int category=stackedData.length-1; category >= 1; --category) {
				// 領域取得
				paint.setColor(colors[category]);
				float top = scaleY(lastValue);
				lastValue += stackedData[category];
				float bottom = scaleY(lastValue);
				RectF rect = new RectF(x, top, x+barWidth, bottom);
				canvas.drawRect(rect, paint);
			}
		}
	}
	
	/** 凡例を描く
	 * 
	 * @param colors 色
	 * @param labels ラベル
	 */
	public void drawLegend(int[] colors, String[] labels) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(lineWidth);
		
		// 数値ラベル描画
		Paint labelPaint = new Paint();
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setColor(Color.GRAY);
		labelPaint.setTextSize(textSize);
		labelPaint.setStrokeWidth(strokeWidth);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setAntiAlias(true);
		
		// The legend starts 5 px right of the plot at its top edge. Each entry is a 48x3 px colour
		// bar with its label baseline 1.5 text heights (36 px) below it, and the next entry is 2.5
		// text heights (60 px) lower. labels must be at least as long as colors.
		float x = originX+plotWidth+5.0f;
		float y = originY;
		for (int i=0; i < colors.length; ++i) {
			int color = colors[i];
			String label = labels[i];
			// 色枠 48px x 3px
			paint.setColor(color);
			canvas.drawRect(new RectF(x, y, x+4.0f*12, y+3.0f), paint);
			// ラベル
			canvas.drawText(label, x, y+textSize*1.5f, labelPaint);
			
			y += textSize*2.5f;
		}
	}
	
	/** イメージを2分の1サイズにして返す
	 * 
	 * @return ビットマップ
	 */
	public Bitmap getScaledBitmap() {
		// Integer division rounds odd sizes down, so 801 px becomes 400. Filtering is on.
		return Bitmap.createScaledBitmap(bitmap, width/2, height/2, true);
	}
}
