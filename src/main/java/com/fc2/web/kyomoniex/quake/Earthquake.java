/*
 * Builds and maintains one earthquake event from per-area intensity readings held in 16.16 fixed
 * point: an instance is filled either from an EEW message by create, or from frame scans where
 * readFrame feeds applyObservation and readPoints feeds applyReading. isNewEvent decides whether a
 * fresh instance continues the previous one, using a time window, area overlap or adjacency and
 * the distance between peak areas, and it sets the areaCounted flags on the fresh one. recalculate
 * prunes unconfirmed areas and points and re-derives the maximum and epicentre. The merge and copy
 * methods fold another instance in by OR-ing flags and keeping maxima. All state sits in public
 * arrays sized 65 areas or MapData.prefectureCount points.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 地震オブジェクト
 */
public class Earthquake {
	/**
	 * -1.5 in 16.16 fixed point (-98304); markAboveThreshold and markAgainst count only areas at
	 * or above it.
	 */
	public final int floorLevel = toFixed(-1.5);

	/** 検知あるとき true */
	public boolean detected = false;
	/** 実報告あるとき true */
	public boolean reported = false;
	/**
	 * Largest getReportCount seen among the observations passed to applyObservation.
	 */
	public int reportCount = 0;


	/** 最大震度 <<16 */
	public int maxPga = intToFixed(-2);
	/** 最大震度観測域 */
	public int maxArea = -1;

	public int pgaBase = intToFixed(-2);
	/** 今まで観測した最大震度 */
	public int maxPgaSeen = intToFixed(-2);

	/** 地域の実報告震度あるとき true */
	public boolean[] reportedArea = new boolean[65];
	/** 地域の地震検知ときtrue */
	public boolean[] detectedArea = new boolean[65];
	/** 地域ごとの震度 <<16 */
	public int[] areaPga = new int[65];

	/**
	 * Set only by markAboveThreshold and markAgainst, which also add one to maxCount for each
	 * flagged area.
	 */
	public boolean[] areaCounted = new boolean[65];
	public int maxCount = 0;

	/** true:気象庁震度設定済み */
	public boolean hasJma = false;

	/** 最大値の気象庁震度 */
	public int maxJma = intToFixed(-2);

	/**
	 * jmaChanged and jmaUpdated are raised by applyReading; mergeFrom recomputes both from class
	 * comparisons with the merged event.
	 */
	public boolean jmaChanged = false;
	public boolean jmaUpdated = false;
	/**
	 * Set on the candidate by isNewEvent to its verdict; a later isNewEvent reads it to force a
	 * split when two events share the same eventTime.
	 */
	public boolean lastChanged = false;

	/** 最大震度のクラスインデクス */
	public int maxClass = -2;

	/**
	 * Set by exchangeMax when this event's class beats the base, and by demoQuake when a demo
	 * starts.
	 */
	public boolean updated = false;

	/** 実報告震度地点[a] */
	public boolean[] reportedPoints = new boolean[MapData.prefectureCount];
	/** 検知地点[a] */
	public boolean[] detectedPoints = new boolean[MapData.prefectureCount];
	/** 地点ごとの震度 <<16 */
	public int[] pointPga = new int[MapData.prefectureCount];
	/**
	 * Starts at -3, one step below the other defaults, so any reading that applyReading accepts
	 * (at least -2) raises it.
	 */
	public int[] pointJma = new int[MapData.prefectureCount];
	/** 震度更新可支配地点[a] */
	public boolean[] pointUpdated = new boolean[MapData.prefectureCount];
	/**
	 * Counts and area lists are filled by collectAreas from reported areas and feed areaScore and
	 * the TweetMap built in createAlert.
	 */
	public int strongCount = 0;
	public int midCount = 0;
	public int weakCount = 0;
	public int layerCount = 8;
	public ArrayList midAreas = new ArrayList<>();
	public ArrayList strongAreas = new ArrayList<>();
	public ArrayList weakAreas = new ArrayList<>();

	/**
	 * Built by createAlert; copyFrom shares the same reference instead of building a new one.
	 */
	public TweetMap alert = null;
	public boolean verified = false;

	/** 取り消し報 */
	public boolean cancelled = false;
	public boolean held = false;


	/** 緊急地震速報のとき true */
	public boolean lastEew = false;


	public int epiX = 0;
	public int epiY = 0;
	public boolean pgaWarned = false;

	public boolean areaCancelled = false;

	/**
	 * eventTime and receiveTime move with each update (setTime, copyTimes, demoQuake), while
	 * originTime is changed separately by setTime, copyOrigin and mergeFrom.
	 */
	public long eventTime;
	/** 発生時刻 */
	public long originTime;
	/** 受信時刻 */
	public long receiveTime;

	/**
	 * cells holds one TrackedReport per area, whose seen set gathers RegionKeys around the
	 * epicentre. cellValues maps RegionKey to an Integer intensity. A non-null cluster lets
	 * detection-only areas count as part of the event.
	 */
	public TrackedReport[] cells = null;
	public HashMap cellValues = null;
	public HoleDetector cluster = null;

