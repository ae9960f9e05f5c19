/*
 * Buffers earthquake hub callbacks and copies them onto a KyoshinMonitorEx view while one is
 * attached. Bitmaps, status text, time, region rectangles and one-shot alert objects are kept in
 * fields, and onRedraw pushes them to the view in a fixed order before calling renderFrame. With
 * no view attached, state stays in the fields and attachMonitor replays bitmaps and a redraw when
 * a view arrives, but drawOverlay reports are not kept. Every public method is synchronized on the
 * instance, so hub callbacks and attach or release calls do not interleave.
 */
package com.fc2.web.kyomoniex;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fc2.web.kyomoniex.lib.ImageBitmap;
import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.Earthquake;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.fc2.web.kyomoniex.quake.HubStatusListener;
import com.fc2.web.kyomoniex.quake.ValueMapper;

import java.util.ArrayList;

/**
 * HubStatusListenerで受け取った内容を強震モニター（KyoshinMonitorEx）に転写するだけのクラス。
 */
public class KyoshinMonitorController implements HubStatusListener{
	private KyoshinMonitorEx kyoshinMonitor=null;
	private ArrayList<ScreenRect>regionEntries;
	/**
	 * pendingTime holds the latest onTime value; currentTime is the one last shown, which drawTime
	 * reuses while pendingTime is 0.
	 */
	private long pendingTime;
	private long currentTime;
	private EewInfo eewInfo;
	private Earthquake earthquake;
	private CancelQuakeAlert eventReport;
	private QuakeAlert quakeAlert;
	/**
	 * Handed to setAmplitudeThreshold on every redraw; onThreshold recomputes it.
	 */
	private float markerY;
	private String statusMessage;
	Bitmap mainBitmap=null;
	Bitmap miniMapBitmap=null;

	public KyoshinMonitorController(){
		regionEntries=new ArrayList<ScreenRect>();
		markerY=339.f;
		pendingTime=0;
		currentTime=0;
		statusMessage="";
	}

	public synchronized void setOverlayLayer(EewInfo eewInfo) {
		this.eewInfo=eewInfo;
	}

	@Override
	public synchronized void onCountEvent(Earthquake earthquake) {
		this.earthquake=earthquake;
	}
	public synchronized void drawOverlay(QuakeReport report) {
		// Forwarded at once rather than buffered, so with no view attached the report is lost.
		if(this.kyoshinMonitor!=null)this.kyoshinMonitor.enqueueEvent(report);
	}
	public synchronized void setMarkerLayer(CancelQuakeAlert eventReport) {
		this.eventReport=eventReport;
	}
	public synchronized void setIntensityLayer(QuakeAlert quakeAlert) {
		this.quakeAlert=quakeAlert;
	}

	@Override
	public synchronized void onResponse(ValueMapper mapData) {
		// The cast throws ClassCastException if the hub passes any other ValueMapper.
		ImageBitmap bmpObj=(ImageBitmap)mapData;
		if(kyoshinMonitor!=null){
			kyoshinMonitor.setMapBitmap(bmpObj.getBitmap());
			mainBitmap=bmpObj.getBitmap();
		}else{
			mainBitmap=bmpObj.getBitmap();
		}
		// This drops the rectangles gathered for the previous image. The onStrongArea, onMidArea
		// and onWeakArea calls that follow build the list for the new one.
		clearEntries();
	}
	@Override
	public synchronized void onStatusText(String string) {
		statusMessage=string;
	}


	public synchronized void drawBitmaps() {
		if(kyoshinMonitor!=null){
			if(mainBitmap!=null)kyoshinMonitor.setMapBitmap(mainBitmap);
			kyoshinMonitor.setOverlayBitmap(miniMapBitmap);
		}
	}

