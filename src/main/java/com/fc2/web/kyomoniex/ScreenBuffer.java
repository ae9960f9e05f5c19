package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.ImageView;

/** スクリーンバッファクラス
 * 
 */
public class ScreenBuffer {
	/* 画像サイズと1回あたりのずらし幅(幅の100分の1)
	 * 実行時はスクリーンに合わせて上書き
	 */
	public static int width = 800, height = 800;
	public static float scrollStep = 8.0f;
	
	private boolean darkMode;
	private Handler handler;
	ImageView imageView;
	private Bitmap frontBitmap;
	private Canvas frontCanvas;
	private Bitmap backBitmap;
	private Canvas backCanvas;
	private Rect fullRect;
	private Rect rightRect;
	private Rect leftRect;
	private Paint paint;
	Bitmap pendingBitmap;
	
	/**
	 * Sizes and the shift are read from the statics here, so setSize must be called before a
	 * buffer is created.
	 */
	public /* コンストラクタ */ ScreenBuffer() {
		darkMode = true;
		frontBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frontCanvas = new Canvas(frontBitmap);
		backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		backCanvas = new Canvas(backBitmap);
		fullRect = new Rect(0, 0, width, height);
		// rightRect drops the leftmost scrollStep pixels and leftRect the rightmost; with width 800 and
		// scrollStep 8 both are 792 px wide, shifting the image 8 px left.
		rightRect = new Rect((int)scrollStep, 0, width, height);
		leftRect = new Rect(0, 0, width-(int)scrollStep, height);
		paint = new Paint();
		paint.setColor(Color.BLACK);
	}
	
	/** 画像サイズを変更する
	 * 
	 * @param width1 新しい幅
	 * @param height1 新しい高さ
	 */
	public static void setSize(int width1, int height1) {
		width = width1;
		height = height1;
		// The shift is 1% of the width; 1080 px gives 10.8, which the Rects truncate to 10.
		scrollStep = (float)width/100.0f;
	}
	
	/** 画像を拡大する
	 * 
	 * @param ratio 倍率; 1.0以下の場合は縮小
	 * @return 拡大後の画像
	 */
	public Bitmap createScaledBitmap(float ratio){
		return Bitmap.createScaledBitmap(frontBitmap, (int)((float)width * ratio), (int)((float)height * ratio), true);
	}
	
	/** 描画キャンバスを取得する
	 * 
	 * @return キャンバス
	 */
	public Canvas getCanvas() {
		return frontCanvas;
	}
	
	/** 描画ハンドラを設定する
	 * 
	 * @param handler スレッドのハンドラ
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setImageView(ImageView image) {
		imageView = image;
	}
	
	/** 夜間モードのON/OFFを設定する
	 * 
	 * @param isNight 夜間モードならtrue
	 */
	public void setDarkMode(boolean isNight) {
		darkMode = isNight;
		// The clear colour is black in dark mode and white otherwise; it applies only to later
		// clears.
		if (darkMode) paint.setColor(Color.BLACK);
		else paint.setColor(Color.WHITE);
	}
	
	/** 表バッファを消去する
	 * 
	 */
	public void clearFront() {
		frontCanvas.drawRect(fullRect, paint);
	}
	
	/** 裏バッファのデータを全て消し表バッファのデータを全てコピーする
	 * 
	 */
	public void drawFull() {
		backCanvas.drawRect(fullRect, paint);
		backCanvas.drawBitmap(frontBitmap, fullRect, fullRect, null);
	}
	
	/** 裏バッファのデータを全て消し表バッファのデータをscrollStep幅だけ左にずらしてコピーする
	 */
	public void drawPartial() {
		backCanvas.drawRect(fullRect, paint);
		// The rightmost scrollStep-wide strip is left in the clear colour.
		backCanvas.drawBitmap(frontBitmap, rightRect, leftRect, null);
	}
	
	/**
	 * 描画キャンバスをスワップする
	 * 
	 */
	public void swap() {
		// The finished front bitmap is handed to the UI thread before the swap; the next frame
		// draws into the other bitmap.
		if (handler != null && imageView != null) {
			pendingBitmap = frontBitmap;
			handler.post(new SetImageRunnable(this));
		}
		// 表と裏のBitmapとCanvasを入れ替える
		Bitmap bmp = frontBitmap;
		Canvas canvas = frontCanvas;
		frontBitmap = backBitmap;
		frontCanvas = backCanvas;
		backBitmap = bmp;
		backCanvas = canvas;
	}
}