	public AreaReport leadObservation = null;
	/**
	 * isNewEvent treats a candidate more than this many milliseconds after eventTime as a new
	 * event.
	 */
	final long windowMillis = 60000L;

	/**
	 * Areas and points start at -2 (fixed), and point JMA values start at -3, so that any real
	 * value compares higher in the max updates.
	 */
	Earthquake() {
		cells = new TrackedReport[65];
		for (int i = 0; i < 65; i++) {
			areaPga[i] = intToFixed(-2);
			reportedArea[i] = false;
			detectedArea[i] = false;
			cells[i] = new TrackedReport(this);
		}
		for (int i = 0; i < MapData.prefectureCount; i++) {
			reportedPoints[i] = false;
			detectedPoints[i] = false;
			pointPga[i] = intToFixed(-2);
			pointJma[i] = intToFixed(-3);
			pointUpdated[i] = false;
		}

	}

	/**
	 * Truncates toward zero after scaling by 65536, e.g. -1.5 becomes -98304 and -1.7 becomes
	 * -111411.
	 */
	private static int toFixed(double value) {
		return (int) (value * 65536L);
	}

	/**
	 * Converts back to a real value rounded to two decimals, e.g. 98304 gives "1.5".
	 */
	private String formatFixed(int intValue) {
		return String.valueOf(Math.round(intValue / 65536.0 * 100.0) / 100.0);
	}

	/**
	 * Folds one area's evaluated report into the event: flags are OR-ed, area values are
	 * overwritten, point values keep their maximum, and the epicentre follows the strongest
	 * report. The leadObservation test compares against maxPga before this method raises it.
	 */
	private void applyObservation(AreaReport areaReport) {

		// leadObservation を設定
		if (areaReport.evaluateReport() || !reported && areaReport.evaluateDetect() && maxPga < areaReport.pga) {
			leadObservation = areaReport;
		}

		this.detected = this.detected || areaReport.evaluateDetect();
		this.reported = this.reported || areaReport.evaluateReport();
		reportCount = Math.max(reportCount, areaReport.getReportCount());

		// These per-area values are assigned, not OR-ed, so the latest report for an area replaces
		// the earlier one.
		reportedArea[areaReport.area] = areaReport.evaluateReport();
		detectedArea[areaReport.area] = areaReport.evaluateDetect();
		// この地域のみの震度に注意
		areaPga[areaReport.area] = areaReport.pga;

		// 支配地点の震度更新
		for (int i = 0; i < MapData.prefectureCount; i++) {
			if (pointPga[i] < areaReport.prefMax[i]) {
				pointPga[i] = areaReport.prefMax[i];
			}
		}
		for (int i = 0; i < 4; i++) {
			final int pref = MapData.getZone(areaReport.area, i);
			reportedPoints[pref] = reportedPoints[pref] | areaReport.evaluateReport();
			detectedPoints[pref] = detectedPoints[pref] | areaReport.evaluateDetect();
		}
		// 最大震度とそのときの震源地の設定(地中も使う)
		if (areaReport.evaluateReport() || areaReport.evaluateDetect()) {
			if (maxPga < areaReport.pga) {
				maxPga = areaReport.pga;
				maxClass = IntensityScale.toScaleIndex(areaReport.pga);
				epiX = areaReport.maxX;
				epiY = areaReport.maxY;
				maxArea = areaReport.area;

				for (int j = -1; j <= (1); j++) {
					for (int m = -1; m <= (1); m++) {
						RegionKey k = MapData.findLocation(epiX + m, epiY + j, false);
						cells[areaReport.area].seen.add(k);
					}
				}
			} else if (maxPga == areaReport.pga) {

				for (int j = -1; j <= (1); j++) {
					for (int m = -1; m <= (1); m++) {
						RegionKey k = MapData.findLocation(epiX + m, epiY + j, false);
						cells[areaReport.area].seen.add(k);
					}
				}
			}
		}

		pgaWarned |= areaReport.singleRedDetected;

		areaCancelled |= areaReport.singleRedCancelled;
	}

	/**
	 * Appends origin and event clock times, the maximum as a two-decimal value, the peak area with
	 * its zone names when one exists, and maxCount.
	 */
	private void appendSummary(StringBuilder sb) {
		sb.append(' ');
		sb.append(EewClock.formatHms(originTime));
		sb.append(' ');
		sb.append(EewClock.formatHms(eventTime));
		sb.append(' ');
		sb.append(formatFixed(maxPga));
		sb.append(" (area=");
		sb.append(maxArea);
		sb.append(' ');
		if (maxArea >= 0) {
			sb.append(MapData.getZoneNames(maxArea));
		}
		sb.append(')');
		sb.append(" maxCnt=");
		sb.append(maxCount);
	}

	/**
	 * Appends prefecture names for the true entries as a comma list, e.g. "[A,B]"; no true entry
	 * gives "[]".
	 */
	private void appendFlags(StringBuilder sb, boolean[] values) {
		sb.append('[');
		boolean first = true;
		for (int i = 0; i < values.length; i++) {
			if (values[i]) {
				if (!first) {
					sb.append(',');
				}
				sb.append(MapData.getPrefecture(i));
				first = false;
			}
		}
		sb.append(']');
	}