	private void clearEntries() {
		regionEntries.clear();
	}
	private void drawEntries(){
		if(kyoshinMonitor!=null)kyoshinMonitor.setRegionList(regionEntries);
	}
	/**
	 * toFixedPoint scales to 16.16 fixed point, truncating toward zero. The two helpers below add
	 * 32768 (one half) before the arithmetic shift by 16, so 1.5 (98304) becomes 2 and -1.5
	 * (-98304) becomes -1.
	 */
	private static long toFixedPoint(double d){
		return (long)(d*65536.);
	}
	private static int fixedToInt(long l) {
		return (int)((32768l+l)>>16);
	}
	private static int roundFixed(int fi){
		return (32768+fi)>>16;
	}
	@Override
	public synchronized void onStrongArea(int area) {
		// The colours are ARGB: red here, yellow for middle areas and green for weak ones.
		regionEntries.add(new ScreenRect(MapData.getBounds(area),Color.RED));
	}
	@Override
	public synchronized void onMidArea(int area) {
		regionEntries.add(new ScreenRect(MapData.getBounds(area),Color.YELLOW));
	}
	@Override
	public synchronized void onWeakArea(int area) {
		regionEntries.add(new ScreenRect(MapData.getBounds(area),Color.GREEN));
	}
	@Override
	public synchronized void onTime(long time) {
		this.pendingTime=time;
	}
	/**
	 * Asks the view to allow screen-off, while resume restores keep-screen-on; both do nothing
	 * without a view.
	 */
	public synchronized void pause(){
		if(kyoshinMonitor!=null)kyoshinMonitor.allowScreenOff();
	}
	@Override
	public synchronized void onPsWaveImage(ValueMapper reply) {
		if(reply!=null){
			ImageBitmap bmpObj=(ImageBitmap)reply;
			if(kyoshinMonitor!=null){
				kyoshinMonitor.setOverlayBitmap(bmpObj.getBitmap());
				miniMapBitmap=bmpObj.getBitmap();
			}else{
				miniMapBitmap=bmpObj.getBitmap();
			}
		}else{
			if(kyoshinMonitor!=null){
				kyoshinMonitor.setOverlayBitmap(null);
			}
			miniMapBitmap=null;
		}
	}
	@Override
	public synchronized void onRedraw() {
		drawMarker();
		drawEntries();
		detachLayers();
		drawLabel();
		drawTime();
		if(kyoshinMonitor!=null)kyoshinMonitor.renderFrame();
	}
	private synchronized void drawMarker(){
		if(kyoshinMonitor!=null)kyoshinMonitor.setAmplitudeThreshold(markerY);
	}
	private synchronized void detachLayers(){
		if(kyoshinMonitor!=null){
			// Each alert object is delivered once and then cleared; without a view it waits here
			// until one is attached. The earthquake count, by contrast, is passed on every redraw
			// and may be null.
			if(quakeAlert!=null){
				kyoshinMonitor.onEarthquake(quakeAlert);
				quakeAlert=null;
			}
			if(eewInfo!=null){
				kyoshinMonitor.setOverlayLayer(eewInfo);
				eewInfo=null;
			}
			if(eventReport!=null){
				kyoshinMonitor.onCancelEvent(eventReport);
				eventReport=null;
			}
			kyoshinMonitor.onObservationStatus(earthquake);
		}
	}
	@Override
	public synchronized void onThreshold(int thresh) {
		// 16.16固定小数点で計算して四捨五入する
		int binThresh=roundFixed(fixedToInt(
				toFixedPoint(-41.79999923706055)*thresh));
		// The new value reaches the view only at the next onRedraw, through drawMarker.
		markerY=binThresh+255;
	}
	private void drawLabel(){
		if(kyoshinMonitor!=null)kyoshinMonitor.setStatusText(statusMessage);
	}
	private void drawTime(){
		// A pendingTime of 0 means no time has been received. An onTime(0) after a real time makes
		// the last shown time be sent again.
		if(pendingTime!=0){
			currentTime=pendingTime;
			if(kyoshinMonitor!=null)kyoshinMonitor.setLastTime(pendingTime);
		}else if(currentTime!=0){
			if(kyoshinMonitor!=null)kyoshinMonitor.setLastTime(currentTime);
		}
	}

	public synchronized void release(){
		// Only the view is dropped; buffered bitmaps, layers and text stay for the next
		// attachMonitor.
		kyoshinMonitor=null;
	}
	public synchronized void attachMonitor(KyoshinMonitorEx kyoshinMonitor){
		this.kyoshinMonitor=kyoshinMonitor;
		// Bitmaps go in before onRedraw, so the first rendered frame already has them.
		drawBitmaps();
		onRedraw();
	}
	public synchronized void resume() {
		if(kyoshinMonitor!=null)kyoshinMonitor.restoreKeepScreenOn();
	}
	public synchronized boolean isReady(){
		// Returns false when no view is attached.
		if(kyoshinMonitor!=null)return kyoshinMonitor.isOpen();
		return false;
	}
}
