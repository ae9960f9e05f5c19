package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.quake.SettingsSource;

/**
 * Method names do not match the AppConfig items they read. Each method's meaning is whatever its
 * item holds, so keep the pairs together when renaming either side.
 */
class SettingsAdapter implements SettingsSource {
    @Override
    public boolean isAlertsEnabled() {
        return AppConfig.bholeAccNotification.isOn();
    }

    @Override
    public boolean isVibrationEnabled() {
        return AppConfig.showDetailKansokuten.isOn();
    }

    @Override
    public boolean isSoundEnabled() {
        return AppConfig.speechDetailKansokuten.isOn();
    }

    /**
     * getSelectedValue returns the mapped entry from the item's values array, not the spinner
     * position.
     */
    @Override
    public boolean isLargeLayout() {
        return AppConfig.displayMap.getSelectedValue() == 1;
    }

    @Override
    public boolean isNotifyEnabled() {
        return AppConfig.demoMode.isOn();
    }

    @Override
    public boolean isPointEnabled(int index) {
        return AppConfig.getFlag(index);
    }

    @Override
    public boolean isMapRotated() {
        return AppConfig.pgaIndicatorDisplay.isOn();
    }

    @Override
    public boolean isLabelVisible() {
        return AppConfig.detectionBoxDisplay.isOn();
    }

    @Override
    public boolean isGridVisible() {
        return AppConfig.psWaveCircleDisplay.isOn();
    }

    @Override
    public boolean isSingleSensor() {
        return AppConfig.detectionSensitivity.getSelectedValue() == 1;
    }

    /**
     * The mapped values 1 and 2 are exclusive, and any other value makes both sensor methods
     * false.
     */
    @Override
    public boolean isDualSensor() {
        return AppConfig.detectionSensitivity.getSelectedValue() == 2;
    }

    @Override
    public int getRefreshInterval() {
        return AppConfig.notificationCondition.getSelectedValue();
    }

    @Override
    public int getColorScheme() {
        return AppConfig.serverNotRespond.getSelectedValue();
    }

    @Override
    public int getUnitMode() {
        return AppConfig.serverConnect.getSelectedValue();
    }

    /**
     * These three always return fixed values, whatever the settings hold.
     */
    @Override
    public boolean isNightMode() {
        return false;
    }

    @Override
    public boolean isFlashEnabled() {
        return false;
    }

    @Override
    public int getBaseLevel() {
        return 0;
    }

    // No item holds these two yet: alert merging and area weighting stay off.
    @Override
    public boolean isAlertMergeEnabled() {
        return false;
    }

    @Override
    public boolean isWeightingEnabled() {
        return false;
    }

    /**
     * Every method gated on AppState.debugMode returns false when it is off, regardless of the
     * AppConfig items.
     */
    @Override
    public boolean isPremium() {
        return AppState.debugMode;
    }

    @Override
    public boolean isAdvancedAlertOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.imageAttached.isOn();
    }

    @Override
    public boolean isMapOverlayOn() {
        return AppState.debugMode && AppConfig.receiveEew.isOn();
    }

    @Override
    public boolean isWarningsOnly() {
        return AppState.debugMode && AppConfig.eewReport.getSelectedValue() == 2;
    }

    @Override
    public boolean isAllAlertsOn() {
        return AppState.debugMode && AppConfig.eewReport.getSelectedValue() == 1;
    }

    @Override
    public boolean isCriticalOnly() {
        return AppState.debugMode && AppConfig.eewReport.getSelectedValue() == 3;
    }

    @Override
    public boolean isSoundAlertOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.tweetsOnDetect.isOn();
    }

    @Override
    public boolean isVibrateAlertOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.tweetsIntensityInfo.isOn();
    }

    @Override
    public boolean isFlashAlertOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.tweetsEewInfo.isOn();
    }

    /**
     * Any nonzero mapped value turns location mode on, but only 2 also makes it full.
     */
    @Override
    public boolean isLocationMode() {
        return AppConfig.notificationArea.getSelectedValue() != 0;
    }

    @Override
    public boolean isFullLocation() {
        return AppConfig.notificationArea.getSelectedValue() == 2;
    }

    @Override
    public boolean isTrafficOn() {
        return AppConfig.alwaysJst.isOn();
    }

    @Override
    public boolean isDetailOn() {
        return AppConfig.omitRepeatSameWord.isOn();
    }

    @Override
    public boolean isCompactOn() {
        return AppConfig.speechYomiText.isOn();
    }
}