	/**
	 * Shifts into 16.16 fixed point, e.g. -2 becomes -131072.
	 */
	private static int intToFixed(int intValue) {
		return intValue << 16;
	}

	/**
	 * Builds an event directly from an EEW message: every listed area and its zone points are
	 * marked reported at 0, and the message's intensity and scale become the maxima. The clock
	 * times and the alert are set only when PlaybackMode.listener exists; otherwise alert stays
	 * null and the image position step is skipped.
	 */
	public static Earthquake create(EewInfo msg) {
		int x;
		Earthquake eq = new Earthquake();
		ArrayList list = BoardIndex.cellsFor(msg.getGridLocator());
		eq.lastEew = true;
		eq.detected = true;
		eq.reported = true;
		eq.maxPga = msg.intensity;					// PGA値をセット
		eq.maxClass = msg.scale;
		if (list != null) {
			Iterator itr = list.iterator();
			while (itr.hasNext()) {
				int id = ((Integer) itr.next()).intValue();
				eq.reportedArea[id] = true;
				eq.areaPga[id] = intToFixed(0);
				for (int i = 0; i < 4; i++) {
					x = MapData.getZone(id, i);
					if (x >= 0) {
						eq.pointPga[x] = intToFixed(0);
						eq.reportedPoints[x] = true;
					}
				}
			}
		}
		long now = EewClock.estimateNow();
		if (PlaybackMode.listener != null) {
			EewSource source = PlaybackMode.listener.getSource();

			eq.setTime(source.getOffsetTime(now));
			// collectAreas has not run on this new instance, so all counts and lists are empty and
			// the alert priority is 0.
			eq.createAlert(source.buildAcmapSUrl(now), source.isTypeThree());
		}

		if (EewHub.isImageTweetOn()) {
			if (eq.alert != null) {
				eq.alert.setPosition(msg.latitude, msg.longitude);
			}
		}
		eq.epiX = msg.locX;
		eq.epiY = msg.locY;
		return eq;
	}

	/**
	 * Lists the RegionKeys of every area's seen set under 地表, then, when a cluster has samples,
	 * the cluster's keys under 地中.
	 */
	private void appendCells(StringBuilder sb) {
		Iterator it;
		if (cells != null) {
			sb.append(" 地表=[");
			boolean first = true;
			for (TrackedReport cell : cells) {
				it = cell.seen.iterator();
				while (it.hasNext()) {
					RegionKey key = ((RegionKey) it.next());
					if (!first) {
						sb.append(',');
					}
					sb.append(key.describe());
					first = false;
				}
			}
			sb.append(']');
		}
		if (hasCluster()) {
			if (cluster.samples != null) {
				sb.append(" 地中=[");
				boolean first = true;
				it = cluster.samples.iterator();
				while (it.hasNext()) {
					RegionKey key = ((RegionKey) it.next());
					if (!first) {
						sb.append(',');
					}
					sb.append(key.describe());
					first = false;
				}
				sb.append(']');
			}
		}
	}

	/**
	 * Used when the candidate starts a new event: each area at or above floorLevel is flagged and
	 * counted.
	 */
	private void markAboveThreshold() {
		for (int i = 0; i < 65; i++) {
			if (areaPga[i] >= floorLevel) {
				areaCounted[i] = true;
				maxCount++;
			} else {
				areaCounted[i] = false;
			}
		}
	}

	/**
	 * Used when the candidate continues other: an area counts only if it is not below other's
	 * value and is at or above floorLevel, e.g. other -1.0 and this -0.5 counts, while this -1.6
	 * does not.
	 */
	private void markAgainst(Earthquake other) {
		for (int i = 0; i < 65; i++) {
			if (other.areaPga[i] <= areaPga[i] && areaPga[i] >= floorLevel) {
				areaCounted[i] = true;
				maxCount++;
			} else {
				areaCounted[i] = false;
			}
		}
	}

	/**
	 * Sorts reported areas into three bands by the IntensityScale thresholds. Counts are reset
	 * first, but the lists are appended to. Weak areas are notified inside the loop, and mid then
	 * strong areas afterwards.
	 */
	public void collectAreas() {
		strongCount = 0;
		midCount = 0;
		weakCount = 0;
		for (int i = 0; i < 65; i++) {
			if (reportedArea[i]) {
				if (areaPga[i] >= IntensityScale.fixedLog30) {
					strongAreas.add(Integer.valueOf(i));
					strongCount++;
				} else if (areaPga[i] >= IntensityScale.fixedLog1_5) {
					midAreas.add(Integer.valueOf(i));
					midCount++;
				} else {
					weakAreas.add(Integer.valueOf(i));
					weakCount++;
					if (EewHub.isDetectionBoxShown()) {
						EewHub.notifyWeakArea(i);
					}
				}
			}
		}
		if (EewHub.isDetectionBoxShown()) {
			int i;
			for (i = 0; i < midAreas.size(); i++) {
				EewHub.notifyMidArea(((Integer) midAreas.get(i)).intValue());
			}
			for (i = 0; i < strongAreas.size(); i++) {
				EewHub.notifyStrongArea(((Integer) strongAreas.get(i)).intValue());
			}
		}
	}

