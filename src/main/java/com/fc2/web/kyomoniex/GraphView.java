/*
 * Draws a scrolling plot of per-point curves onto a ScreenBuffer, with one row per point and one
 * column per frame. onFrame is the main entry. It stores each frame in a FrameHistory and may
 * raise the gain. It then either draws just the new column or, when a setting has changed, clears
 * and replays the whole history through FrameDrawer. Finally it adds labels and a highlight and
 * swaps buffers. Rows advance down with waveY and columns move right with scrollX, which stays
 * pinned at the last column once it reaches the right edge. Setters mostly just set needsRedraw,
 * and most non-private methods lock the view.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

class GraphView {
    /**
     * Screen size and column width are copied from ScreenBuffer here, and the constructor reads
     * them again, so each new view takes the current values.
     */
    private static int viewHeight;
    private static int viewWidth;
    private static float scrollStep;
    /**
     * Row height before any size mode applies; the constructor replaces 80 with a tenth of
     * viewHeight.
     */
    private static float baseRowHeight;

    private FrameHistory history;
    PointSelection points;
    private Paint linePaint;
    private Paint textPaint;
    private Paint boldPaint;
    /**
     * x of the next column to draw; it starts after the name margin and never exceeds viewWidth -
     * scrollStep.
     */
    private float scrollX;
    /**
     * Top of the next row; each drawCurve moves it down one row, and each new column resets it to
     * 0.
     */
    private float waveY;
    private float rowHeight;
    /**
     * Half the value range of one row; the gain labels show twice this per row.
     */
    private float gainScale;
    private int rowCount;
    private float labelSize;
    /**
     * Set by any change that invalidates the plot; the next onFrame clears and replays the history
     * instead of adding one column.
     */
    private boolean needsRedraw;
    /**
     * -1 means no highlighted row.
     */
    private int highlightRow;
    private int sizeMode;
    private boolean autoScale;
    /**
     * active, finishRequested, context, sessionId and snapshot describe one capture session, which
     * startCapture opens.
     */
    boolean active;
    boolean finishRequested;
    Context context;
    long sessionId;
    Bitmap snapshot;
    /**
     * Scale from the screen to the snapshot; drawLabels also multiplies its text positions by it.
     */
    private float scaleFactor;
    private ScreenBuffer surface;

    static {
        GraphView.viewHeight = ScreenBuffer.height;
        GraphView.viewWidth = ScreenBuffer.width;
        GraphView.scrollStep = ScreenBuffer.scrollStep;
        GraphView.baseRowHeight = 80.0f;
    }

    /**
     * Writes point names and the gain text onto a given bitmap at screen positions multiplied by
     * scaleFactor. Here the borehole label is appended to each name, not to the gain text.
     */
    void drawLabels(final Bitmap canvasBitmap) {
        Canvas screenCanvas = new Canvas(canvasBitmap);
        float fontSize;
        // The smaller-row modes 20 and 16 use size 9, every other mode 12, regardless of
        // labelSize.
        if (this.sizeMode == 20) {
            fontSize = 9.0f;
        } else if (this.sizeMode == 16) {
            fontSize = 9.0f;
        } else {
            fontSize = 12.0f;
        }
        Paint normalPaint = new Paint(this.textPaint);
        normalPaint.setTextSize(fontSize);
        normalPaint.setStrokeWidth(0.0f);
        normalPaint.setAntiAlias(true);
        Paint outlinePaint = new Paint(this.boldPaint);
        outlinePaint.setTextSize(fontSize);
        outlinePaint.setStrokeWidth(2.0f);
        outlinePaint.setAntiAlias(true);
        boolean showBorehole = AppConfig.waveformSelect.getSelectedValue() == 1;
        String borehole = AppConfig.getBoreholeLabel();
        float drawY = fontSize;
        for (int i = 0; i < this.points.size(); ++i) {
            int pointId = this.points.getPointId(i);
            SeismicStation station = ObservationPointData.getInstance().getPoint(pointId);
            if (station != null) {
                if (station.isAvailable()) {
                    String label = station.getFullName();
                    if (showBorehole) {
                        label = label + " (" + borehole + ")";
                    }
                    // The text is drawn nine times, offset by up to one pixel, with boldPaint in
                    // the background colour, then once in the foreground. This leaves an outline
                    // that stays readable over curves.
                    for (int dy = -1; dy <= 1; ++dy) {
                        for (int dx = -1; dx <= 1; ++dx) {
                            screenCanvas.drawText(label, dx, drawY + dy, outlinePaint);
                        }
                    }
                    screenCanvas.drawText(label, 0.0f, drawY, normalPaint);
                    // Unknown or unavailable stations get no label row.
                    drawY += this.rowHeight * this.scaleFactor;
                }
            }
        }
        // Example: gainScale 10 shows "20gal/row"; gainScale 0.25 shows "0.5gal/row", because
        // values below 1 keep their fraction.
        float gainValue = this.gainScale * 2.0f;
        String gainString;
        if (gainValue >= 1.0) {
            gainString = (int) gainValue + "gal/row";
        } else {
            gainString = gainValue + "gal/row";
        }
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                // Bottom right, leaving eight font sizes of width for the text.
                screenCanvas.drawText(gainString, GraphView.viewWidth * this.scaleFactor - 8.0f * fontSize + dx, GraphView.viewHeight * this.scaleFactor - fontSize / 2.0f + dy, outlinePaint);
            }
        }
        screenCanvas.drawText(gainString, GraphView.viewWidth * this.scaleFactor - 8.0f * fontSize, GraphView.viewHeight * this.scaleFactor - fontSize / 2.0f, normalPaint);
    }

    /**
     * Expects 21 values (indices 0 to 20) spread evenly across one column of width scrollStep and
     * centred on the current row. A null spectrum draws nothing but still moves down a row.
     */
    void drawCurve(float[] spectrum) {
        if (spectrum != null) {
            float curX = this.scrollX;
            float centerY = this.waveY + this.rowHeight / 2.0f;
            // A value equal to gainScale reaches the row's edge. With rowHeight 80 and gainScale
            // 10 the factor is 4, so a value of 10 sits 40 pixels above centre, and negative
            // values go below.
            float gainFactor = this.rowHeight / (this.gainScale * 2.0f);
            float amplitude = spectrum[0] * gainFactor;
            float prevY = centerY - amplitude;
            Path curvePath = new Path();
            curvePath.moveTo(curX, prevY);
            for (int i = 1; i <= 20; ++i) {
                curX = this.scrollX + i / 20.0f * GraphView.scrollStep;
                amplitude = spectrum[i] * gainFactor;
                amplitude = this.waveY + this.rowHeight / 2.0f - amplitude;
                curvePath.lineTo(curX, amplitude);
            }
            // Without a surface the path is built but not drawn.
            if (this.surface != null) {
                this.surface.getCanvas().drawPath(curvePath, this.linePaint);
            }
        }
        this.waveY += this.rowHeight;
    }

    /**
     * Clears and redraws every stored frame from the left margin, then applies to the final column
     * the same edge check that advance uses.
     */
    private void refresh() {
        this.resetScroll();
        this.history.forEachFrame(new FrameDrawer(this), this.points);
        this.checkScrollEnd();
    }

    private synchronized void commitFrame() {
        if (this.surface != null) {
            this.surface.swap();
        }
    }

    /**
     * Finishes a live column. The surface draws before scrollX moves: drawFull while there is
     * room, drawPartial once the plot sits at the last column.
     */
    private void advance() {
        this.waveY = 0.0f;
        // Example with viewWidth 720 and scrollStep 6: a column at 708 moves on to 714, and from
        // 714 on drawPartial is used and scrollX stays 714.
        if (this.scrollX < GraphView.viewWidth - GraphView.scrollStep) {
            if (this.surface != null) {
                this.surface.drawFull();
            }
            this.scrollX += GraphView.scrollStep;
        } else {
            if (this.surface != null) {
                this.surface.drawPartial();
            }
            this.scrollX = GraphView.viewWidth - GraphView.scrollStep;
        }
    }

    /**
     * Replay counterpart of advance. It moves scrollX the same way but leaves surface drawing to
     * checkScrollEnd, which runs once after the whole history.
     */
    final void advanceScroll() {
        this.waveY = 0.0f;
        if (this.scrollX < GraphView.viewWidth - GraphView.scrollStep) {
            this.scrollX += GraphView.scrollStep;
        } else {
            this.scrollX = GraphView.viewWidth - GraphView.scrollStep;
        }
    }

    private void checkScrollEnd() {
        if (this.scrollX < GraphView.viewWidth - GraphView.scrollStep) {
            if (this.surface != null) {
                this.surface.drawFull();
            }
        } else {
            if (this.surface != null) {
                this.surface.drawPartial();
            }
            this.scrollX = GraphView.viewWidth - GraphView.scrollStep;
        }
    }

    /**
     * Full-size version of drawLabels for the live surface, sized by labelSize. Here the borehole
     * label prefixes the gain text rather than each name, and the gain text is right-aligned by
     * its measured width.
     */
    private void drawRowLabels() {
        if (this.surface == null) {
            return;
        }
        boolean showBorehole = AppConfig.waveformSelect.getSelectedValue() == 1;
        String borehole = AppConfig.getBoreholeLabel();
        Canvas screenCanvas = this.surface.getCanvas();
        float drawY = this.labelSize;
        for (int i = 0; i < this.points.size(); ++i) {
            int pointId = this.points.getPointId(i);
            SeismicStation station = ObservationPointData.getInstance().getPoint(pointId);
            if (station != null) {
                if (station.isAvailable()) {
                    String label = station.getFullName();
                    for (int dy = -1; dy <= 1; ++dy) {
                        for (int dx = -1; dx <= 1; ++dx) {
                            screenCanvas.drawText(label, dx, dy + drawY, this.boldPaint);
                        }
                    }
                    screenCanvas.drawText(label, 0.0f, drawY, this.textPaint);
                    drawY += this.rowHeight;
                }
            }
        }
        float gainValue = this.gainScale * 2.0f;
        String gainString;
        if (gainValue >= 1.0) {
            gainString = (int) gainValue + "gal/row";
        } else {
            gainString = gainValue + "gal/row";
        }
        if (showBorehole) {
            gainString = borehole + " " + gainString;
        }
        float textWidth = this.boldPaint.measureText(gainString);
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                screenCanvas.drawText(gainString, GraphView.viewWidth - textWidth + dx, GraphView.viewHeight - this.labelSize / 2.0f + dy, this.boldPaint);
            }
        }
        textWidth = this.textPaint.measureText(gainString);
        screenCanvas.drawText(gainString, GraphView.viewWidth - textWidth, GraphView.viewHeight - this.labelSize / 2.0f, this.textPaint);
    }

    /**
     * Outlines the row across the full width in red.
     */
    private void drawHighlight() {
        if (this.highlightRow < 0 || this.surface == null) {
            return;
        }
        Paint boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2.0f);
        boxPaint.setColor(Color.RED);
        // Rows stack from y 0, so row 2 with rowHeight 80 spans 160 to 240.
        float top = this.highlightRow * this.rowHeight;
        float bottom = top + this.rowHeight;
        this.surface.getCanvas().drawRect(0.0f, top, GraphView.viewWidth, bottom, boxPaint);
    }

    /**
     * Takes one snapshot per session started by startCapture, once the plot reaches the right edge or a
     * finish is requested. The snapshot is handed to a new thread.
     */
    private void captureSnapshot() {
        if (!this.active) {
            return;
        }
        if (!this.finishRequested && this.scrollX < GraphView.viewWidth - GraphView.scrollStep) {
            return;
        }
        if (this.context == null) {
            return;
        }
        if (this.surface == null) {
            return;
        }
        if (this.snapshot != null) {
            return; // already captured
        }
        // Scales the shorter side to 400 pixels; a 720 by 1280 screen gives 400/720, about 0.556.
        if (GraphView.viewWidth < GraphView.viewHeight) {
            this.scaleFactor = 400.0f / GraphView.viewWidth;
        } else {
            this.scaleFactor = 400.0f / GraphView.viewHeight;
        }
        this.snapshot = this.surface.createScaledBitmap(this.scaleFactor);
        Thread workerThread = new Thread(new WaveformTask(this));
        workerThread.start();
    }

    GraphView() {
        this.scrollX = 0.0f;
        this.waveY = 0.0f;
        // The row height and count set here are overwritten below, once baseRowHeight is derived
        // from the screen height.
        this.rowHeight = GraphView.baseRowHeight;
        this.gainScale = 10.0f;
        this.rowCount = GraphView.viewHeight / (int) this.rowHeight;
        this.labelSize = 24.0f;
        this.needsRedraw = false;
        this.highlightRow = -1;
        this.sizeMode = 10;
        this.autoScale = false;
        this.active = false;
        this.finishRequested = false;
        this.context = null;
        this.sessionId = 0L;
        this.snapshot = null;
        this.scaleFactor = 0.5f;
        GraphView.viewWidth = ScreenBuffer.width;
        GraphView.viewHeight = ScreenBuffer.height;
        GraphView.scrollStep = ScreenBuffer.scrollStep;
        // Integer division: viewHeight 805 gives 80, so ten base rows fit.
        GraphView.baseRowHeight = GraphView.viewHeight / 10;
        this.rowHeight = GraphView.baseRowHeight;
        this.rowCount = GraphView.viewHeight / (int) this.rowHeight;
        this.linePaint = new Paint();
        this.textPaint = new Paint();
        this.boldPaint = new Paint();
        // A new Paint is black, so this first call sees a change and sets white on black.
        // setSizeMode(10) matches the initial sizeMode and changes nothing, which is why the text
        // sizes are set directly below.
        this.setNightMode(true);
        this.setSizeMode(10);
        this.textPaint.setTextSize(24.0f);
        this.boldPaint.setTextSize(24.0f);
        this.labelSize = 24.0f;
        this.linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.linePaint.setStrokeWidth(1.5f);
        this.linePaint.setAntiAlias(true);
        this.textPaint.setStrokeWidth(0.0f);
        this.boldPaint.setStrokeWidth(2.0f);
        this.textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        this.boldPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        this.textPaint.setAntiAlias(true);
        this.boldPaint.setAntiAlias(true);
        this.history = new FrameHistory();
    }

    float getRowHeight() {
        return this.rowHeight;
    }

    /**
     * Example: 250 gives gainScale 2.5, labelled as 5 per row. Only an actual change forces a
     * redraw.
     */
    synchronized void setGainPercent(final int percent) {
        final float newGain = percent / 100.0f;
        if (newGain != this.gainScale) {
            this.gainScale = newGain;
            this.needsRedraw = true;
        }
    }

    /**
     * Opens a capture session; clearing snapshot lets captureSnapshot take one new image for it.
     */
    synchronized void startCapture(final Context ctx, final long sessionId) {
        this.active = true;
        this.finishRequested = false;
        this.snapshot = null;
        this.context = ctx;
        this.sessionId = sessionId;
    }

    synchronized void setSurface(final ScreenBuffer surf) {
        this.surface = surf;
    }

    synchronized void setPoints(final PointSelection pts) {
        this.points = pts;
        this.needsRedraw = true;
    }

    synchronized void onFrame(final WaveStateList frame) {
        // A null frame adds nothing and only redraws the stored history; the load callbacks send
        // null when a round ends in failure.
        if (frame != null) {
            this.history.addFrame(frame);
            if (this.autoScale) {
                // maxValue holds log10 scaled by 65536, so this recovers the peak; a stored 98304
                // (1.5) gives about 31.6.
                float autoMax = (float) Math.pow(10.0, this.history.getMaxValue() / 65536.0);
                // At 20 and above, the gain rises only when the peak passes three times gainScale,
                // and then becomes a third of the peak. Below 20 the limit is twice gainScale and
                // the new gain half the peak. Example: peak 31.6 with gainScale 1 gives
                // round(10.5) = 11, and peak 5 with gainScale 1 gives round(2.5) = 3. Peaks over
                // 1000 are clamped, and the gain never drops here.
                if (autoMax >= 20.0f) {
                    if (autoMax > this.gainScale * 3.0f) {
                        autoMax = Math.min(1000.0f, autoMax);
                        this.gainScale = Math.max(1, Math.round(autoMax / 3.0f));
                        this.needsRedraw = true;
                    }
                } else if (autoMax > this.gainScale * 2.0f) {
                    autoMax = Math.min(1000.0f, autoMax);
                    this.gainScale = Math.max(1, Math.round(autoMax / 2.0f));
                    this.needsRedraw = true;
                }
            }
            // The fast path draws just the new column. A pending change instead replays all stored
            // frames, which already include this one.
            if (!this.needsRedraw) {
                for (int i = 0; i < frame.size(); ++i) {
                    this.drawCurve(frame.getState(i).computeSpectrum());
                }
                this.advance();
            } else {
                this.refresh();
                this.needsRedraw = false;
            }
        } else {
            this.refresh();
        }
        // Capture runs before this frame's row labels and highlight are painted, and commitFrame
        // swaps buffers last.
        this.captureSnapshot();
        this.drawRowLabels();
        this.drawHighlight();
        this.commitFrame();
    }

    synchronized void drawMessage(final String msg) {
        this.resetScroll();
        if (this.surface != null) {
            final int len = msg.length();
            // viewWidth / len is integer division and needs a non-empty message; the size is
            // capped at 26. Centring treats each character as fontSize wide, so 720 pixels and 30
            // characters give size 24 and x 0.
            float fontSize = Math.min(GraphView.viewWidth / len, 26);
            Paint msgPaint = new Paint();
            msgPaint.setColor(Color.GRAY);
            msgPaint.setTextSize(fontSize);
            if (LocalizedText.getInstance() != null) {
                this.surface.getCanvas().drawText(msg, (GraphView.viewWidth - len * fontSize) / 2.0f, 50.0f, msgPaint);
            }
        }
        this.commitFrame();
    }

    /**
     * Night mode draws white on black, day mode black on white. Only the line colour is compared to
     * detect a change.
     */
    synchronized void setNightMode(final boolean nightMode) {
        int fgColor = Color.WHITE;
        int bgColor = Color.BLACK;
        if (!nightMode) {
            fgColor = Color.BLACK;
            bgColor = Color.WHITE;
        }
        if (this.linePaint.getColor() != fgColor) {
            this.needsRedraw = true;
            this.linePaint.setColor(fgColor);
            this.textPaint.setColor(fgColor);
            // boldPaint takes the background colour, which makes the outlines around labels
            // contrast with the text.
            this.boldPaint.setColor(bgColor);
            if (this.surface != null) {
                this.surface.setDarkMode(nightMode);
            }
        }
    }

    synchronized int getRowCount() {
        return this.rowCount;
    }

    synchronized void setSizeMode(final int mode) {
        if (this.sizeMode != mode) {
            if (mode == 20) {
                // Example with viewHeight 800 (base row 80): mode 20 gives 40-pixel rows and 20
                // rows, mode 16 gives 50 pixels and 16 rows, and any other value gives 80 pixels
                // and 10 rows.
                this.rowHeight = GraphView.baseRowHeight / 2.0f;
                this.rowCount = GraphView.viewHeight / (int) this.rowHeight;
                this.textPaint.setTextSize(15.0f);
                this.boldPaint.setTextSize(15.0f);
                this.labelSize = 15.0f;
                this.linePaint.setStrokeWidth(1.2f);
            } else if (mode == 16) {
                this.rowHeight = GraphView.baseRowHeight / 1.6f;
                this.rowCount = GraphView.viewHeight / (int) this.rowHeight;
                this.textPaint.setTextSize(16.0f);
                this.boldPaint.setTextSize(16.0f);
                this.labelSize = 16.0f;
                this.linePaint.setStrokeWidth(1.3f);
            } else {
                this.rowHeight = GraphView.baseRowHeight;
                this.rowCount = GraphView.viewHeight / (int) this.rowHeight;
                this.textPaint.setTextSize(24.0f);
                this.boldPaint.setTextSize(24.0f);
                this.labelSize = 24.0f;
                this.linePaint.setStrokeWidth(1.5f);
            }
            this.sizeMode = mode;
            this.needsRedraw = true;
        }
    }

    synchronized void setAutoScale(final boolean enabled) {
        this.autoScale = enabled;
        // The gain restarts at 1 whether auto scale is turned on or off, and onFrame raises it
        // from there.
        this.gainScale = 1.0f;
        this.needsRedraw = true;
    }

    synchronized void resetScroll() {
        if (this.surface != null) {
            this.surface.clearFront();
        }
        this.scrollX = 0.0f;
        this.waveY = 0.0f;
        if (this.points != null) {
            // Leaves a left margin for the row names; an average of 5 characters with labelSize 24
            // starts the plot at x 120.
            this.scrollX = this.points.getAverageNameLength() * this.labelSize;
        }
    }

    synchronized void setHighlightRow(final int row) {
        // points must be set. A negative row is stored as is and, like -1, shows no highlight.
        if (row < this.points.size()) {
            this.highlightRow = row;
        } else {
            this.highlightRow = -1;
        }
    }

    synchronized void resetHistory() {
        // A fresh history also drops the peak that auto scale uses.
        this.history = new FrameHistory();
        this.resetScroll();
    }

    void showTouchHint() {
        LocalizedText lt = LocalizedText.getInstance();
        if (lt != null) {
            this.drawMessage(lt.getString(R.string.touch_to_select_point));
        }
    }

    void showAutoWaveHint() {
        LocalizedText lt = LocalizedText.getInstance();
        if (lt != null) {
            this.drawMessage(lt.getString(R.string.auto_wave_add_mode));
        }
    }

    synchronized void requestFinish() {
        // Ignored outside a capture session; once set, it lets captureSnapshot fire before the
        // right edge is reached.
        if (this.active) {
            this.finishRequested = true;
        }
    }

    synchronized boolean isActive() {
        return this.active;
    }
}
