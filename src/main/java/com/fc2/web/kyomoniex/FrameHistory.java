/*
 * Keeps the latest frames in a ring of capacity slots (100) and replays them oldest first, each
 * filtered to the current point selection. addFrame also links each new state to its predecessor
 * and keeps a running maximum for GraphView's auto scale. Both methods lock the history, so a
 * frame cannot be added partway through a replay.
 */
package com.fc2.web.kyomoniex;

class FrameHistory {
    static int capacity;
    private WaveStateList[] frames;
    private int count;
    private int writeIndex;
    private WaveStateList lastFrame;
    private int maxValue;

    static {
        FrameHistory.capacity = 100;
    }

    private static int encodeLevel(final int n) {
        // Fixed point with 16 fractional bits: encodeLevel(-2) is -131072, and GraphView's divide
        // by 65536 turns that back into 10^-2.
        return n << 16;
    }

    FrameHistory() {
        this.count = 0;
        this.writeIndex = 0;
        this.maxValue = encodeLevel(-2);
        this.frames = new WaveStateList[FrameHistory.capacity];
    }

    int getMaxValue() {
        return this.maxValue;
    }

    synchronized void forEachFrame(final FrameConsumer consumer, final PointSelection relevantPoints) {
        if (consumer == null || relevantPoints == null) {
            return;
        }
        int limit;
        int idx;
        // Before the ring fills, frames occupy slots 0 to count-1; after that, writeIndex holds
        // the oldest frame.
        if (this.count < FrameHistory.capacity) {
            limit = this.count;
            idx = 0;
        } else {
            limit = FrameHistory.capacity;
            idx = this.writeIndex;
        }
        for (int i = 0; i < limit; ++i) {
            final WaveStateList filtered = this.frames[idx].selectByIds(relevantPoints);
            consumer.accept(filtered);
            idx++;
            if (idx >= FrameHistory.capacity) {
                idx = 0;
            }
        }
    }

    synchronized void addFrame(final WaveStateList newFrame) {
        int frameMax = encodeLevel(-2);
        for (int i = 0; i < newFrame.size(); ++i) {
            final WaveState state = newFrame.getState(i);
            if (state.getLastAmplitude() > frameMax) {
                frameMax = state.getLastAmplitude();
            }
            // States pair with the previous frame by position, not by id; the first frame has no
            // predecessor to follow.
            if (this.count > 0 && i < this.lastFrame.size()) {
                state.advance(this.lastFrame.getState(i));
            }
        }
        // The maximum only rises within one history; GraphView's resetHistory starts a new one.
        if (frameMax > this.maxValue) {
            this.maxValue = frameMax;
        }
        this.frames[this.writeIndex] = newFrame;
        this.lastFrame = newFrame;
        if (this.count < FrameHistory.capacity) {
            ++this.count;
        }
        ++this.writeIndex;
        if (this.writeIndex >= FrameHistory.capacity) {
            this.writeIndex = 0;
        }
    }
}
