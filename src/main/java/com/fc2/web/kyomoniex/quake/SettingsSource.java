package com.fc2.web.kyomoniex.quake;

/**
 * Settings that EewHub reads; AppConfig hands in a SettingsAdapter. EewHub's getters name what
 * each value does there, and pair with these methods one by one.
 */
public interface SettingsSource {
	boolean isAlertsEnabled();
	boolean isVibrationEnabled();
	boolean isSoundEnabled();
	boolean isLargeLayout();
	boolean isNotifyEnabled();
	boolean isPointEnabled(int index);
	boolean isMapRotated();
	boolean isLabelVisible();
	boolean isGridVisible();
	boolean isSingleSensor();
	boolean isDualSensor();
	int getRefreshInterval();
	int getColorScheme();
	int getUnitMode();
	boolean isNightMode();
	boolean isFlashEnabled();
	int getBaseLevel();
	boolean isPremium();
	boolean isAdvancedAlertOn();
	boolean isMapOverlayOn();
	boolean isWarningsOnly();
	boolean isAllAlertsOn();
	boolean isCriticalOnly();
	boolean isSoundAlertOn();
	boolean isVibrateAlertOn();
	boolean isFlashAlertOn();
	boolean isLocationMode();
	boolean isFullLocation();
	boolean isTrafficOn();
	boolean isDetailOn();
	boolean isCompactOn();
	boolean isAlertMergeEnabled();
	boolean isWeightingEnabled();
}