	/**
	 * Readings whose base maximum is below -1.7 are ignored. Otherwise maxJma and pointJma keep
	 * maxima, a point counts as updated only when its value is at least -2, and putAll replaces
	 * cellValues entries that have the same key.
	 */
	public void applyReading(int id, AreaIntensityAnalyzer analyzer) {
		final int floor = toFixed(-1.7);

		int jmaPga = analyzer.baseMax;
		int[] pointMax = analyzer.areaMax;
		if (jmaPga >= floor) {

			if (maxJma < jmaPga) {
				maxJma = jmaPga;
			}
			hasJma = true;
			jmaChanged = true;

			jmaUpdated = true;
			// 支配PGA地点の設定
			for (int i = 0; i < pointMax.length; i++) {
				if (pointMax[i] >= intToFixed(-2)) {
					pointUpdated[i] = true;
					if (pointJma[i] < pointMax[i]) {
						pointJma[i] = pointMax[i];
					}
				}
			}
			if (cellValues == null) {
				cellValues = new HashMap();
			}
			if (analyzer.pointIntensities != null) {
				cellValues.putAll(analyzer.pointIntensities);
			}
		}
	}

	public void setTime(long time) {
		this.eventTime = time;
		this.originTime = time;
		this.receiveTime = EewClock.currentTime.get();
	}

	public void updateMaxPga(EewInfo msg) {
		if (maxPga < msg.intensity) {
			maxPga = msg.intensity;
		}
	}

	/**
	 * Analyses every area of the frame. maxPgaSeen tracks the raw observation before evaluation.
	 * The pixel-map refinement runs unless low sensitivity is on. Only reports that detect, report
	 * or cancel are applied, and the slot advances once per frame.
	 */
	public void readFrame(ValueMapper frame) {
		AreaAcmapAnalyzer analyzer;
		AreaReport report;
		for (int i = 0; i < 65; i++) {
			analyzer = AreaAcmapAnalyzer.analyze(frame, i);
			AreaReport observation = analyzer.report;
			if (observation.pga > maxPgaSeen) {
				maxPgaSeen = observation.pga;
			}
			report = analyzer.acmap.evaluate(i, observation);
			if (!EewHub.isLowSensitivity()) {
				report = analyzer.pixelMap.compute().calculate(report);
			}
			if (report.evaluateReport() || report.evaluateDetect() || report.singleRedCancelled) {
				applyObservation(report);
			}
		}

		SlotStats.advanceSlot();
	}

	/**
	 * The priority comes from whatever counts collectAreas last left.
	 */
	public void createAlert(String from, boolean finished) {
		int pri = areaScore();
		alert = new TweetMap(pri, maxPga, from, strongAreas, midAreas, weakAreas);
		alert.timestamp = eventTime;
		if (finished) {
			alert.done = true;
		}
	}

