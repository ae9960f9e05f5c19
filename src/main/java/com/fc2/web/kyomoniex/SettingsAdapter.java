/*
 * Answers the settings interface the quake code reads by turning AppConfig items into booleans and
 * numbers at each call, so a change takes effect at once. Switches map to isOn and list settings
 * to comparisons of their mapped values. Several answers are fixed values, and the tweet, EEW and
 * resident-mode answers also require AppState.debugMode.
 */
package com.fc2.web.kyomoniex;

import com.fc2.web.kyomoniex.quake.SettingsSource;

/**
 * Each method is named for what the AppConfig item it reads turns on, as is EewHub's getter of
 * the same name.
 */
class SettingsAdapter implements SettingsSource {
    @Override
    public boolean isBoreholeNotifyOn() {
        return AppConfig.bholeAccNotification.isOn();
    }

    @Override
    public boolean isStationDetailShown() {
        return AppConfig.showDetailKansokuten.isOn();
    }

    @Override
    public boolean isStationDetailSpoken() {
        return AppConfig.speechDetailKansokuten.isOn();
    }

    @Override
    public boolean isBoreholeMapShown() {
        return AppConfig.displayMap.getSelectedValue() == 1;
    }

    @Override
    public boolean isDemoMode() {
        return AppConfig.demoMode.isOn();
    }

    @Override
    public boolean isPrefectureNotified(int index) {
        return AppConfig.getFlag(index);
    }

    @Override
    public boolean isPgaIndicatorShown() {
        return AppConfig.pgaIndicatorDisplay.isOn();
    }

    @Override
    public boolean isDetectionBoxShown() {
        return AppConfig.detectionBoxDisplay.isOn();
    }

    @Override
    public boolean isPsWaveCircleShown() {
        return AppConfig.psWaveCircleDisplay.isOn();
    }

    @Override
    public boolean isHighSensitivity() {
        // For detectionSensitivity, mapped value 1 is high and 2 is low; any other value makes
        // both methods false.
        return AppConfig.detectionSensitivity.getSelectedValue() == 1;
    }

    @Override
    public boolean isLowSensitivity() {
        return AppConfig.detectionSensitivity.getSelectedValue() == 2;
    }

    @Override
    public int getThresholdLevel() {
        // These three return the mapped entry of the chosen list position, not the position
        // itself.
        return AppConfig.notificationCondition.getSelectedValue();
    }

    @Override
    public int getServerWaitSeconds() {
        return AppConfig.serverNotRespond.getSelectedValue();
    }

    @Override
    public int getServerConnect() {
        return AppConfig.serverConnect.getSelectedValue();
    }

    @Override
    public boolean isServerSwitching() {
        // Fixed answers: server switching and the tick budget are off, and the base level is 0,
        // whatever is stored.
        return false;
    }

    @Override
    public boolean isTickBudgetOn() {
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

    @Override
    public boolean isResidentMode() {
        // While AppState.debugMode is false, this and every tweet and EEW answer below return
        // false.
        return AppState.debugMode;
    }

    @Override
    public boolean isImageTweetOn() {
        // Each tweet kind needs debug mode, the automatic-tweets master switch and its own switch.
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.imageAttached.isOn();
    }

    @Override
    public boolean isEewReceiveOn() {
        return AppState.debugMode && AppConfig.receiveEew.isOn();
    }

    @Override
    public boolean isEewEveryReport() {
        // eewReport mapped values: 1 means first and final only, 2 every report, 3 on intensity
        // change; any other value turns all three off.
        return AppState.debugMode && AppConfig.eewReport.getSelectedValue() == 2;
    }

    @Override
    public boolean isEewFirstAndFinalReport() {
        return AppState.debugMode && AppConfig.eewReport.getSelectedValue() == 1;
    }

    @Override
    public boolean isEewIntensityChangeReport() {
        return AppState.debugMode && AppConfig.eewReport.getSelectedValue() == 3;
    }

    @Override
    public boolean isDetectionTweetOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.tweetsOnDetect.isOn();
    }

    @Override
    public boolean isIntensityTweetOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.tweetsIntensityInfo.isOn();
    }

    @Override
    public boolean isEewTweetOn() {
        return AppState.debugMode && AppConfig.automaticTweets.isOn() && AppConfig.tweetsEewInfo.isOn();
    }

    /**
     * Any nonzero mapped value limits alerts to nearby areas; only 2 also narrows them.
     */
    @Override
    public boolean isNearbyOnly() {
        return AppConfig.notificationArea.getSelectedValue() != 0;
    }

    @Override
    public boolean isNearbyNarrow() {
        // Example: mapped value 1 gives nearby-only without narrowing, 2 gives both, and 0 gives
        // neither.
        return AppConfig.notificationArea.getSelectedValue() == 2;
    }

    @Override
    public boolean isJstZone() {
        return AppConfig.alwaysJst.isOn();
    }

    @Override
    public boolean isRepeatOmitted() {
        return AppConfig.omitRepeatSameWord.isOn();
    }

    @Override
    public boolean isReadingSpoken() {
        return AppConfig.speechYomiText.isOn();
    }
}
