/*
 * Supplies EewHub with a current position as a FixedPoint.
 */
package com.fc2.web.kyomoniex.quake;

/**
 * When no source is set, EewHub's getCurrentPosition returns null.
 */
public interface LocationSource {

	FixedPoint getCurrentPosition();
}
