/*
 * An AbstractVibrator whose repeats are driven only by a countdown. startOutput hands straight
 * back to the base class's onStart.
 */
package com.fc2.web.kyomoniex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays no sound, since the sound hooks do nothing; only the base class vibrates. setPlayCount sets
 * the counter, skipPlay decrements it, and it has plays left while the counter is above zero.
 */
class VibrationOnlyAlert extends AbstractVibrator {
  /**
   * Atomic, so concurrent set and decrement calls are never lost. For example, setPlayCount(2)
   * followed by two skipPlay calls reaches 0, and hasPlaysLeft turns false. Going below zero still
   * reads as no plays left.
   */
  AtomicInteger counter;

  VibrationOnlyAlert() {
    super(0, 4);
    counter = new AtomicInteger(0);
  }

  @Override
  void setPlayCount(int count) {
    counter.set(count);
  }

  @Override
  boolean isRepeating() {
    return true;
  }

  @Override
  boolean hasPlaysLeft() {
    return counter.get() > 0;
  }

  @Override
  void skipPlay() {
    counter.decrementAndGet();
  }

  @Override
  protected void startOutput() {
    onStart();
  }

  @Override
  protected void playOnce() {
    // do nothing
  }

  @Override
  protected void stopOutput() {
    // do nothing
  }
}