	/**
	 * Decides whether next is a new event rather than a continuation of this one. It also marks
	 * next's counted areas and sets next.lastChanged. Outside the window (deltaTime above 60000
	 * ms, or at most -1000 ms) the answer stays true.
	 */
	public boolean isNewEvent(Earthquake next) {
		boolean newQuake = true;
		boolean differentArea = false;
		long deltaTime = next.eventTime - eventTime;
		int distance = 0;

		if (windowMillis >= deltaTime && deltaTime > -1000L) {
			boolean areaOverlap = false;
			for (int i = 0; i < 65; i++) {
				// An area of next overlaps when the same area, or one of its neighbours, is
				// reported (or detected, when a cluster exists) in this event.
				if ((next.reportedArea[i]) || (next.hasCluster() && next.detectedArea[i])) {
					if ((reportedArea[i]) || (hasCluster() && detectedArea[i])) {
						areaOverlap = true;
						break;
					} else {
						ArrayList list = MapData.nodes[i].neighbors;
						Iterator itr = list.iterator();
						while (itr.hasNext()) {
							int id = ((Integer) itr.next()).intValue();
							if ((reportedArea[id]) || (hasCluster() && detectedArea[id])) {
								areaOverlap = true;
								break;
							}
						}
					}
					if (areaOverlap) {
						break;
					}
				}
			}
			boolean sameAreaMaxPga = true;
			// The distance check applies only when next's peak area is outside this event. For
			// example, a difference of 222 on one axis gives 49284/288 = 171 > 169, which splits
			// the events if next's maximum is not smaller, while 221 gives 169 and does not split.
			if (next.maxArea >= 0 && maxArea >= 0) {
				if ((!reportedArea[next.maxArea]) && ((!hasCluster()) || (!detectedArea[next.maxArea]))) {
					FixedPoint p1 = FixedPoint.of(MapData.nodes[maxArea].x, MapData.nodes[maxArea].y);
					FixedPoint p2 = FixedPoint.of(
						MapData.nodes[next.maxArea].x,MapData.nodes[next.maxArea].y);
					int deltaX = (p1.getX() - p2.getX());
					int deltaY = (p1.getY() - p2.getY());
					distance = (deltaX * deltaX + deltaY * deltaY) / (144 * 2);
					if ((distance > 13*13) && (maxPga <= next.maxPga)) {
						sameAreaMaxPga = false;
					} else {
						sameAreaMaxPga = true;
					}
				}
			}
			// The split happens when there is no overlap, the peaks are far apart, or the previous
			// candidate changed at the same instant. It never happens while this event came from
			// an EEW.
			if (((!areaOverlap) || (!sameAreaMaxPga) || (lastChanged && deltaTime==0)) && (!lastEew)) {
				differentArea = true;
			}
			if (differentArea) {
				StringBuilder sb = new StringBuilder();
				sb.append("compareNewEarthQuake(): 新規 " + (next.lastEew ? "EEW " : "")
					+ ", 直前と異なる地域");
				sb.append(" (areaOverlap=");
				sb.append(areaOverlap);
				sb.append(", maxPGAinSameArea=");
				sb.append(sameAreaMaxPga);
				if (lastEew) {
					sb.append(", lastEEW=true");
				}
				sb.append(")");
				if (areaOverlap) {
					if (!sameAreaMaxPga) {
						sb.append("、同時刻だが、別地域で地震発生(dist=" + distance + ")");
					}
				}
				sb.append(" 前回:");
				if (reported) {
					sb.append("report=");
					appendFlags(sb, reportedPoints);

				} else if (detected) {
					sb.append("detect=");
					appendFlags(sb, detectedPoints);
				} else {
					sb.append("[]");
				}
				sb.append(" 今回:");
				if (next.reported) {
					sb.append("report=");
					appendFlags(sb, next.reportedPoints);
				} else if (next.detected) {
					sb.append("detect=");
					appendFlags(sb, next.detectedPoints);
				} else {
					sb.append("[]");
				}
				EewHub.notifyPair("kyomoniex", sb.toString());
			}
			newQuake = differentArea;
		} else {
			EewHub.notifyPair("kyomoniex", "compareNewEarthQuake(): 新規 " +
				 (next.lastEew ? "EEW " : "") + ", 前回から1分以上経過, 前回時刻=" +
				EewClock.formatHms(eventTime));
		}
		if (newQuake) {
			next.markAboveThreshold();
		} else {
			next.markAgainst(this); // 比較対象の大きい値のみ有効
		}
		next.lastChanged = newQuake;
		return newQuake;
	}

	/**
	 * Sends the confirmed maximum once something is reported, otherwise the largest raw value seen
	 * in frames.
	 */
	public void reportMaxPga() {
		if (reported) {
			EewHub.notifyThreshold(maxPga);
		} else {
			EewHub.notifyThreshold(maxPgaSeen);
		}
	}

	/**
	 * Copies areas, points, times and maxima element by element. Seen sets are unioned into this
	 * event's sets, and alert and cluster are shared by reference.
	 */
	public void copyFrom(Earthquake src) {
		int i;
		for (i = 0; i < 65; i++) {
			areaPga[i] = src.areaPga[i];
			reportedArea[i] = src.reportedArea[i];
			detectedArea[i] = src.detectedArea[i];
			if (src.cells[i].seen != null) {
				cells[i].seen.addAll(src.cells[i].seen);
			}
		}
		for (i = 0; i < MapData.prefectureCount; i++) {
			pointPga[i] = src.pointPga[i];
			reportedPoints[i] = src.reportedPoints[i];
			detectedPoints[i] = src.detectedPoints[i];
		}
		this.eventTime = src.eventTime;
		this.originTime = src.originTime;
		this.receiveTime = src.receiveTime;
		this.maxPga = src.maxPga;
		this.maxArea = src.maxArea;
		this.maxClass = src.maxClass;
		this.alert = src.alert;
		this.lastEew = src.lastEew;
		this.epiX = src.epiX;
		this.epiY = src.epiY;
		this.cluster = src.cluster;
	}

	/**
	 * Full analysis runs only for reported areas, or detected areas when a cluster exists; every
	 * other area gets an empty analyzer so applyReading still runs for all 65.
	 */
	public void readPoints(ValueMapper frame) {
		AreaIntensityAnalyzer analyzer;
		for (int i = 0; i < 65; i++) {
			if ((reportedArea[i]) || (detectedArea[i] && hasCluster())) {
				analyzer = AreaIntensityAnalyzer.analyze(frame, i);
			} else {
				analyzer = AreaIntensityAnalyzer.createEmpty();
			}
			applyReading(i, analyzer);
		}
	}

