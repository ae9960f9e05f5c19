/*
 * Read-only view of the user's settings: on/off flags, levels and counts for notifications, map
 * overlays, detection sensitivity, server connection and automatic tweets.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * Settings that EewHub reads; AppConfig hands in a SettingsAdapter. EewHub's getters of the same
 * names delegate to these methods one by one.
 */
public interface SettingsSource {
	boolean isBoreholeNotifyOn();
	boolean isStationDetailShown();
	boolean isStationDetailSpoken();
	boolean isBoreholeMapShown();
	boolean isDemoMode();
	/**
	 * Takes a prefecture index; the valid range is set by whatever implements this.
	 */
	boolean isPrefectureNotified(int index);
	boolean isPgaIndicatorShown();
	boolean isDetectionBoxShown();
	boolean isPsWaveCircleShown();
	boolean isHighSensitivity();
	boolean isLowSensitivity();
	int getThresholdLevel();
	int getServerWaitSeconds();
	int getServerConnect();
	boolean isServerSwitching();
	boolean isTickBudgetOn();
	int getBaseLevel();
	boolean isResidentMode();
	boolean isImageTweetOn();
	boolean isEewReceiveOn();
	/**
	 * These three flags are read separately, so the interface itself does not make them exclusive.
	 */
	boolean isEewEveryReport();
	boolean isEewFirstAndFinalReport();
	boolean isEewIntensityChangeReport();
	boolean isDetectionTweetOn();
	boolean isIntensityTweetOn();
	boolean isEewTweetOn();
	boolean isNearbyOnly();
	boolean isNearbyNarrow();
	boolean isJstZone();
	boolean isRepeatOmitted();
	boolean isReadingSpoken();
	boolean isAlertMergeEnabled();
	boolean isWeightingEnabled();
}
