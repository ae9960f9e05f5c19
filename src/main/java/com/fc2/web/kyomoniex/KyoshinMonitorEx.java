/*
 * Runs the main monitor screen. onCreate sizes the map to the board and builds the wave graph,
 * then starts ads and the licence check; onResume applies settings and binds KmexService and
 * EarthquakeHistoryService, and onPause unbinds both. Controller callbacks only change renderer
 * and label state while holding the renderTask lock, and renderFrame draws the map and posts
 * renderTask to the UI thread. The labels list keeps one map label per event, and the interstitial
 * schedule is kept as a deadline (adTime) plus a countdown (adRepeat) that the main handler
 * re-arms.
 */
package com.fc2.web.kyomoniex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fc2.web.kyomoniex.lib.LicenseVerifier;
import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.Coordinate;
import com.fc2.web.kyomoniex.quake.Earthquake;
import com.fc2.web.kyomoniex.quake.EewClock;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.google.android.gms.ads.InterstitialAd;

import net.nend.android.NendAdInterstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 強震モニタのメイン画面。KyoshinMonitorController が KmexService のスレッドから地図画像、
 * 検出枠、警報、状態表示を渡し、renderFrame で地図を描いて UI スレッドに反映する。
 * Fields are package-visible because the listeners and runnables of this screen read them.
 */
public class KyoshinMonitorEx extends Activity {
	/** Refreshes that show a new pending history title; about as many seconds. */
	static final int TITLE_REFRESH_COUNT = 30;
	/** One press of the replay button moves the shown time back this far. */
	static final long REPLAY_STEP_MILLIS = 60000L;

	// monitor service (KmexService) and its controller
	KyoshinMonitorController monitorController = null;
	/**
	 * Bound in every onResume and released through unbindMonitor in onPause. monitorBound records
	 * whether bindService succeeded, so unbindService is only called for a live binding.
	 */
	private final MonitorServiceConnection monitorConnection = new MonitorServiceConnection(this);
	private boolean monitorBound = false;

	// history service
	EarthquakeHistoryService historyService = null;
	/**
	 * Uses the same bind and unbind pairing as the monitor connection, and onPause also clears the
	 * service's listeners before unbinding.
	 */
	private final MonitorHistoryConnection historyConnection = new MonitorHistoryConnection(this);
	private boolean historyBound = false;
	final ListCallback pendingTitleCallback = new LogResultCallback(this);
	final ListCallback historyListCallback = new ListResultCallback(this);
	final Runnable historyListUpdate = new UpdateRunnable(this);
	ListView historyList;
	/**
	 * Raw history in stored order and possibly null. populateHistoryList reverses a copy of it for
	 * display.
	 */
	ArrayList historyItems = null;

	// map and status line; renderTask is also the lock of everything the map shows
	final UiUpdateRunnable renderTask = new UiUpdateRunnable(this);
	/**
	 * Every renderer change in this class is made while holding the renderTask lock, because
	 * service threads write the renderer while renderFrame renders it.
	 */
	final SeismicMapRenderer renderer = new SeismicMapRenderer();
	/**
	 * setNightMode sets baseMap and colorScheme, and onEarthquake copies both into each event
	 * snapshot so the snapshot matches the background now shown.
	 */
	private Bitmap baseMap = null;
	private int colorScheme = -1;
	ImageView acMapView;
	TextView statusView;
	TextView infoView;
	TextView lastEqView;
	String statusText = null;
	String lastObsName = null;
	String pendingTitle = null;
	QuakeAlert lastAlert = null;
	int titleRefreshesLeft = 0;
	boolean nightMode = false;
	/**
	 * Time of the current tick, 0 until setLastTime runs. While it is 0, renderFrame skips the
	 * wave analysis and replayHistory uses EewClock.estimateNow instead.
	 */
	private long lastTime = 0L;
	/**
	 * Layer for the event of the latest PGA alert, keyed by origin time. onEarthquake replaces it
	 * when the origin time changes, and onCancelEvent clears it.
	 */
	private ObservationLayer eventLayer = null;
	/** The alerts and EEWs labelled on the map: the newest report of each event. */
	private final ArrayList<QuakeAlert> labels = new ArrayList<QuakeAlert>();