	/**
	 * In the reported branch, it keeps only reported areas and points, picks the strongest area
	 * (ties keep the lower index), and clears seen sets of weaker areas. In the detection branch,
	 * points must also be active in the cluster, and areas need one surviving zone point. The
	 * epicentre is the mean of the peak area's seen keys.
	 */
	public void recalculate() {
		int x;
		int xSum = 0;
		int ySum = 0;
		int count = 0;
		int pga_new = intToFixed(-2);
		if (reported) {
			maxArea = -1;
			for (int i = 0; i < 65; i++) {
				if (reportedArea[i]) {

					if (pga_new < areaPga[i] || maxArea == -1) {
						pga_new = areaPga[i];
						maxArea = i;
					}
				} else {
					areaPga[i] = intToFixed(-2);
					detectedArea[i] = false;
				}
			}
			if (cells != null) {
				for (int i = 0; i < 65; i++) {
					// Areas equal to the peak keep their seen sets; only strictly weaker ones are
					// cleared.
					if (areaPga[i] < pga_new && cells[i].seen != null && !cells[i].seen.isEmpty()) {
						cells[i].seen.clear();
					}
				}
			}
			if (maxArea >= 0) {
				Iterator itr = cells[maxArea].seen.iterator();
				while (itr.hasNext()) {
					RegionKey k = ((RegionKey) itr.next());
					xSum += k.getRowIndex();
					ySum += k.getColIndex();
					count++;
				}
				// Integer mean, e.g. rows 10, 11 and 13 give 34/3 = 11; with no keys the node
				// position offset by 12 is used.
				if (count > 0) {
					epiX = xSum / count;
					epiY = ySum / count;
				} else {
					epiX = MapData.nodes[maxArea].x + 12;
					epiY = MapData.nodes[maxArea].y + 12;
				}
			}
			// 最大震度値更新
			maxPga = intToFixed(-2);
			for (int i = 0; i < MapData.prefectureCount; i++) {
				if (reportedPoints[i]) {
					if (maxPga < pointPga[i]) {
						maxPga = pointPga[i];
					}
				} else {
					pointPga[i] = intToFixed(-2);
					detectedPoints[i] = false;
				}
			}
		} else if (detected && hasCluster()) {
			maxPga = intToFixed(-2);
			for (int i = 0; i < MapData.prefectureCount; i++) {
				if (detectedPoints[i] && cluster.isActive(i)) {
					if (maxPga < pointPga[i]) {
						maxPga = pointPga[i];
					}
				} else {
					pointPga[i] = intToFixed(-2);
					detectedPoints[i] = false;
				}
			}
			pga_new = intToFixed(-2);
			maxArea = -1;
			detected = false;
			for (int i = 0; i < 65; i++) {
				if (detectedArea[i]) {
					boolean ok = false;
					for (int j = 0; j < 4; j++) {
						x = MapData.getZone(i, j);
						if (detectedPoints[x]) {
							ok = true;
							break;
						}
					}
					if (ok) {
						if (pga_new < areaPga[i] || maxArea == -1) {
							pga_new = areaPga[i];
							maxArea = i;
						}
						detected = true;
						continue;
					}
				}
				areaPga[i] = intToFixed(-2);
				detectedArea[i] = false;
				if (cells != null && cells[i].seen != null && !cells[i].seen.isEmpty()) {
					cells[i].seen.clear();
				}
			}

			// When no detected area survives, the cluster is dropped, so later calls treat the
			// event as detection-free.
			if (!detected) {
				cluster = null;
			}
			if (maxArea >= 0) {
				Iterator itr = cells[maxArea].seen.iterator();
				while (itr.hasNext()) {
					RegionKey k = ((RegionKey) itr.next());
					xSum += k.getRowIndex();
					ySum += k.getColIndex();
					count++;
				}
				if (count > 0) {
					epiX = xSum / count;
					epiY = ySum / count;
				} else {
					epiX = MapData.nodes[maxArea].x + 12;
					epiY = MapData.nodes[maxArea].y + 12;
				}
			}
		}
	}

	/**
	 * Keeps each area's higher value and unions the seen sets; flags and points are untouched.
	 */
	public void mergeCells(Earthquake neo) {
		for (int i = 0; i < 65; i++) {
			if (areaPga[i] < neo.areaPga[i]) {
				areaPga[i] = neo.areaPga[i];
			}
			if (neo.cells[i].seen != null) {
				cells[i].seen.addAll(neo.cells[i].seen);
			}
		}
	}

	/**
	 * ORs the area flags, unions the seen sets, and adopts neo's cluster only when it has one.
	 */
	public void mergeDetect(Earthquake neo) {
		for (int i = 0; i < 65; i++) {
			reportedArea[i] |= neo.reportedArea[i];
			detectedArea[i] |= neo.detectedArea[i];
			if (neo.cells[i].seen != null) {
				cells[i].seen.addAll(neo.cells[i].seen);
			}
		}
		if (neo.hasCluster()) {
			cluster = neo.cluster;
		}
	}

	public boolean hasCluster() {
		return cluster != null;
	}
	
	/**
	 * Weighted area count, e.g. 1 strong, 2 mid and 3 weak give 15+10+3 = 28.
	 */
	public int areaScore() {
		return strongCount*15+midCount*5+weakCount;
	}

	/**
	 * originTime is left alone here; copyOrigin moves it separately.
	 */
	public void copyTimes(Earthquake neo) {
		eventTime = neo.eventTime;
		receiveTime = neo.receiveTime; 
	}

