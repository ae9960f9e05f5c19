/*
 * A plain enum with no fields or methods. Only the constant names and their declaration order are
 * defined, so ordinal values follow this order, and inserting or reordering constants changes
 * them.
 */
package com.fc2.web.kyomoniex.quake;

public enum ReportType {
    FINAL_REPORT,
    THE,
    REPORT,
    MAX_INTENISITY,
    MAX_SEISMIC_INTENISITY,
    INTENSITY,
    SEISMIC_INTENSITY,
    INTENSITY_LESS_THAN_0,
    SEISMIC_INTENSITY_LESS_THAN_0,
    SEISMIC_INTENSITY_LESS_THAN_ZERO,
    EXPECTED_INTENSITY,
    EXPECTED_SEISMIC_INTENSITY,
    KYOU,
    JYAKU,
    SPEECH_KYOU,
    SPEECH_JYAKU,
    UNKNOWN,
    DEPTH,
    MAGNITUDE,
    COMMA,
    PERIOD,
    CANCEL_FALSE_ALARM,
    EARTHQUAKE_DETECT,
    EARTHQUAKE_ALERT,
    IN_STOP,
    MINUTES,
    SECONDS,
    NET_DISCONNECT,
    DEMO_MODE,
    CONN_REQUEST,
    WAIT_RESPONSE,
    TIME_ADJUST,
    IN_REPLAY,
    REPLAY_PAST_TIME,
    FUTURE_TIME,
    OVER_3HOURS,
    OVER_24HOURS,
    ZERO,
    MSG_BHOLE_ACC_CHANGE,
    SPEECH_BHOLE_ACC_CHANGE,
    BOREHOLE
}