	// observation points and the wave graph
	PointSelection pointState;
	GraphView waveGraph;
	private VrespAnalyzer analyzer;
	private ImageView waveView;
	private Location location = null;
	/**
	 * Station line for automatic wave mode and the EEW it was built for. Both are null outside
	 * automatic mode and after a cancel.
	 */
	private WaveDisplayPointList autoPoints = null;
	private EewInfo autoEvent = null;
	/**
	 * Row passed to the graph's highlight on every frame; -1 until a row is selected.
	 */
	int selectedIndex = -1;
	SeismicStation selectedPoint = null;
	/**
	 * Row whose station showDeletePointDialog offers to delete.
	 */
	int pressedRow = -1;
	long lastTimeMillis = 0L;
	/**
	 * Station ids of the last multi-choice dialog, in the same order as its items.
	 */
	int[] selectedPointIds;
	/**
	 * Filled in the same order as the names offered by showAddPointDialog, so a chosen item index
	 * points straight at its group.
	 */
	ArrayList<ObservationPointList> regionGroups;

	// buttons: pressed and normal backgrounds
	int panelColor = Color.rgb(0x80, 0x80, 0x80);
	int buttonColor = Color.rgb(0x30, 0x30, 0x30);

	// sharing
	Bitmap lastWaveBitmap = null;
	String currentTitle = "";
	/**
	 * enqueueEvent sets this under the lock before it starts the share thread; while it is true,
	 * later reports are dropped.
	 */
	boolean drawing = false;

	// start-up behind the licence check
	final Runnable retryTask = new ServiceStartRunnable(this);

