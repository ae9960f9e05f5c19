package com.fc2.web.kyomoniex.quake;

/**
 * When no provider is set, EewHub's getHistory returns null.
 */
public interface HistoryProvider {

	FixedPoint getHistoryRecord();
}
