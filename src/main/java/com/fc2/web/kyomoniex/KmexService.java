/*
 * Runs the background monitor that drives the earthquake display and forwards its events to other
 * services. onCreate builds the controller, registers this service as event and source listener on
 * EewHub, installs a TimeSyncManager as PlaybackMode.listener and runs it every second on a
 * one-thread scheduler. Event callbacks wrap their payload in an Intent with a byte eqInfoType tag
 * and start EarthquakeNotificationService, or EarthquakeHistoryService for quake updates. Source
 * callbacks keep each source's running sum and count of time offsets in SharedPreferences and
 * restore them. onDestroy undoes what onCreate set up.
 */
package com.fc2.web.kyomoniex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fc2.web.kyomoniex.lib.ImageBitmap;
import com.fc2.web.kyomoniex.lib.LocationProvider;
import com.fc2.web.kyomoniex.quake.BoardIndex;
import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.DecoderFactory;
import com.fc2.web.kyomoniex.quake.EewHub;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.EewSource;
import com.fc2.web.kyomoniex.quake.EventListener;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.PlaybackMode;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.fc2.web.kyomoniex.quake.TweetMap;
import com.fc2.web.kyomoniex.quake.ColorBridge;
import com.fc2.web.kyomoniex.quake.SourceListener;
import com.fc2.web.kyomoniex.quake.TimeSyncManager;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class KmexService extends Service implements EventListener, SourceListener {
	/**
	 * Preference file that holds every per-source sum, count and result key below.
	 */
	private static final String kOptionFile = "com.fc2.web.kyomoniex.KyoshinMonitorEx.4";

	private PowerManager.WakeLock wakeLock = null;
	boolean started = false;
	/**
	 * Three key sets, chosen the same way in each source callback: type 1 uses the Server1 keys,
	 * type 2 the Server2 keys, and any other type the Server3 keys.
	 */
	final private String keySum1 = "KmexService.LastTimeAdjustSum.Server1";
	final private String keySum2 = "KmexService.LastTimeAdjustSum.Server2";
	final private String keySum3 = "KmexService.LastTimeAdjustSum.Server3";
	final private String keyCount1 = "KmexService.LastTimeAdjustCount.Server1";
	final private String keyCount2 = "KmexService.LastTimeAdjustCount.Server2";
	final private String keyCount3 = "KmexService.LastTimeAdjustCount.Server3";
	final private String keyResult1 = "KmexService.LastDoTimeAdjustResult.Server1";
	final private String keyResult2 = "KmexService.LastDoTimeAdjustResult.Server2";
	final private String keyResult3 = "KmexService.LastDoTimeAdjustResult.Server3";
	/**
	 * Set true by startScheduler and false by stopScheduler.
	 */
	AtomicBoolean running = new AtomicBoolean(false);
	ScheduledExecutorService scheduler;
	/**
	 * Holds the last interval given to startScheduler; onCreate passes 1000, so the 2000 default
	 * is replaced at startup.
	 */
	private int intervalMs = 2000;
	private Handler mainHandler;

	/**
	 * Reads PlaybackMode.listener when scheduling, so it must already be assigned. The first run
	 * is 500 ms after the call, then every interval ms on the pool's single thread. A rejected
	 * schedule is swallowed, and running is still set true.
	 */
	private void startScheduler(final int interval) {
		scheduler = Executors.newScheduledThreadPool(1);
		try {
			scheduler.scheduleAtFixedRate(PlaybackMode.listener, 500, interval, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException ignored) {
		}
		running.set(true);
		this.intervalMs = interval;
	}

	/**
	 * Builds a silent notification, clears the previous one and uses its id to put the service in
	 * the foreground, which keeps it running in the background.
	 */
	private void showForegroundNotification() {
		final EarthquakeNotifier notifier = new EarthquakeNotifier(this, AppState.debugMode);
		notifier.setSilent(true);
		notifier.clearLastNotification();
		startForeground(notifier.getNotificationId(), notifier.build());
	}

	/**
	 * stopForeground(false) leaves the notification shown. Outside debug mode, if the
	 * always-on-bar option is set, EarthquakeNotificationService is started with type 10.
	 */
	private void stopForegroundService() {
		stopForeground(false);
		if (!AppState.debugMode) {
			if (AppConfig.alwaysIconOnBar.getBoolean()) {
				final Intent intent = new Intent(this, EarthquakeNotificationService.class);
				intent.putExtra("eqInfoType", (byte) 10);
				startService(intent);
			}
		}
	}

	/**
	 * shutdown on the executor made by Executors.newScheduledThreadPool cancels the periodic task
	 * by default, so the listener is not run again.
	 */
	private void stopScheduler() {
		scheduler.shutdown();
		running.set(false);
	}

	// Cache からの警報情報の復帰
	private void dispatchCachedInfo() {
		// Loads the stored alert and EEW info and hands them to the controller's intensity and
		// overlay layers. onCreate calls this only outside debug mode, after eventHandler is set.
		final LatestAlertStore store = LatestAlertStore.getInstance();
		store.load(this);
		QuakeAlert alert = store.getQuakeAlert();
		if(eventHandler != null) {
			eventHandler.setIntensityLayer(alert);
		}
		EewInfo eqInfo = store.getEewInfo();
		if(eventHandler != null) {
			eventHandler.setOverlayLayer(eqInfo);
		}
	}

	/**
	 * Created in onCreate and also published as AppState.monitorService; paused and resumed around
	 * time adjustment outside debug mode.
	 */
	KyoshinMonitorController eventHandler;

	@Override
	public void onMonitorModeStart() {
		// The target is consumed, so it is shown only once. The toast is posted through
		// mainHandler, which belongs to the thread that ran onCreate.
		final String address = PlaybackMode.consumePlaybackTarget();
		if(address != null) {
			mainHandler.post(new ToastRunnable(KmexService.this, address));
		}
	}

	@Override
	public void onReport(EewInfo input) {
		// Every event callback below follows this pattern: payload under "earthquakeInfo", a
		// distinct byte type under "eqInfoType".
		final Intent intent = new Intent(this, EarthquakeNotificationService.class);
		intent.putExtra("eqInfoType", (byte) 12);
		intent.putExtra("earthquakeInfo", input);
		startService(intent);
	}

	@Override
	public void onQuake(QuakeReport input) {
		final Intent intent = new Intent(this, EarthquakeNotificationService.class);
		intent.putExtra("eqInfoType", (byte) 2);
		intent.putExtra("earthquakeInfo", input);
		startService(intent);
	}

	@Override
	public void onCancel(CancelQuakeAlert input) {
		final Intent intent = new Intent(this, EarthquakeNotificationService.class);
		intent.putExtra("eqInfoType", (byte) 11);
		intent.putExtra("earthquakeInfo", input);
		startService(intent);
	}

	@Override
	public void onWarning(QuakeAlert alert) {
		final Intent intentAlert = new Intent(this, EarthquakeNotificationService.class);
		intentAlert.putExtra("eqInfoType", (byte) 1);
		intentAlert.putExtra("earthquakeInfo", alert);
		startService(intentAlert);
	}

	@Override
	public void onSourceSelected(EewSource source) {
		// The average is computed only for the log; only sum and count are stored.
		if(source != null) {
			String keySum, keyCount;
			final int type = source.getType();
			if(type == 1) {
				keySum = keySum1;
				keyCount = keyCount1;
			} else if(type == 2) {
				keySum = keySum2;
				keyCount = keyCount2;
			} else {
				keySum = keySum3;
				keyCount = keyCount3;
			}
			final SharedPreferences sharedPreferences = KmexService.this.getSharedPreferences(kOptionFile, MODE_PRIVATE);
			int sum = source.totalSum();
			int count = source.totalCount();
			// A count of 0 falls back to the sum itself instead of dividing by zero.
			final int average = (count == 0) ? sum : (sum / count);
			// 件数が多くなったら合計と件数を半分にする
			if(count >= 2000) {
				sum /= 2;
				count /= 2;
				Log.d("kyomoniex", "saveCurrentTime(): current average =" + average + " (" + sum + "/" + count + ") divided by 2");
			} else {
				Log.d("kyomoniex", "saveCurrentTime(): current average =" + average + " (" + sum + "/" + count + ")");
			}
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(keySum, sum);
			editor.putInt(keyCount, count);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	@Override
	public void onImageTweet(String text, TweetMap data) {
		// The task gets this service, the text, the map and the current source, and runs on its
		// own thread.
		final TweetImageTask task = new TweetImageTask(this);
		task.setText(text);
		task.setMap(data);
		task.setHost(EewSource.getCurrent());
		new Thread(task).start();
	}

	@Override
	public void onSourcePair(String first, String second) {
	}

	@Override
	public void onFetchEnd() {
		// Fetching has ended, so the service stops itself, which leads to onDestroy.
		stopSelf();
	}

	@Override
	public void onQuakeUpdate(QuakeReport input) {
		final Intent intentHistory = new Intent(this, EarthquakeHistoryService.class);
		intentHistory.putExtra("eqInfoType", (byte) 2);
		intentHistory.putExtra("earthquakeInfo", input);
		startService(intentHistory);
	}

	@Override
	public void onStatus(HoleDetector input) {
		final Intent intent = new Intent(this, EarthquakeNotificationService.class);
		intent.putExtra("eqInfoType", (byte) 13);
		intent.putExtra("earthquakeInfo", input);
		startService(intent);
	}

	@Override
	public void onTweet(String message) {
		// The message is kept in a field that RetryTweetRunnable reads through the service it is
		// given.
		this.message = message;
		new Thread(new RetryTweetRunnable(this)).start();
	}

	String message;

	@Override
	public void onSourceUpdated(EewSource source) {
		// Stores the latest offset under the result key and the raw totals without halving.
		// isSourceActive later compares this result with the stored average.
		if(source != null) {
			String keySum, keyCount, keyResult;
			final int type = source.getType();
			if(type == 1) {
				keySum = keySum1;
				keyCount = keyCount1;
				keyResult = keyResult1;
			} else if(type == 2) {
				keySum = keySum2;
				keyCount = keyCount2;
				keyResult = keyResult2;
			} else {
				keySum = keySum3;
				keyCount = keyCount3;
				keyResult = keyResult3;
			}
			final SharedPreferences sharedPreferences = KmexService.this.getSharedPreferences(kOptionFile, MODE_PRIVATE);
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			final int timeAdjust = source.getOffsetMillis();
			editor.putInt(keyResult, timeAdjust);
			final int sum = source.totalSum();
			final int count = source.totalCount();
			editor.putInt(keySum, sum);
			editor.putInt(keyCount, count);
			editor.commit();
			Log.d("kyomoniex", "saveDoTimeAdjustResult(): timeAdjust=" + timeAdjust + "  (" + sum + "/" + count + ")");
		}
	}

	@Override
	public void onTimeAdjustStart() {
		// In debug mode the controller is never paused, and onTimeAdjustEnd never resumes it.
		if(!AppState.debugMode) eventHandler.pause();
	}

	@Override
	public void onSourceCount(EewSource source) {
		// Restores a source's offset from the stored average. Defaults 86400000 and 1 give an
		// average of one day, above the one-hour bound, so a source with nothing stored gets
		// offset 0 and no totals. Example: sum 5000, count 10 gives 500 ms, which is within the
		// bound, so the offset and totals are applied after reset.
		if(source != null) {
			String keySum, keyCount;
			final int type = source.getType();
			if(type == 1) {
				keySum = keySum1;
				keyCount = keyCount1;
			} else if(type == 2) {
				keySum = keySum2;
				keyCount = keyCount2;
			} else {
				keySum = keySum3;
				keyCount = keyCount3;
			}
			final SharedPreferences sharedPreferences = KmexService.this.getSharedPreferences(kOptionFile, MODE_PRIVATE);
			final int sum = sharedPreferences.getInt(keySum, 24 * 3600 * 1000);
			final int count = sharedPreferences.getInt(keyCount, 1);
			final int timeAdjust = (count == 0) ? sum : (sum / count);
			if(Math.abs(timeAdjust) <= 60 * 60 * 1000) {
				source.setOffsetMillis(timeAdjust);
				source.reset();
				source.setLatencySum(sum);
				source.setLatencyCount(count);
				Log.d("kyomoniex", "restoreCurrentTime(): timeAdjust=" + timeAdjust + " (" + sum + "/" + count + ")");
			} else {
				source.setOffsetMillis(0);
				source.reset();
				Log.d("kyomoniex", "restoreCurrentTime(): timeAdjust=" + 0);
			}
		}
	}

	@Override
	public void onTimeAdjustEnd() {
		if(!AppState.debugMode) eventHandler.resume();
	}

	@Override
	public boolean isSourceActive(EewSource source) {
		String keySum, keyCount, keyResult;
		final int type = source.getType();
		if(type == 1) {
			keySum = keySum1;
			keyCount = keyCount1;
			keyResult = keyResult1;
		} else if(type == 2) {
			keySum = keySum2;
			keyCount = keyCount2;
			keyResult = keyResult2;
		} else {
			keySum = keySum3;
			keyCount = keyCount3;
			keyResult = keyResult3;
		}
		final SharedPreferences sharedPreferences = KmexService.this.getSharedPreferences(kOptionFile, MODE_PRIVATE);
		final int sum = sharedPreferences.getInt(keySum, 24 * 3600 * 1000);
		final int count = sharedPreferences.getInt(keyCount, 1);
		final int timeAdjust = (count == 0) ? sum : (sum / count);
		final int result = sharedPreferences.getInt(keyResult, 24 * 3600 * 1000);
		Log.d("kyomoniex", "skipTimeAdjust(): last Saved TimeAdjust   =" + timeAdjust + " (" + sum + "/" + count + ")");
		Log.d("kyomoniex", "skipTimeAdjust(): last DoTimeAdjust Result=" + result);
		final int adjustDiff = Math.abs(timeAdjust - result);
		if (isBusy()) {
		}
		if (adjustDiff <= 1000) {
			Log.d("kyomoniex", "skipTimeAdjust(): skip time adjust  " + adjustDiff + " <= 1000");
			return true;
		}
		Log.d("kyomoniex", "skipTimeAdjust(): not skip, DO time adjust  " + adjustDiff + " > 1000");
		return false;
	}

	@Override
	public boolean isEnabled() {
		// Active only while TweetSender reports authorization.
		return TweetSender.isAuthorized();
	}

	@Override
	public boolean isReady() {
		// Ready on any connected network type (codes 1 to 5).
		return getNetworkType() != 0;
	}

	@Override
	public boolean isBusy() {
		// Busy only on a mobile connection (code 1).
		return getNetworkType() == 1;
	}

	/**
	 * Maps the active network to a code: 0 for none or not connected, 1 mobile, 2 Wi-Fi, 3 WiMAX,
	 * 4 Ethernet, 5 any other type.
	 */
	private int getNetworkType() {
		final int ret;
		final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if(networkInfo == null || !networkInfo.isConnected()) {
			ret = 0; // 接続なし
		} else switch(networkInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			ret = 1;
			break;
		case ConnectivityManager.TYPE_WIFI:
			ret = 2;
			break;
		case ConnectivityManager.TYPE_WIMAX:
			ret = 3;
			break;
		case ConnectivityManager.TYPE_ETHERNET:
			ret = 4;
			break;
		default:
			ret = 5;
			break;
		}
		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Created once with this service and returned for every bind.
	 */
	private final IBinder binder = new ServiceBinder(this);

	private PowerManager powerManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler();
		AppState.kmexService = this;

		/* インスタンスの作成等 */
		eventHandler = new KyoshinMonitorController();
		AppState.monitorService = eventHandler;

		AppConfig.init(this);

		showForegroundNotification();

		EewHub.setStatusListener(eventHandler);
		EewHub.setEventListener(this);
		EewHub.setSourceListener(this);
		EewHub.setSettings(AppConfig.defaultSettings);
		final LocalizedText formatter = LocalizedText.getOrCreate(this);
		EewHub.setFormatter(formatter);
		DecoderFactory.setDecoder(ImageBitmap.decoder);
		ColorBridge.setDelegate(AppState.colorHelper);

		MapData.initialize();
		EewSource.initMode();

		/* 制御部の初期化 */
		PlaybackMode.listener = new TimeSyncManager();

		if(AppState.debugMode) {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
			if(!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			if(EewSource.getCurrent().isTypeThree()) PlaybackMode.listener.enableEew();
			else if(AppConfig.receiveEew.getBoolean() && TweetSender.isAuthorized()) {
				new Thread(new UpdateSettingsRunnable(KmexService.this)).start();
			}

			BoardIndex.buildTables();
		} else {
			dispatchCachedInfo();
		}

		if(AppConfig.automaticWaveDisplay.getBoolean() || AppConfig.hasNotificationArea()) {
			// 位置情報に基づく表示のためのデータ取得
			LocationProvider.getInstance().startUpdates(this);
		}

		PlaybackMode.listener.start();
		startScheduler(1000);
		AppState.monitorRunning.set(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, hence the null
		// check. A playback request sets mode 2 with its start time; otherwise playback is turned
		// off with mode 0. The extra is then reset to false on this intent.
		super.onStartCommand(intent, flags, startId);
		started = true;
		if(intent != null) {
			final boolean playback = intent.getBooleanExtra("playback", false);
			final long startTime = intent.getLongExtra("startTime", 0);
			if(playback) PlaybackMode.setPlaybackMode(playback, startTime, 2);
			else /* given playback = false */ PlaybackMode.setPlaybackMode(false, startTime, 0);
			intent.putExtra("playback", false);
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called for later binds.
		super.onUnbind(intent);
		return false;
	}

	@Override
	public void onDestroy() {
		AppState.monitorRunning.set(false);

		if(AppConfig.automaticWaveDisplay.getBoolean() || AppConfig.hasNotificationArea()) {
			// 位置情報に基づく表示の設定のためのデータ取得の停止
			LocationProvider.getInstance().stopUpdates();
		}

		stopScheduler();
		PlaybackMode.listener.stop();
		AppConfig.saveItems(this);
		if(wakeLock != null) {
			while(wakeLock.isHeld()) wakeLock.release();
			wakeLock = null;
		}
		stopForegroundService();
		super.onDestroy();
	}
}