	// ads
	boolean adsEnabled = false;
	boolean useNendAd = false;
	InterstitialAd interstitialAd = null;
	/**
	 * Deadline of the next interstitial in epoch milliseconds, or 0 when none is due.
	 */
	private long adTime = 0L;
	/**
	 * Interstitials still allowed in this run; checkInterstitial counts it down to 0.
	 */
	private int adRepeat = 0;
	private final Random random = new Random();
	/**
	 * Tied to the main looper, so posted ad checks run on the UI thread; onDestroy removes
	 * everything still queued on it.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppConfig is loaded first because setNightMode and startAds below read its values.
		AppConfig.init(this);
		LocalizedText.getOrCreate(this);
		setContentView(R.layout.activity_kyoshin_monitor_ex);
		acMapView = (ImageView) findViewById(R.id.ac_map);
		waveView = (ImageView) findViewById(R.id.wave_graph);
		statusView = (TextView) findViewById(R.id.status_text);
		infoView = (TextView) findViewById(R.id.info_text);
		lastEqView = (TextView) findViewById(R.id.last_eq_text);
		historyList = (ListView) findViewById(R.id.history_list);

		// The map keeps the 352x400 board's shape, so touches map straight onto the board.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Integer math runs left to right. On a 1080x1920 screen, 1920*352/400 = 1689 and 1689*2/3
		// = 1126, so the width is min(1080, 1126) = 1080 and the height is 1080*400/352 = 1227.
		int mapWidth = Math.min(metrics.widthPixels, metrics.heightPixels * 352 / 400 * 2 / 3);
		acMapView.getLayoutParams().width = mapWidth;
		acMapView.getLayoutParams().height = mapWidth * 400 / 352;
		acMapView.setOnTouchListener(new MapTouchListener(this));
		setupButton(R.id.button_replay, new ReplayButtonTouchListener(this));
		setupButton(R.id.button_live, new LiveButtonTouchListener(this));
		setupButton(R.id.button_share, new ShareButtonTouchListener(this));
		setupButton(R.id.button_history, new HistoryButtonTouchListener(this));
		// findViewById may return null for the list, so its listener is attached only when the
		// list exists.
		if (historyList != null) {
			historyList.setOnItemClickListener(new ListItemClickListener(this));
		}

		// The wave graph's buffer must be sized before GraphView reads ScreenBuffer's sizes; it has
		// the shape of the height left below the map, status line and buttons. The view scales it, so
		// it is at least 485 px high: GraphView's rows are a tenth of that under 24-px labels.
		int graphHeight = Math.max(mapWidth / 4, metrics.heightPixels - mapWidth * 400 / 352 - (int) (160 * metrics.density));
		// Continuing the 1080x1920 example at density 3: 1920-1227-480 = 213 is below 1080/4 =
		// 270, so graphHeight is 270 and the scale is 485/270, about 1.8, which gives a buffer of
		// about 1940x485.
		float graphScale = Math.max(1f, 485f / graphHeight);
		ScreenBuffer.setSize((int) (mapWidth * graphScale), (int) (graphHeight * graphScale));
		ScreenBuffer buffer = new ScreenBuffer();
		buffer.setHandler(handler);
		buffer.setImageView(waveView);
		waveGraph = new GraphView();
		waveGraph.setSurface(buffer);
		pointState = new PointSelection();
		analyzer = VrespAnalyzer.getInstance();
		analyzer.setView(waveGraph);
		analyzer.setContext(this);
		waveView.setOnTouchListener(new ObservationPointTouchListener(this));

		// setNightMode writes renderer state, so it takes the same lock that the service callbacks
		// use, even during creation.
		synchronized (renderTask) {
			setNightMode(EewSource.isCutoffPassed());
		}
		startAds();
		new LicenseVerifier().checkLicense(this, new LicenseCallback(this));
	}

	private void setupButton(int id, View.OnTouchListener listener) {
		View button = findViewById(id);
		button.setBackgroundColor(buttonColor);
		button.setOnTouchListener(listener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// スクリーンロック中にも表示する
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		if (AppConfig.displayWhenScreenlock.isOn()) {
			attributes.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		} else {
			attributes.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		}
		// The changed flags take effect only once the attributes are set back on the window.
		getWindow().setAttributes(attributes);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings may have changed on the option pages.
		applySettings();
		updateKeepScreenOn();
		// bindService's result is kept so onPause unbinds only what was really bound;
		// BIND_AUTO_CREATE creates each service on demand.
		monitorBound = bindService(new Intent(this, KmexService.class), monitorConnection, BIND_AUTO_CREATE);
		historyBound = bindService(new Intent(this, EarthquakeHistoryService.class), historyConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		new DismissAdRunnable(this).run();
		if (historyService != null) {
			// The service's listeners are cleared before the reference is dropped, so the service
			// holds no listener from this activity while it is paused.
			historyService.setHistoryListener(null);
			historyService.setSecondaryListener(null);
			historyService = null;
		}
		if (historyBound) {
			unbindService(historyConnection);
			historyBound = false;
		}
		unbindMonitor();
	}

	@Override
	public void onDestroy() {
		// Queued ad checks are removed so none runs after the activity is gone, and the settings
		// are saved before the superclass teardown.
		handler.removeCallbacksAndMessages(null);
		AppConfig.saveItems(this);
		super.onDestroy();
	}

	private void unbindMonitor() {
		// The controller is released before the service is unbound; the null check and the flag
		// make repeated calls harmless.
		if (monitorController != null) {
			monitorController.release();
			monitorController = null;
		}
		if (monitorBound) {
			unbindService(monitorConnection);
			monitorBound = false;
		}
	}

	/**
	 * Applies the map and wave-graph settings: background, stations and location on the map, the
	 * waveform channel, point count, scale and whether the graph is shown.
	 */
	private void applySettings() {
		// Waveform value 1 switches the station data mode, the point selection and the analyzer
		// channel together, so all three read the same channel.
		boolean borehole = AppConfig.waveformSelect.getSelectedValue() == 1;
		ObservationPointData data = ObservationPointData.getInstance();
		data.setMode(borehole);
		// Station data is loaded once; a load that is already under way is not started again.
		if (!data.isLoaded() && !data.isLoading()) {
			data.load(this);
		}
		int pointCount = AppConfig.obPointNumber.getSelectedValue();
		pointState.setMaxCount(pointCount);
		pointState.load(this, borehole);
		waveGraph.setSizeMode(pointCount);
		waveGraph.setGainPercent(AppConfig.scale.getSelectedValue());
		waveGraph.setNightMode(AppConfig.mapBackground.getSelectedValue() == Color.BLACK);
		waveGraph.setPoints(pointState);
		analyzer.setAltChannel(borehole);
		analyzer.setPoints(pointState);
		waveView.setVisibility(AppConfig.waveDisplay.isOn() ? View.VISIBLE : View.GONE);
		// The location is reset on every apply and fetched only when an option needs it. A missing
		// permission or provider ends up in the catch below and leaves it null.
		location = null;
		if (AppConfig.displayCurrentLocation.isOn() || AppConfig.automaticWaveDisplay.isOn()) {
			try {
				LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (RuntimeException e) {
				// no location permission or provider
			}
		}
		synchronized (renderTask) {
			// Calling setNightMode again with the current mode decodes the base map afresh, so a
			// changed background setting takes effect.
			setNightMode(nightMode);
			renderer.setLocation(AppConfig.displayCurrentLocation.isOn() ? location : null);
			boolean showPoints = AppConfig.kansokutenOnMap.isOn()
					|| (borehole && AppConfig.automaticWaveDisplay.isOn() && AppConfig.displayPointsInAutomatic.isOn());
			renderer.setStationList(showPoints ? pointState : null);
		}
	}

	// ---- called by KyoshinMonitorController on the service's threads ----

	void setMapBitmap(Bitmap bitmap) {
		// One bitmap serves as both the renderer's overlay and the image that sharing will use.
		synchronized (renderTask) {
			renderer.setOverlay(bitmap);
			lastWaveBitmap = bitmap;
		}
	}

	void setOverlayBitmap(Bitmap bitmap) {
		synchronized (renderTask) {
			renderer.setAltMap(bitmap);
		}
	}

	void setRegionList(ArrayList<ScreenRect> list) {
		synchronized (renderTask) {
			// The list is copied, so later changes to the caller's list do not reach the renderer.
			renderer.setRects(new ArrayList<ScreenRect>(list));
		}
	}

	void setAmplitudeThreshold(float y) {
		synchronized (renderTask) {
			renderer.setMarkerY(y);
		}
	}

	/**
	 * A PGA alert: labelled on the map and shown on the info line until cancelled. The map of the
	 * strongest alert of one event is kept for the revised intensity report (enqueueEvent).
	 */
	void onEarthquake(QuakeAlert alert) {
		synchronized (renderTask) {
			showLabel(alert);
			lastAlert = alert;
			lastObsName = alert.getSummary();
			// A new origin time starts a fresh event layer; later alerts for the same event keep
			// adding to the existing one.
			if (eventLayer == null || eventLayer.timestamp != alert.originTime) {
				eventLayer = new ObservationLayer(this, alert);
			}
			// The snapshot is built from the base map, overlay and time now shown, so a later
			// report can be drawn over this exact frame.
			SeismicMapRenderer layer = new SeismicMapRenderer();
			layer.setColorScheme(colorScheme);
			layer.setBaseMap(baseMap);
			layer.setOverlay(lastWaveBitmap);
			layer.setPgaTime(lastTime);
			eventLayer.offer(layer, alert.getIntensityLevel());
		}
	}

	/**
	 * An EEW: labelled on the map with a cross at its epicentre. In automatic wave mode the graph
	 * shows the stations on the line from the user's location to the epicentre, as many as the
	 * expected intensity reaches, until the event is cancelled.
	 */
	void setOverlayLayer(EewInfo eewInfo) {
		synchronized (renderTask) {
			showLabel(eewInfo);
			renderer.setCrossPosition(eewInfo.getGridCell());
			// The station line needs a start location, so without one, or with the automatic
			// option off, only the label and the cross are updated.
			if (!AppConfig.automaticWaveDisplay.isOn() || location == null) {
				return;
			}
			// The line is rebuilt only when isSameReport says the EEW differs from autoEvent;
			// updates of the same report reuse it.
			if (autoPoints == null || !eewInfo.isSameReport(autoEvent)) {
				autoPoints = new WaveDisplayPointList();
				autoPoints.setStartLocation(location);
				autoPoints.setEndPoint(new Coordinate(eewInfo.latitude, eewInfo.longitude).toBoardPosition());
				autoPoints.setPointCount(AppConfig.obPointNumber.getSelectedValue());
				autoEvent = eewInfo;
			}
			// A null selection leaves the graph, analyzer and map points as they were.
			PointSelection shown = autoPoints.selectDisplayPoints(eewInfo.getIntensityLevel(), false);
			if (shown != null) {
				waveGraph.setPoints(shown);
				analyzer.setPoints(shown);
				if (AppConfig.displayPointsInAutomatic.isOn()) {
					renderer.setStationList(shown);
				}
			}
		}
	}

	void onCancelEvent(CancelQuakeAlert cancel) {
		synchronized (renderTask) {
			renderer.clearItems();
			labels.clear();
			lastAlert = null;
			eventLayer = null;
			// Only after automatic mode has replaced the points are the user's own points put back
			// on the graph, the analyzer and, when kansokutenOnMap is on, the map.
			if (autoPoints != null) {
				autoPoints = null;
				autoEvent = null;
				waveGraph.setPoints(pointState);
				analyzer.setPoints(pointState);
				renderer.setStationList(AppConfig.kansokutenOnMap.isOn() ? pointState : null);
			}
		}
	}

	/**
	 * A label replaces the one of an earlier report of its event: an EEW with the same report id, an
	 * alert with the same origin time.
	 */
	private void showLabel(QuakeAlert label) {
		// The loop runs backwards so removals do not shift indexes still to visit. For example,
		// labels [A(t1), E, A(t2)] plus a new alert at t1 drop index 0 and become [E, A(t2),
		// A(t1)]; an EEW and an alert never replace each other.
		for (int i = labels.size() - 1; i >= 0; i--) {
			QuakeAlert shown = labels.get(i);
			boolean sameEvent = (label instanceof EewInfo)
					? shown instanceof EewInfo && ((EewInfo) label).isSameReport((EewInfo) shown)
					: !(shown instanceof EewInfo) && shown.originTime == label.originTime;
			if (sameEvent) {
				labels.remove(i);
			}
		}
		labels.add(label);
		// The renderer is cleared and refilled every time, so its items always mirror labels in
		// order.
		showLabels();
	}

	private void showLabels() {
		renderer.clearItems();
		for (QuakeAlert label : labels) {
			if (label instanceof EewInfo) {
				renderer.addAlertItem((EewInfo) label);
			} else {
				renderer.addQuakeItem(label);
			}
		}
	}

	/**
	 * The current tick's detection. Once it detects and reports nothing, the PGA alerts' events are
	 * over and their labels leave the map.
	 */
	void onObservationStatus(Earthquake earthquake) {
		synchronized (renderTask) {
			if (earthquake != null) {
				renderer.setPoints(earthquake.weakAreas, earthquake.midAreas, earthquake.strongAreas);
				if (!earthquake.detected && !earthquake.reported) {
					int shown = labels.size();
					// Only PGA alert labels are removed; EEW labels stay until onCancelEvent.
					for (int i = shown - 1; i >= 0; i--) {
						if (!(labels.get(i) instanceof EewInfo)) {
							labels.remove(i);
						}
					}
					// The renderer's items are rebuilt only if something was removed.
					if (labels.size() != shown) {
						showLabels();
					}
				}
			} else {
				// A null tick clears all three area sets.
				renderer.setPoints(null, null, null);
			}
		}
	}

	void setStatusText(String text) {
		synchronized (renderTask) {
			statusText = text;
		}
	}

	void setLastTime(long time) {
		synchronized (renderTask) {
			lastTime = time;
			renderer.setPgaTime(time);
			// This becomes the share title until enqueueEvent replaces it with a report's text.
			currentTitle = getString(R.string.app_name) + " " + EewClock.formatDateHms(time);
		}
	}

	/**
	 * Draws the map for the current tick and shows it on the UI thread; the wave graph fetches
	 * the same time's spectra.
	 */
	void renderFrame() {
		synchronized (renderTask) {
			// Only the rendering holds the lock; the UI post and the wave analysis below run
			// outside it.
			renderer.setStation(selectedPoint);
			renderer.render();
		}
		// renderTask is both the lock and the runnable that puts the rendered map on screen.
		runOnUiThread(renderTask);
		// The spectra are analysed only when the graph is shown, a tick time exists and the
		// station data has loaded.
		if (AppConfig.waveDisplay.isOn() && lastTime != 0L && ObservationPointData.getInstance().isLoaded()) {
			waveGraph.setHighlightRow(selectedIndex);
			analyzer.setTimestamp(lastTime);
			analyzer.run();
		}
	}

	/**
	 * A revised intensity report: tweeted, when enabled, with the map of its event's alert drawn
	 * with the report's intensities, or else with the map now shown.
	 */
	void enqueueEvent(QuakeReport report) {
		// Nothing happens unless both automatic tweet options are on.
		if (report == null || !AppConfig.automaticTweets.isOn() || !AppConfig.tweetsIntensityInfo.isOn()) {
			return;
		}
		synchronized (renderTask) {
			// Only one share runs at a time: while one is in progress, further reports are
			// dropped, not queued.
			if (drawing) {
				return;
			}
			// The event's own layer is used only when its origin time equals the report time;
			// otherwise the current lastWaveBitmap is shared unchanged.
			if (eventLayer != null && eventLayer.layer != null && eventLayer.timestamp == report.getTime()) {
				lastWaveBitmap = eventLayer.render(report);
			}
			currentTitle = report.getFullText();
			// drawing is set inside the lock before the thread starts, so two callers cannot both
			// start a share.
			drawing = true;
		}
		new Thread(new ShareImageRunnable(this)).start();
	}

	void fillRendererWithEvent(SeismicMapRenderer layer, QuakeReport report) {
		// Cleared first so the layer shows only the report's items.
		layer.clearItems();
		layer.addMapItems(report);
	}

	/**
	 * The service started a time adjustment, so the map is not live: the screen may turn off.
	 */
	void allowScreenOff() {
		// Window flags are changed from the UI thread, so the change is posted there instead of
		// being made on the calling thread.
		runOnUiThread(new ReleaseScreenOnRunnable(this));
	}

	/**
	 * The time adjustment is done and the map is live again.
	 */
	void restoreKeepScreenOn() {
		runOnUiThread(new KeepScreenOnRunnable(this));
	}

	boolean isOpen() {
		// Turns false once finish has been called, for example through exitApp.
		return !isFinishing();
	}

	// ---- map refresh state ----

	/**
	 * Picks the base map: the new one once the service's map change has passed, white or black
	 * as the background setting says.
	 */
	void setNightMode(boolean on) {
		nightMode = on;
		boolean black = AppConfig.mapBackground.getSelectedValue() == Color.BLACK;
		int backId;
		if (on) {
			backId = black ? R.drawable.kyomoniex_new_background : R.drawable.kyomoniex_new_background_white;
		} else {
			backId = black ? R.drawable.kyomoniex_background : R.drawable.kyomoniex_background_white;
		}
		// colorScheme is -1 on the black background and Color.BLACK on the white one; it goes to
		// the renderer together with the new base map.
		colorScheme = black ? -1 : Color.BLACK;
		// A new bitmap is decoded on every call, including the re-apply in applySettings.
		baseMap = BitmapFactory.decodeResource(getResources(), backId);
		renderer.setColorScheme(colorScheme);
		renderer.setBaseMap(baseMap);
	}

	/**
	 * Shows the interstitial once its time has come, while ads are on; checked on every refresh
	 * in monitor mode and when its timer runs out.
	 */
	void checkInterstitial() {
		long now = System.currentTimeMillis();
		if (!adsEnabled || adTime == 0L || now < adTime) {
			return;
		}
		// Example with runningAdRepeat 3: initAds sets adRepeat to 3. The first show leaves 2 and
		// re-arms, the second leaves 1 and re-arms, and the third leaves 0 and sets adTime to 0,
		// which ends the cycle.
		adRepeat--;
		adTime = (adRepeat > 0) ? now + adInterval() : 0L;
		if (adTime != 0L) {
			// The timer is posted again so the next check fires even when no refresh calls this
			// method.
			handler.postDelayed(new InterstitialCheckRunnable(this), adInterval());
		}
		new ShowAdRunnable(this).run();
	}

	// ---- history ----

	void setPendingTitle(String title) {
		synchronized (renderTask) {
			pendingTitle = title;
		}
	}

	/**
	 * Shows the pending history title again for the next refreshes.
	 */
	void showPendingTitle() {
		synchronized (renderTask) {
			titleRefreshesLeft = TITLE_REFRESH_COUNT;
		}
	}

	/**
	 * Newest first and unfiltered, so row p is historyItems[size-1-p] (ListItemClickListener).
	 */
	void populateHistoryList() {
		if (historyList == null) {
			return;
		}
		// A fresh list is built so historyItems keeps its own order; a null or empty history gives
		// an empty list.
		ArrayList list = new ArrayList();
		if (historyItems != null) {
			for (int i = historyItems.size() - 1; i >= 0; i--) {
				list.add(historyItems.get(i));
			}
		}
		historyList.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, list));
	}

	void openHistory() {
		startActivity(new Intent(this, KyoshinHistory.class));
	}

	/**
	 * Moves the shown time back by one step from the time now shown.
	 */
	void replayHistory() {
		if (PlaybackMode.listener == null) {
			return;
		}
		// The step starts from the tick time, or from the clock's estimate before the first tick.
		// A tick at 12:00:00 asks tryUpdate for 11:59:00, and a non-null result is a message shown
		// as a toast.
		long shown = (lastTime != 0L) ? lastTime : EewClock.estimateNow();
		String message = EewClock.tryUpdate(shown - REPLAY_STEP_MILLIS, 1);
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Back to live: the clock returns to the present.
	 */
	void resetReplay() {
		if (PlaybackMode.listener != null) {
			EewClock.resetClock(true);
		}
	}

	// ---- observation points ----

	/**
	 * Nearby stations grouped by name: one group goes straight to its stations, several are
	 * offered by name first.
	 */
	void showAddPointDialog(HashMap<String, ObservationPointList> groups) {
		regionGroups = new ArrayList<ObservationPointList>();
		ArrayList<String> names = new ArrayList<String>();
		// Names and groups are filled in one pass, so dialog item i is regionGroups[i] whatever
		// order the HashMap yields.
		for (Map.Entry<String, ObservationPointList> entry : groups.entrySet()) {
			names.add(entry.getKey());
			regionGroups.add(entry.getValue());
		}
		// A single group skips the name list; an empty map still opens a dialog with no items.
		if (regionGroups.size() == 1) {
			showAddRegionPointDialog(regionGroups.get(0));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_observation_point);
		builder.setItems(names.toArray(new String[names.size()]), new ObservationItemSelectListener(this));
		builder.create().show();
	}

	void showAddRegionPointDialog(ObservationPointList group) {
		ObservationPointData data = ObservationPointData.getInstance();
		int size = group.size();
		selectedPointIds = new int[size];
		String[] names = new String[size];
		boolean[] checked = new boolean[size];
		// Ids, names and check states share indexes, so a multi-choice position maps back to a
		// station id through selectedPointIds.
		for (int i = 0; i < size; i++) {
			SeismicStation station = data.getPoint(group.get(i));
			selectedPointIds[i] = group.get(i);
			names[i] = station.getFullName();
			checked[i] = station.isSelected();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_observation_point);
		builder.setMultiChoiceItems(names, checked, new ObservationMultiChoiceListener(this));
		builder.setPositiveButton(R.string.close, new DialogCloseListener(this));
		builder.create().show();
	}

	void showDeletePointDialog() {
		// The station under pressedRow is looked up at the moment the dialog opens; if none is
		// found the message is left empty.
		SeismicStation station = ObservationPointData.getInstance().getPoint(pointState.getPointId(pressedRow));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.main_delete_point);
		builder.setMessage(station != null ? station.getFullName() : "");
		builder.setPositiveButton(R.string.delete, new ObservationRemoveListener(this));
		builder.setNegativeButton(R.string.cancel, new RemoveDialogCancelListener(this));
		builder.create().show();
	}

	// ---- options menu and exit ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_privacy_policy: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// A null listener on the neutral button only closes the dialog.
			builder.setNeutralButton(R.string.close, null);
			builder.setTitle(R.string.menu_privacy_policy);
			builder.setMessage(R.string.privacy_policy);
			builder.create().show();
			return true;
		}
		case R.id.item_satisitcal:
			startActivity(new Intent(this, StaisticalAnalysisActivity.class));
			return true;
		case R.id.item_terminate: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.main_confirm_exit);
			// Exiting goes through a confirmation dialog whose listeners handle each choice.
			builder.setPositiveButton(R.string.apply, new ConfirmDialogOkListener(this));
			builder.setNegativeButton(R.string.cancel, new ConfirmDialogCancelListener(this));
			builder.create().show();
			return true;
		}
		case R.id.item_notification:
		case R.id.item_priority:
		case R.id.item_alarm:
		case R.id.item_display:
		case R.id.item_operation:
		case R.id.item_twitter:
		case R.id.item_playback:
		case R.id.item_wave_plot: {
			// All settings items open OptionMenu, and the chosen item id travels in the SELECT
			// extra so OptionMenu can tell which item was picked.
			Intent intent = new Intent(this, OptionMenu.class);
			intent.putExtra("com.fc2.web.kyomoniex.OptionMenu.SELECT", item.getItemId());
			startActivity(intent);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void stopMonitorService() {
		// The binding is dropped first, because Android does not destroy a service that still has
		// clients bound with BIND_AUTO_CREATE.
		unbindMonitor();
		stopService(new Intent(this, KmexService.class));
	}

	/**
	 * Leaves through the end-of-app interstitial when one is due; its click exits.
	 */
	void finishSelf() {
		// With endAdDisplayFrequency 30, the end ad shows when nextInt(100) returns 0 to 29, which
		// is 30% of exits. With nend off or ads disabled, the app exits at once.
		if (adsEnabled && useNendAd && random.nextInt(100) < AppConfig.endAdDisplayFrequency.getValue()) {
			NendAdInterstitial.showAd(this, new AdClickExitListener(this));
		} else {
			exitApp();
		}
	}

	void exitApp() {
		finish();
	}

	// ---- screen ----

	void updateKeepScreenOn() {
		// Called from onResume so a changed keepScreenOn option applies when the screen returns.
		if (AppConfig.keepScreenOn.isOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	void releaseKeepScreenOn() {
		// Clears the flag whatever the keepScreenOn option says.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// ---- ads ----

	/**
	 * The ad options are downloaded again once their check time has passed.
	 */
	private void startAds() {
		long checkTime = 0L;
		// A missing or non-numeric stored time leaves checkTime at 0, which is always in the past,
		// so the options are downloaded.
		try {
			checkTime = Long.parseLong(AppConfig.adCheckTime.getTextValue());
		} catch (NumberFormatException e) {
			// never checked
		} catch (NullPointerException e) {
			// never checked
		}
		if (System.currentTimeMillis() >= checkTime) {
			// While the check time is still ahead, the saved options are used at once.
			new OptionLoadTask(this).execute();
		} else {
			initAds();
		}
	}

	private long adInterval() {
		// The timer option is in seconds, so 300 gives 300000 ms.
		return AppConfig.runningAdDisplayTimer.getValue() * 1000L;
	}

	/**
	 * Ads show on the given share of starts (the resident version only when allowed), through
	 * nend when the priority option says so, first after the ad timer and then as often as the
	 * repeat option allows.
	 */
	void initAds() {
		// Any non-zero priority value selects nend; the other network's ad object is created once
		// and then kept.
		useNendAd = AppConfig.priorityAdDisplay.getValue() != 0;
		if (!useNendAd && interstitialAd == null) {
			interstitialAd = new InterstitialAd();
		}
		// With runningAdDisplayFrequency 40, ads are enabled when nextInt(100) is 0 to 39; in
		// debug mode debugVersionAdDisplay must also be non-zero.
		adsEnabled = random.nextInt(100) < AppConfig.runningAdDisplayFrequency.getValue()
				&& (!AppState.debugMode || AppConfig.debugVersionAdDisplay.getValue() != 0);
		if (adsEnabled) {
			// At least one show is scheduled even when the repeat option is 0 or negative.
			adRepeat = Math.max(1, AppConfig.runningAdRepeat.getValue());
			adTime = System.currentTimeMillis() + adInterval();
			handler.postDelayed(new InterstitialCheckRunnable(this), adInterval());
		}
	}
}