	/**
	 * Logs comma-separated maxima and band counts, ending with maxJma when a JMA value exists or
	 * "PGAAlert" otherwise.
	 */
	public void logSummary() {
		if (hasJma) {
			EewHub.notifyPair("kyomoniex", ",maxPGA=,"+formatFixed(maxPga)+",area=,"
				+strongCount +","+midCount +","+weakCount +",maxJma=,"+formatFixed(maxJma));
		} else {
			EewHub.notifyPair("kyomoniex", ",maxPGA=,"+formatFixed(maxPga)+",area=,"
				+strongCount +","+midCount +","+weakCount +",PGAAlert");
		}
	}

	public void copyOrigin(Earthquake arrival) {
		originTime = arrival.originTime;
	}
	
	// demo quake
	static long demoStart, demoLast;
	/**
	 * Demo state is static, so it is shared by every instance across calls.
	 */
	static int demoArea;
	static int demoPga = toFixed(-2), demoJma = toFixed(-3);

	/**
	 * Simulates a quake. A new one starts only when the previous has decayed to -1.3 or below, at
	 * least 60 s have passed, and the random area differs from the last one. Otherwise a running
	 * demo loses 0.2 per call, and calls while idle return early.
	 */
	public void demoQuake() {
		long now = PlaybackMode.listener.toPlaybackTime(EewClock.currentTime.get());
		int area = (int) (Math.random() * 65);

		if (demoPga <= toFixed(-1.3)) {
			if (now - demoLast > 1 * 60 * 1000 && demoArea != area) {
				demoStart = now;
				demoLast = now;
				demoArea = area;
				lastChanged = true;
				demoPga = toFixed(Math.random() * 3.5 - 0.5);
				updated = true;
				maxCount = 1;
				// demoPga is fixed point, so dividing by 32768 gives twice its real value; e.g. a
				// real value of 2.0 gives 4, plus noise in [-0.5, 0.5).
				demoJma = toFixed(demoPga * (1.0d / (1024 * 32)) + Math.random() * 1.0d - 0.5);
				jmaChanged = true;
				jmaUpdated = true;
				EewHub.notifyPair("kyomoniex", "DEMO MODE NEW EARTHQUAKE, Area=" + demoArea + //
					", maxPGA=" + Math.round(demoPga / 65536.0 * 100.0) / 100.0 + //
					", jmaInt=" + Math.round(demoJma / 65536.0 * 100.0) / 100.0);
			} else {
				return;
			}
		} else {
			demoLast = now;
			originTime = demoStart;
			demoPga -= toFixed(0.2);
			demoJma -= toFixed(0.2);
		}
		// 地震時刻初期化
		this.eventTime = now;
		this.receiveTime = this.eventTime;
		// 最大震度初期化
		maxPga = demoPga;
		maxJma = demoJma;
		maxClass = IntensityScale.toScaleIndex(maxPga);
		// 震度初期化
		int range = 0;
		// 地震が起こったとみなされる範囲
		if ((demoPga > intToFixed(0)) || ((demoPga > intToFixed(-1)) && (Math.random() > 0.5))) {
			reported = true;
			hasJma = true;
			// One ring per 2 s elapsed since originTime, e.g. 10 s gives 5 rings.
			range = (int) (eventTime - originTime) / (2 * 1000);
		}
		if (reported) {
			reportedArea[demoArea] = true;
			areaPga[demoArea] = demoPga;
			{
				int pga = demoPga;
				int jma = demoJma;
				int x;
				for (int i = 0; i < 4; i++) {
					x = MapData.getZone(demoArea, i);
					if (x >= 0) {
						pointJma[x] = demoJma;
						pointPga[x] = demoPga;
					}
				}

				// 1ブロック目
				int id = demoArea;
				int delta;
				ArrayList ring = MapData.nodes[id].neighbors;
				for (int n = 0; n < range; n++) {
					ArrayList nextRing = new ArrayList();
					// The step depends on the total range, not the ring index, e.g. range 5 drops
					// 1.0 per ring, and range 12 or more drops 0.3.
					delta = toFixed(Math.max(1.5 - range * 0.1, 0.3));
					pga -= delta;
					jma -= toFixed(0.3);
					for (int i = 0; i < ring.size(); i++) {
						id = ((Integer) ring.get(i)).intValue();
						// nextRing may list an area twice; the reportedArea check skips it once
						// set.
						if (!reportedArea[id] && ((pga > intToFixed(0)) || ((pga > intToFixed(-1)) && (Math.random() > 0.5)))) {
							reportedArea[id] = true;
							areaPga[id] = pga;

							for (int k = 0; k < 4; k++) {
								x = MapData.getZone(id, k);
								if (x >= 0) {
									pointJma[x] = Math.max(jma, toFixed(-1.5));
									pointPga[x] = pga;
								}
							}
							ArrayList neighbors = MapData.nodes[id].neighbors;
							for (int l = 0; l < neighbors.size(); l++) {
								int neighbor = ((Integer) neighbors.get(l)).intValue();
								if (!reportedArea[neighbor]) {
									nextRing.add(Integer.valueOf(neighbor));
								}
							}
						}
					}
					ring = nextRing;
				}
			}
		}

	}


	public void mergeNew(Earthquake eq) {
		lastEew |= eq.lastEew;
	}

