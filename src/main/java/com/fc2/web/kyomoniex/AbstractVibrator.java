package com.fc2.web.kyomoniex;

import android.os.Vibrator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @brief 通知の振動に関する基本クラス
 * @details 振動させたくない場合はsetEnabled(false)。
 */
abstract class AbstractVibrator {
	/**
	 * Atomic so that isStarted sees a write from onStart made on any thread.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	private AtomicBoolean stopped = new AtomicBoolean(false);
	private int volume;
	private SelectionCallback listener = null;
	protected int streamType;
	private int duration;
	protected boolean enabled = false;
	protected Vibrator vibrator = null;
	/**
	 * Default pattern for Vibrator.vibrate: off and on times in milliseconds, alternating,
	 * starting with the off delay.
	 */
	private long[] pattern = new long[]{100,1100};
	/**
	 * -1 plays the pattern once; 0 repeats it from the first entry until cancel.
	 */
	private final int stopIndex = -1;
	private final int repeatIndex = 0;
	
	protected void onStart() {
		started.set(true);
		if (listener != null) listener.onItemAdded(this);
	}
	abstract void setPlayCount(int count);
	protected void onStop() {
		stopped.set(true);
		if (listener != null) listener.onItemRemoved(this);
	}
	
	/** コンストラクタ
	 * 
	 * @param streamType 音声ストリームの種類
	 * @param maxDuration 継続時間
	 */
	AbstractVibrator(int streamType, int maxDuration) {
		this.streamType = streamType;
		duration = maxDuration;
	}
	
	/** 音量を設定する
	 * 
	 * @param volume 音量
	 */
	void setVolume(int volume) {
		this.volume = volume;
	}
	
	/** 振動を有効化/無効化する
	 * 
	 * @param enabled 有効化するならtrue, 無効化するならfalse
	 */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/** 振動パターンを設定する
	 * 
	 * @param pattern 振動パターン
	 */
	protected void setPattern(long[] pattern) {
		this.pattern = pattern;
	}
	
	/** 開始済みか調べる
	 * 
	 * @return 開始済みならtrue
	 */
	boolean isStarted() {
		return started.get();
	}
	
	abstract boolean isRepeating();
	abstract boolean hasPlaysLeft();
	
	abstract void skipPlay();
	
	/** 音量を取得する
	 * 
	 * @return 音量
	 */
	int getVolume() {
		return volume;
	}
	
	/** 状態をリセットし、必要に応じて振動器を初期化する
	 * 
	 */
	void reset() {
		// Clears both flags, then runs startOutput before initVibrator, so at that point the
		// vibrator may still be null.
		started.set(false);
		stopped.set(false);
		startOutput();
		initVibrator();
	}
	
	protected abstract void startOutput();
	protected abstract void playOnce();
	protected abstract void stopOutput();
	
	/** 一回再生し、振動させる
	 * 
	 */
	void play() {
		playOnce();
		vibrate();
	}
	
	/** 再生と振動を停止する
	 * 
	 */
	void stop() {
		stopOutput();
		cancel();
	}
	
	protected void initVibrator() {
		// Fetches the service only when enabled and not already held; AppState.alarmSoundService
		// must be set by then.
		if (enabled && vibrator == null) {
			vibrator = (Vibrator)AppState.alarmSoundService.getSystemService(AlarmSoundService.VIBRATOR_SERVICE);
		}
	}
	/** 振動させる
	 * 
	 */
	protected void vibrate() {
		// Does nothing when disabled; isRepeating picks looping or single play.
		if (enabled) {
			if (vibrator == null)initVibrator();
			if (isRepeating()) vibrator.vibrate(pattern, repeatIndex);
			else vibrator.vibrate(pattern, stopIndex);
		}
	}
	
	/** 振動を中断させる
	 * 
	 */
	protected void cancel() {
		// Nulling the field makes the next vibrate fetch the service again.
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
}