	/**
	 * Pushes this event's maxima into base. On an equal or lower class the epicentre is taken
	 * back from base and updated becomes false.
	 */
	public void exchangeMax(Earthquake base) {

		// maxArea follows the higher maxPga, while the epicentre follows the higher class, so they
		// can come from different events.
		if (base.maxPga < maxPga) {
			base.maxPga = maxPga;
			base.maxArea = maxArea;
		}
		if (base.maxClass < maxClass) {
			base.maxClass = maxClass;
			base.epiX = epiX;
			base.epiY = epiY;
			updated = true;
		} else {
			epiX = base.epiX;
			epiY = base.epiY;
			updated = false;
		}
	}

	/**
	 * The epicentre is taken only on a higher class, and maxClass itself is not raised.
	 */
	public void takeMaxFrom(Earthquake other) {
		if (maxPga < other.maxPga) {
			maxPga = other.maxPga;
		}
		if (maxClass < other.maxClass) {
			epiX = other.epiX;
			epiY = other.epiY;
		}
	}

	/**
	 * A null argument is ignored.
	 */
	public void mergeFlags(Earthquake other) {
		if (other != null) {
			verified |= other.verified;
			cancelled |= other.cancelled;
		}
	}

	public boolean sameOrigin(Earthquake other) {
		return originTime == other.originTime;
	}
	
	/** 統合地震で更新 */
	public void mergeFrom(Earthquake neo) {
		detected = detected || neo.detected;
		reported = reported || neo.reported;
		hasJma = hasJma || neo.hasJma;
		originTime = neo.originTime;

		if (maxPga < neo.maxPga) {
			maxPga = neo.maxPga;
			epiX = neo.epiX;
			epiY = neo.epiY;
		}
		// True when this event's class exceeds neo's, measured before maxJma is raised.
		jmaChanged = Level.classify(maxJma) > Level.classify(neo.maxJma);
		if (maxJma < neo.maxJma) {
			maxJma = neo.maxJma;
		}
		if (neo.cluster != null) {
			cluster = neo.cluster;
		}
		for (int i = 0; i < 65; i++) {
			reportedArea[i] = reportedArea[i] || neo.reportedArea[i];
			detectedArea[i] = detectedArea[i] || neo.detectedArea[i];
			if (areaPga[i] < neo.areaPga[i]) {
				areaPga[i] = neo.areaPga[i];
			}
		}
		for (int i = 0; i < MapData.prefectureCount; i++) {
			reportedPoints[i] = reportedPoints[i] || neo.reportedPoints[i];
			detectedPoints[i] = detectedPoints[i] || neo.detectedPoints[i];
			if (pointPga[i] < neo.pointPga[i]) {
				pointPga[i] = neo.pointPga[i];
			}
		}
		// Only points at or above this class can raise jmaUpdated, e.g. class 5 with count 3 gives
		// max(1, 5-2) = 3, and with count 0 gives max(1, 75>>5) = 2. A negative class uses neo's
		// class, and class 0 gives 0.
		int offset = EewHub.getCount() - 1;
		int level = Level.classify(maxJma);
		int threshold = 0;
		if (level > 0) {
			if (offset >= 0) {
				threshold = Math.max(1, level - offset);
			} else {
				threshold = Math.max(1, ((level << 4) - level) >> 5);
			}
		} else if (level < 0) {
			threshold = Level.classify(neo.maxJma);
		}

		jmaUpdated = false;
		// pointUpdated compares classes before the point maximum is merged.
		for (int i = 0; i < MapData.prefectureCount; i++) {
			int pointLevel = Level.classify(pointJma[i]);
			pointUpdated[i] = pointLevel >Level.classify(neo.pointJma[i]);
			if (pointLevel >= threshold) {
				jmaUpdated = jmaUpdated || pointUpdated[i];
			}
			if (pointJma[i] < neo.pointJma[i]) {
				pointJma[i] = neo.pointJma[i];
			}
		}
		if (cellValues == null) {
			cellValues = new HashMap();
		}
		// Unlike applyReading's putAll, entries here keep the larger intensity for each key.
		if (neo.cellValues != null) {
			Iterator it = neo.cellValues.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				int a = ((Integer) me.getValue()).intValue();
				RegionKey p = ((RegionKey) me.getKey());
				Integer n = (Integer) cellValues.get(p);
				if (n == null || n.intValue() < a) {
					cellValues.put(p, a);
				}
			}
		}
	}

	/**
	 * Returns an empty string unless the event is reported, or detected with a cluster.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (reported) {
			sb.append("予想震度");
			sb.append(maxClass);
			sb.append(" report");
			appendSummary(sb);
			sb.append(" report=");
			appendFlags(sb, reportedPoints);
			appendCells(sb);
		} else if (detected && hasCluster()) {
			sb.append("予想震度");
			sb.append(maxClass);
			sb.append(" detect&地中");
			appendSummary(sb);
			sb.append(" detect=");
			appendFlags(sb, detectedPoints);
			appendCells(sb);

		} else {
			return "";
		}
		return sb.toString();
	}
}
