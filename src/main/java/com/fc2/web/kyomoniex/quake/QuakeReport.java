/*
 * Holds one earthquake report. It is built either from a live Earthquake by fromAnnouncement or
 * from saved text fields by fromStrings. It carries a per-point level array, a bitmask of updated
 * points and two maps from level to area name to observation points: one built from region keys
 * for display, one from prefecture and region names for speech. The Token methods compare reports
 * by eventId and updateTime. Every text getter goes through buildMessage, which walks levels from
 * the top intensity downward and lists either those area maps or the points bucketed by their
 * level, as EewHub settings decide. getAreaSummary also reads the report passed to setPrevious, so
 * that it speaks only entries that are new since that report.
 */
package com.fc2.web.kyomoniex.quake;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuakeReport implements Token, Serializable {
	/**
	 * Set from the Earthquake originTime. getTime returns it, and the Token tests treat equal
	 * values as the same event.
	 */
	public long eventId;
	/**
	 * Set from eventTime. Among reports of one event it decides the order that isCompatible tests.
	 */
	public long updateTime;
	/**
	 * Bit i set means point i was updated in this report. hasPoint reads it, and only points 0 to
	 * 63 fit.
	 */
	public long pointMask;
	/**
	 * Compared with the EewHub threshold and mapped to a scale index through IntensityScale.
	 */
	public int level;
	public int gridX;
	public int gridY;
	/**
	 * Top level classified by Level. A value below 0 selects the less-than-zero text in
	 * buildMessage.
	 */
	public byte intensity;
	/**
	 * Level per point index. buildMessage buckets only non-negative entries, by their value.
	 */
	public byte[] pointLevels;
	/**
	 * Level, then area name, then set of observation points. When this is null or empty, the text
	 * falls back to the per-point list.
	 */
	public HashMap areasByLevel;
	/**
	 * Same layout as areasByLevel, built from prefecture and region names. Spoken text uses it
	 * when the reading setting is on.
	 */
	public HashMap speechAreasByLevel;
	static Pattern levelEntryPattern;
	static Pattern areaBlockPattern;
	static Pattern areaNamePattern;
	static Pattern areaListPattern;
	private int pendingCount;
	private final int highThreshold;
	private final int lowThreshold;
	public boolean revised;
	private int lastLevel;
	private int defaultLevel;
	/**
	 * Earlier report set through setPrevious. getAreaSummary diffs against it only when the
	 * eventId matches.
	 */
	QuakeReport previous;
	
	static {
		// levelEntryPattern takes a signed level and its body up to the first closing brace.
		// areaBlockPattern takes one "name:[...]" block, and areaNamePattern splits the name from
		// its list. areaListPattern takes each list item, keeping an angle-bracketed item whole
		// even if it holds commas.
		QuakeReport.levelEntryPattern = Pattern.compile("\\s*[{,]\\s*(-?\\d+)\\s*:\\s*([^}]+)\\}");
		QuakeReport.areaBlockPattern = Pattern.compile("\\s*[{,]\\s*([^\\]]+])");
		QuakeReport.areaNamePattern = Pattern.compile("([^:\\s]+)\\s*:\\s*(.+)");
		QuakeReport.areaListPattern = Pattern.compile("\\s*[\\[,]\\s*(<[^>]+>|[^,\\]]+)");
	}
	
	QuakeReport() {
		this.pointMask = 0L;
		this.gridX = 0;
		this.gridY = 0;
		this.pendingCount = 0;
		this.highThreshold = 40;
		this.lowThreshold = 30;
		this.lastLevel = 0;
		this.defaultLevel = 6;
		this.previous = null;
		// Every slot starts at -3, the same value fromStrings stores for the character 'D'.
		this.pointLevels = new byte[MapData.prefectureCount];
		for (int i = 0; i < MapData.prefectureCount; ++i) {
			this.pointLevels[i] = -3;
		}
	}
	
	// Shifts the value into the upper 16 bits.
	private static int toHighBits(final int n) {
		return n << 16;
	}
	
	/**
	 * Copies the event fields, classifies the maximum and each of points 0 to 63, and marks
	 * updated points in pointMask. Each cell whose classified value reaches the lower bound is
	 * filed into both area maps under that value.
	 */
	@SuppressLint("UseSparseArrays")
	public static QuakeReport fromAnnouncement(final Earthquake earthquake) {
		final QuakeReport quakeReport = new QuakeReport();
		quakeReport.eventId = earthquake.originTime;
		quakeReport.updateTime = earthquake.eventTime;
		// toHighBits(0) is 0, so pgaBase is used whenever it is zero or more, and maxPga
		// otherwise.
		if (earthquake.pgaBase >= toHighBits(0)) {
			quakeReport.level = earthquake.pgaBase;
		} else {
			quakeReport.level = earthquake.maxPga;
		}
		quakeReport.gridX = earthquake.epiX;
		quakeReport.gridY = earthquake.epiY;
		quakeReport.intensity = (byte)Level.classify(earthquake.maxJma);
		quakeReport.revised = earthquake.jmaChanged;
		long bit = 1L;
		for (int i = 0; i < 64; ++i) {
			quakeReport.pointLevels[i] = (byte)Level.classify(earthquake.pointJma[i]);
			if (earthquake.pointUpdated[i]) {
				quakeReport.pointMask |= bit;
			}
			bit <<= 1;
		}
		if (quakeReport.areasByLevel == null) {
			quakeReport.areasByLevel = new HashMap();
		}
		if (quakeReport.speechAreasByLevel == null) {
			quakeReport.speechAreasByLevel = new HashMap();
		}
		// Lowest level kept: about half of the top intensity, at least 1.
		final int halfLevel = Math.max(1, (quakeReport.intensity << 4) - quakeReport.intensity >> 5);
		// Shift binds looser than minus, so halfLevel is 15 * intensity / 32 rounded down. For
		// example, intensity 7 gives 105 >> 5 = 3, and intensity 1 gives 0, which is raised to 1.
		// Tops of 0 or below keep cells from 0 or -1 upward instead.
		int minLevel;
		if (quakeReport.intensity <= -1) {
			minLevel = -1;
		} else if (quakeReport.intensity <= 0) {
			minLevel = 0;
		} else {
			minLevel = halfLevel;
		}
		// The get-or-create steps followed by put keep earlier points already filed under the same
		// level and prefecture.
		for (final Map.Entry entry : (Set<Map.Entry>) earthquake.cellValues.entrySet()) {
			final int classify = Level.classify(((Integer) entry.getValue()).intValue());
			if (classify >= minLevel) {
				final RegionKey regionKey = (RegionKey)entry.getKey();
				final String prefName = regionKey.getPrefName();
				final String region = regionKey.getRegion();
				HashMap<String, HashSet<ObservationPoint>> areasByLevel = (HashMap<String, HashSet<ObservationPoint>>) quakeReport.areasByLevel.get(classify);
				HashMap<String, HashSet<ObservationPoint>> speechAreasByLevel = (HashMap<String, HashSet<ObservationPoint>>) quakeReport.speechAreasByLevel.get(classify);
				if (areasByLevel == null) {
					areasByLevel = new HashMap<String, HashSet<ObservationPoint>>();
				}
				if (speechAreasByLevel == null) {
					speechAreasByLevel = new HashMap<String, HashSet<ObservationPoint>>();
				}
				HashSet<ObservationPoint> set = areasByLevel.get(prefName);
				HashSet<ObservationPoint> set2 = speechAreasByLevel.get(prefName);
				if (set == null) {
					set = new HashSet<ObservationPoint>();
				}
				if (set2 == null) {
					set2 = new HashSet<ObservationPoint>();
				}
				set.add(new ObservationPoint(regionKey));
				set2.add(new ObservationPoint(prefName, region));
				areasByLevel.put(prefName, set);
				speechAreasByLevel.put(prefName, set2);
				quakeReport.areasByLevel.put(classify, areasByLevel);
				quakeReport.speechAreasByLevel.put(classify, speechAreasByLevel);
			}
		}
		return quakeReport;
	}
	
	/**
	 * Numeric fields must parse, or a NumberFormatException leaves the method. A null gridX or
	 * gridY keeps 0. A null area string leaves that map null, which buildMessage and toAreaMap
	 * treat as having no area map.
	 */
	public static QuakeReport fromStrings(final String eventId, final String updateTime, final String level, final String intensity, final String revised, final String pointMask, final String pointLevels, final String gridX, final String gridY, final String areasByLevel, final String speechAreasByLevel) {
		final QuakeReport quakeReport = new QuakeReport();
		quakeReport.eventId = Long.parseLong(eventId);
		quakeReport.updateTime = Long.parseLong(updateTime);
		quakeReport.level = Integer.parseInt(level);
		quakeReport.intensity = Byte.parseByte(intensity);
		quakeReport.revised = Boolean.parseBoolean(revised);
		quakeReport.pointMask = Long.parseLong(pointMask);
		if (gridX != null) {
			quakeReport.gridX = Integer.parseInt(gridX);
		}
		if (gridY != null) {
			quakeReport.gridY = Integer.parseInt(gridY);
		}
		// Character i sets slot i: digits give 0 to 9, 'F' gives -1, 'E' gives -2 and 'D' gives
		// -3. Any other character leaves the slot at -3.
		for (int i = 0; i < pointLevels.length(); ++i) {
			final int char1 = pointLevels.charAt(i);
			if (char1 >= 48 && char1 <= 57) {
				quakeReport.pointLevels[i] = (byte)(char1 - 48);
			} else if (char1 == 70) {
				quakeReport.pointLevels[i] = -1;
			} else if (char1 == 69) {
				quakeReport.pointLevels[i] = -2;
			} else if (char1 == 68) {
				quakeReport.pointLevels[i] = -3;
			}
		}
		// Each area string is URL-decoded as UTF-8 before it is parsed.
		try {
			if (areasByLevel != null) {
				quakeReport.areasByLevel = quakeReport.parseLevelMap(URLDecoder.decode(areasByLevel, "UTF-8"));
			}
			if (speechAreasByLevel != null) {
				quakeReport.speechAreasByLevel = quakeReport.parseLevelMap(URLDecoder.decode(speechAreasByLevel, "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException ex) {
			quakeReport.speechAreasByLevel = null;
			quakeReport.areasByLevel = null;
		}
		return quakeReport;
	}
	
	/**
	 * Each level entry becomes a key mapped to its parsed areas, and a repeated level replaces the
	 * earlier one. For example, "{3:{A:[x,y]},2:{B:[z]}}" yields the level 3 body "{A:[x,y]" and,
	 * after skipping the stray brace, the level 2 body "{B:[z]". parseAreas turns those into area
	 * A with points x and y, and area B with point z.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap parseLevelMap(final String s) {
		final HashMap<Integer, HashMap<String, HashSet<ObservationPoint>>> hashMap = new HashMap<Integer, HashMap<String, HashSet<ObservationPoint>>>();
		final Matcher matcher = QuakeReport.levelEntryPattern.matcher(s);
		while (matcher.find()) {
			hashMap.put(Integer.valueOf(matcher.group(1)), this.parseAreas(matcher.group(2)));
		}
		return hashMap;
	}
	
	/**
	 * For the body "{A:[x,<p,q>],B:[y]", the blocks are "A:[x,<p,q>]" and "B:[y]". Area A gets
	 * items "x" and "<p,q>", and area B gets "y". A block with no colon adds nothing, and a
	 * repeated area name replaces the earlier set.
	 */
	private HashMap parseAreas(final String s) {
		final HashMap<String, HashSet<ObservationPoint>> hashMap = new HashMap<String, HashSet<ObservationPoint>>();
		final Matcher matcher = QuakeReport.areaBlockPattern.matcher(s);
		while (matcher.find()) {
			final String group = matcher.group(1);
			final Matcher matcher2 = QuakeReport.areaNamePattern.matcher(group);
			if (matcher2.find()) {
				final String areaName = matcher2.group(1);
				final String pointList = matcher2.group(2);
				final HashSet<ObservationPoint> set = new HashSet<ObservationPoint>();
				// Each item becomes a point built from the area name and the item text, with any
				// angle brackets included.
				for (Matcher matcher3 = QuakeReport.areaListPattern.matcher(pointList); matcher3.find(); set.add(new ObservationPoint(areaName, matcher3.group(1)))) {}
				hashMap.put(areaName, set);
			}
		}
		return hashMap;
	}
	
	/**
	 * Java uses only the low six bits of a long shift count, so n means point n only from 0 to 63.
	 */
	private boolean hasPoint(final int n) {
		return (1L << n & this.pointMask) != 0x0L;
	}
	
	/**
	 * True when both reports share an eventId and the argument has the later updateTime. A call on
	 * the older report, with the newer one as argument, returns true.
	 */
	private boolean isNewerThan(final QuakeReport quakeReport) {
		return this.eventId == quakeReport.eventId && this.updateTime < quakeReport.updateTime;
	}
	
	private boolean isSameEvent(final QuakeReport quakeReport) {
		return this.eventId == quakeReport.eventId;
	}
	
	/**
	 * Exact class comparison, so a subclass instance does not count.
	 */
	public boolean isSameType(final Token token) {
		return token.getClass().equals(QuakeReport.class);
	}
	
	/**
	 * True only for a QuakeReport of the same event whose updateTime is later than this one's.
	 */
	@Override
	public boolean isCompatible(final Token token) {
		return this.isSameType(token) && this.isNewerThan((QuakeReport)token);
	}
	
	@Override
	public boolean isSameKind(final Token token) {
		return this.isSameType(token) && this.isSameEvent((QuakeReport)token);
	}
	
	/**
	 * Tests intensity, not the level field.
	 */
	@Override
	public boolean matchesLevel(final int level) {
		return this.intensity >= level;
	}
	
	@Override
	public long getTime() {
		return this.eventId;
	}
	
	public FixedPoint getLocation() {
		return FixedPoint.of(this.gridX, this.gridY);
	}
	
	@Override
	public boolean isExpired() {
		return false;
	}
	
	/**
	 * True only when level reaches the EewHub threshold and at least one updated point among 0 to
	 * 63 has its prefecture notified.
	 */
	private boolean hasLevelPoint() {
		if (this.level >= EewHub.getThresholdLevel()) {
			for (int i = 0; i < 64; ++i) {
				if (this.hasPoint(i) && EewHub.isPrefectureNotified(i)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * With all Japan, or with no stored location, the point test decides. Without an epicentre
	 * location, points count only when the stored location is adjusted. Otherwise the report is
	 * near when level meets the threshold and the grid distance is within the radius for its
	 * display level; offsets 3 and 4 give a distance of 5.
	 */
	public boolean isNearby() {
		boolean hasLevelPoint = false;
		if (EewHub.isNearbyOnly()) {
			final FixedPoint location = this.getLocation();
			final FixedPoint position = EewHub.getCurrentPosition();
			if (position == null) {
				hasLevelPoint = this.hasLevelPoint();
			} else if (location == null) {
				if (position.adjusted) {
					hasLevelPoint = this.hasLevelPoint();
				}
			} else if (this.level >= EewHub.getThresholdLevel()) {
				final int dx = position.getX() - location.getX();
				final int dy = position.getY() - location.getY();
				if ((float) Math.sqrt(dx * dx + dy * dy) <= IntensityScale.scaledRadius(this.getDisplayLevel())) {
					return true;
				}
			}
		} else {
			hasLevelPoint = this.hasLevelPoint();
		}
		return hasLevelPoint;
	}
	
	/**
	 * Scale index 6 becomes 7 and index 7 becomes 9. Any other index passes through unchanged.
	 */
	public int getDisplayLevel() {
		final int scaleIndex = IntensityScale.toScaleIndex(this.level);
		if (scaleIndex == 6) {
			return 7;
		}
		if (scaleIndex == 7) {
			return 9;
		}
		return scaleIndex;
	}
	
	/**
	 * Without area maps, the result has at most one key. That key is a point built from the first
	 * two updated prefectures whose level is at least intensity, plus gridX and gridY, and it maps
	 * to intensity. With no such prefecture, the result is empty. With area maps, every point that
	 * has coordinates maps to its level. If an equal point appears under two levels, HashMap
	 * iteration order decides which level remains.
	 */
	public HashMap toAreaMap() {
		final HashMap<ObservationPoint, Integer> hashMap = new HashMap<ObservationPoint, Integer>();
		if (this.areasByLevel == null || this.areasByLevel.size() <= 0) {
			int matches = 0;
			String firstPrefecture = null;
			String secondPrefecture = null;
			for (int i = 0; i < 64; ++i) {
				if (this.hasPoint(i) && this.intensity <= this.pointLevels[i]) {
					if (matches == 0) {
						firstPrefecture = MapData.getPrefecture(i);
					} else {
						if (matches != 1) {
							// The third hit ends the scan, so only two names are kept. With a
							// single hit, the second name stays null.
							break;
						}
						secondPrefecture = MapData.getPrefecture(i);
					}
					++matches;
				}
			}
			if (matches > 0) {
				hashMap.put(new ObservationPoint(firstPrefecture, secondPrefecture, this.gridX, this.gridY), (int)this.intensity);
			}
		} else {
			for (final Map.Entry entry : (Set<Map.Entry>) this.areasByLevel.entrySet()) {
				final int intValue = (Integer) entry.getKey();
				final Iterator<Map.Entry> iterator2 = ((HashMap) entry.getValue()).entrySet().iterator();
				while (iterator2.hasNext()) {
					final Iterator<ObservationPoint> iterator3 = ((HashSet<ObservationPoint>)iterator2.next().getValue()).iterator();
					while (iterator3.hasNext()) {
						final ObservationPoint observationPoint = iterator3.next();
						if (observationPoint.hasCoordinates()) {
							hashMap.put(observationPoint, intValue);
						}
					}
				}
			}
		}
		return hashMap;
	}
	
	public int getLevelCode() {
		return IntensityScale.clampLevel(IntensityScale.toScaleIndex(this.level));
	}
	
	public int getIntensity() {
		return this.intensity;
	}
	
	/**
	 * A negative intensity uses the multiplier at index 0.
	 */
	public float getScale() {
		if (this.intensity >= 0) {
			return Level.multipliers[this.intensity];
		}
		return Level.multipliers[0];
	}
	
	/**
	 * Scans every slot, whether or not its mask bit is set, and returns the first index whose
	 * level equals intensity, or -1.
	 */
	public int findPointIndex() {
		for (int i = 0; i < this.pointLevels.length; ++i) {
			if (this.pointLevels[i] == this.intensity) {
				return i;
			}
		}
		return -1;
	}
	
	public void setPrevious(final QuakeReport previous) {
		this.previous = previous;
	}
	
	/**
	 * Returns the entries of current that earlier lacks, in the same level, area and points
	 * layout. Entries are compared through the text key "area,point,level", so a point found at
	 * another level counts as new. Entries that only earlier has are ignored. For example, current
	 * {3: A=[x,y]} and earlier {3: A=[x]} give {3: A=[y]}. Each step is also reported through
	 * EewHub.notifyPair.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap mergeAreaDiffs(final HashMap current, final HashMap earlier) {
		final HashMap<Object,PendingEntry> pending = new HashMap<Object,PendingEntry>();
		for (final Map.Entry entry : (Set<Map.Entry>) current.entrySet()) {
			final int level = (Integer) entry.getKey();
			for (final Map.Entry<String, HashSet<ObservationPoint>> entry2 : ((HashMap<String, HashSet<ObservationPoint>>)entry.getValue()).entrySet()) {
				final String area = entry2.getKey();
				for (final ObservationPoint o : entry2.getValue()) {
					// Points whose string forms are equal share one key, so only one of them is
					// kept.
					final String key = area + "," + o + "," + level;
					EewHub.notifyPair("kyomoniex", "new data=" + key);
					pending.put(key, new PendingEntry(this, area, o, level));
				}
			}
		}
		// A previous report read from strings without area maps has none to match.
		for (final Map.Entry entry3 : (Set<Map.Entry>) (earlier != null ? earlier : new HashMap()).entrySet()) {
			final int level = (Integer) entry3.getKey();
			final Iterator<Map.Entry> iterator3 = ((HashMap) entry3.getValue()).entrySet().iterator();
			while (iterator3.hasNext()) {
				final Map.Entry entry5 = iterator3.next();
				final String area = (String) entry5.getKey();
				for (final ObservationPoint o2 : (HashSet<ObservationPoint>) entry5.getValue()) {
					final String key = area + "," + o2 + "," + level;
					if (pending.get(key) != null) {
						EewHub.notifyPair("kyomoniex", key + " mactched previous data, remove");
						pending.remove(key);
					}
				}
			}
		}
		// Regroups the entries left after the diff by level, then by area.
		final HashMap<Object,HashMap> merged = new HashMap<Object,HashMap>();
		for (final Map.Entry<Object, PendingEntry> entry4 : pending.entrySet()) {
			final String area = entry4.getValue().area;
			final ObservationPoint point = entry4.getValue().point;
			final int level = entry4.getValue().level;
			HashMap<String, HashSet<ObservationPoint>> areas = merged.get(level);
			if (areas == null) {
				areas = new HashMap<String, HashSet<ObservationPoint>>();
			}
			HashSet<ObservationPoint> set = areas.get(area);
			if (set == null) {
				set = new HashSet<ObservationPoint>();
			}
			EewHub.notifyPair("kyomoniex", " new data " + area + "," + point + "," + level);
			set.add(point);
			areas.put(area, set);
			merged.put(level, areas);
		}
		return merged;
	}
	
	/**
	 * zone_line selects the display form: names separated by spaces and INTENSITY labels.
	 * Otherwise names follow COMMA labels, and level labels use the speech variants unless wide is
	 * set. wide labels the first level SEISMIC_INTENSITY. mode sets the lowest level listed and
	 * the cap on names. Each level comes either from the selected area map or from the point
	 * buckets.
	 */
	private StringBuilder buildMessage(boolean zone_line, final int mode, final boolean wide) {
		final StringBuilder sb = new StringBuilder();
		if (this.intensity >= 0) {
			// A bucket's index is the point's own level. Mode 0 takes every point, while other
			// modes take only points whose mask bit is set.
			final LevelBucket[] zoneBuckets = new LevelBucket[Level.labelCount()];
			for (int p = 0; p < 64; ++p) {
				if (mode == 0 || this.hasPoint(p)) {
					final byte ptLv = this.pointLevels[p];
					if (ptLv >= 0) {
						if (zoneBuckets[ptLv] == null) {
							zoneBuckets[ptLv] = new LevelBucket(this);
						}
						zoneBuckets[ptLv].indexes.add(p);
					}
				}
			}
			// Worked bounds for intensity 7 in display form: mode 0 gives max(1, 105 >> 5) = 3, so
			// levels 7 down to 3. Mode 1 and any other mode give 28 / 5 = 5, so 7 down to 5. Mode
			// 2 gives only 7. Mode 3 runs from 6 down to 3, and at intensity 1 it is empty.
			// Without zone_line, the top two levels are listed, with a floor of 1. At intensity 0
			// only level 0 is listed, and mode 3 returns empty text.
			int cur_lv = this.intensity;
			int min_lv;
			if (cur_lv == 0) {
				if (mode == 3) {
					return sb;
				}
				min_lv = 0;
			} else if (zone_line) {
				if (mode == 0) {
					min_lv = Math.max(1, (cur_lv << 4) - cur_lv >> 5);
				} else if (mode == 1) {
					min_lv = Math.max(1, (cur_lv << 2) / 5);
				} else if (mode == 2) {
					min_lv = cur_lv;
				} else if (mode == 3) {
					min_lv = Math.max(1, (cur_lv << 4) - cur_lv >> 5);
					if (--cur_lv < min_lv) {
						return sb;
					}
				} else {
					min_lv = Math.max(1, (cur_lv << 2) / 5);
				}
			} else {
				min_lv = Math.max(1, cur_lv - 1);
			}
			// emitted counts levels in the map branch and names in the point branch. use_map does
			// not change inside the loop, so the two counts never mix.
			int emitted = 0;
			// Area maps replace the point list in three cases: alert text with areasByLevel, or
			// spoken text with station details, either map depending on the reading setting.
			boolean use_map = zone_line && EewHub.isStationDetailShown() && this.areasByLevel != null && this.areasByLevel.size() > 0;
			if (!use_map && !zone_line && !EewHub.isReadingSpoken() && EewHub.isStationDetailSpoken() && this.areasByLevel != null && this.areasByLevel.size() > 0) {
				use_map = true;
			} else if (!use_map && !zone_line && EewHub.isReadingSpoken() && EewHub.isStationDetailSpoken() && this.speechAreasByLevel != null && this.speechAreasByLevel.size() > 0) {
				use_map = true;
			}
			for (int cur = cur_lv; cur >= min_lv; --cur) {
				if (use_map) {
					HashMap areas = null;
					if (zone_line || !EewHub.isReadingSpoken()) {
						areas = (HashMap)this.areasByLevel.get(cur);
					} else {
						areas = (HashMap)this.speechAreasByLevel.get(cur);
					}
					if (areas != null) {
						// In mode 0 or display form, levels after the first are preceded by a
						// COMMA label. Mode 0 also opens with a space.
						if ((mode == 0 || zone_line) && emitted > 0) {
							sb.append(EewHub.formatLabels(ReportType.COMMA));
						} else if (mode == 0 && emitted == 0) {
							sb.append(" ");
						}
						if (wide && emitted == 0) {
							sb.append(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY));
						} else if (zone_line) {
							sb.append(EewHub.formatLabels(ReportType.INTENSITY));
						} else {
							sb.append(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY));
						}
						if (zone_line || wide) {
							sb.append(Level.formatLabel(cur, EewHub.formatLabels(ReportType.KYOU), EewHub.formatLabels(ReportType.JYAKU)));
						} else {
							sb.append(Level.formatLabelOrZero(cur, EewHub.formatLabels(ReportType.SPEECH_KYOU), EewHub.formatLabels(ReportType.SPEECH_JYAKU)));
						}
						if (zone_line) {
							sb.append(" ");
							sb.append(this.appendAreas(areas, true));
						} else if (EewHub.isReadingSpoken()) {
							sb.append(this.appendAreas(areas, false));
							sb.append(EewHub.formatLabels(ReportType.COMMA));
							sb.append(EewHub.formatLabels(ReportType.COMMA));
						} else {
							sb.append(this.appendAreas(areas, false));
							sb.append(EewHub.formatLabels(ReportType.COMMA));
							sb.append(EewHub.formatLabels(ReportType.COMMA));
						}
						++emitted;
					}
				} else if (zoneBuckets[cur] != null && !zoneBuckets[cur].indexes.isEmpty()) {
					if (mode == 0 || (zone_line && emitted > 0)) {
						sb.append(" ");
					}
					if (wide && emitted == 0) {
						sb.append(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY));
					} else if (zone_line) {
						sb.append(EewHub.formatLabels(ReportType.INTENSITY));
					} else {
						sb.append(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY));
					}
					if (zone_line || wide) {
						sb.append(Level.formatLabel(cur, EewHub.formatLabels(ReportType.KYOU), EewHub.formatLabels(ReportType.JYAKU)));
					} else {
						sb.append(Level.formatLabelOrZero(cur, EewHub.formatLabels(ReportType.SPEECH_KYOU), EewHub.formatLabels(ReportType.SPEECH_JYAKU)));
					}
					// Outside mode 0, display form stops after the sixth name and the other form
					// after the fourth. The early return skips the trailing COMMA label.
					for (int k = 0; k < zoneBuckets[cur].indexes.size(); ++k) {
						++emitted;
						if (zone_line) {
							sb.append(" ");
							sb.append(MapData.getPrefecture((int)zoneBuckets[cur].indexes.get(k)));
							if (mode != 0 && emitted > 5) {
								return sb;
							}
						} else {
							sb.append(EewHub.formatLabels(ReportType.COMMA));
							if (EewHub.isReadingSpoken()) {
								sb.append(MapData.getKanaName((int)zoneBuckets[cur].indexes.get(k)));
							} else {
								sb.append(MapData.getPrefecture((int)zoneBuckets[cur].indexes.get(k)));
							}
							if (mode != 0 && emitted > 3) {
								return sb;
							}
						}
					}
					if (!zone_line) {
						sb.append(EewHub.formatLabels(ReportType.COMMA));
					}
				}
			}
		} else {
			// Below level 0, one less-than-zero label comes first. After it come either every
			// level's areas from the selected map, without level labels, or the name of every
			// updated point, with no cap.
			if (mode == 3) {
				return sb;
			}
			if (mode == 0) {
				sb.append(" ");
			}
			if (wide) {
				sb.append(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY_LESS_THAN_0));
			} else if (zone_line) {
				sb.append(EewHub.formatLabels(ReportType.INTENSITY_LESS_THAN_0));
			} else {
				sb.append(EewHub.formatLabels(ReportType.SEISMIC_INTENSITY_LESS_THAN_ZERO));
			}
			int count = 0;
			boolean is_area_map = zone_line && EewHub.isStationDetailShown() && this.areasByLevel != null && this.areasByLevel.size() > 0;
			if (!is_area_map && !zone_line && !EewHub.isReadingSpoken() && EewHub.isStationDetailSpoken() && this.areasByLevel != null && this.areasByLevel.size() > 0) {
				is_area_map = true;
			} else if (!is_area_map && !zone_line && EewHub.isReadingSpoken() && EewHub.isStationDetailSpoken() && this.speechAreasByLevel != null && this.speechAreasByLevel.size() > 0) {
				is_area_map = true;
			}
			if (is_area_map) {
				final HashMap prefMap = zone_line ? this.areasByLevel : (EewHub.isReadingSpoken() ? this.speechAreasByLevel : this.areasByLevel);
				for (final Map.Entry e : (Set<Map.Entry>) prefMap.entrySet()) {
					final HashMap areas2 = (HashMap)e.getValue();
					if (zone_line) {
						sb.append(" ");
						sb.append(this.appendAreas(areas2, true));
					} else if (EewHub.isReadingSpoken()) {
						sb.append(this.appendAreas(areas2, false));
						sb.append(EewHub.formatLabels(ReportType.COMMA));
						sb.append(EewHub.formatLabels(ReportType.COMMA));
					} else {
						sb.append(this.appendAreas(areas2, false));
						sb.append(EewHub.formatLabels(ReportType.COMMA));
						sb.append(EewHub.formatLabels(ReportType.COMMA));
					}
					++count;
				}
			} else {
				for (int cursor = 0; cursor < 64; ++cursor) {
					if (this.hasPoint(cursor)) {
						if (zone_line) {
							sb.append(" ");
							sb.append(MapData.getPrefecture(cursor));
						} else {
							sb.append(EewHub.formatLabels(ReportType.COMMA));
							if (EewHub.isReadingSpoken()) {
								sb.append(MapData.getKanaName(cursor));
							} else {
								sb.append(MapData.getPrefecture(cursor));
							}
						}
						++count;
					}
				}
			}
		}
		return sb;
	}
	
	/**
	 * With spaced, points are space-separated and a COMMA label goes only between areas. Otherwise,
	 * every area and every point, the first included, is preceded by a COMMA label.
	 */
	private StringBuilder appendAreas(final HashMap hashMap, final boolean spaced) {
		final StringBuilder sb = new StringBuilder();
		boolean skipComma = spaced;
		final Iterator<Map.Entry> iterator = hashMap.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<String, HashSet<ObservationPoint>> entry = iterator.next();
			if (!skipComma) {
				sb.append(EewHub.formatLabels(ReportType.COMMA));
			}
			sb.append(entry.getKey());
			final Iterator<ObservationPoint> iterator2 = entry.getValue().iterator();
			while (iterator2.hasNext()) {
				final ObservationPoint point = iterator2.next();
				if (spaced) {
					sb.append(" ");
				} else {
					sb.append(EewHub.formatLabels(ReportType.COMMA));
				}
				sb.append(point);
			}
			skipComma = false;
		}
		return sb;
	}
	
	public String getAreaSummary() {
		// Only with a same-event previous report and details spoken does this list just the area entries
		// that are new since that report.
		if (this.previous == null || !this.isSameEvent(this.previous) || !EewHub.isStationDetailSpoken() || this.speechAreasByLevel == null || this.speechAreasByLevel.size() <= 0 || this.areasByLevel == null || this.areasByLevel.size() <= 0) {
			// Spoken form in mode 1, which lists the top two levels.
			return this.buildMessage(false, 1, false).toString();
		}
		// The diff maps replace the fields only while buildMessage runs, and the originals are put
		// back afterward. If the diff of the map selected by the reading setting is empty,
		// buildMessage treats it as having no map and lists updated points instead.
		final HashMap merged_speech_areas = this.mergeAreaDiffs(this.speechAreasByLevel, this.previous.speechAreasByLevel);
		final HashMap orig_speech_areas = this.speechAreasByLevel;
		this.speechAreasByLevel = merged_speech_areas;
		final HashMap merged = this.mergeAreaDiffs(this.areasByLevel, this.previous.areasByLevel);
		final HashMap oldAreasByLevel = this.areasByLevel;
		this.areasByLevel = merged;
		final String string_diff = this.buildMessage(false, 1, false).toString();
		this.speechAreasByLevel = orig_speech_areas;
		this.areasByLevel = oldAreasByLevel;
		return string_diff;
	}
	
	public String getTimeText() {
		return EewClock.formatHms(this.eventId).toString();
	}
	
	/**
	 * Display form in mode 1, so levels down to four fifths of the top, with at most six point
	 * names.
	 */
	public String getHeadline() {
		return this.buildMessage(true, 1, false).toString();
	}
	
	/**
	 * Prefixes the event time and labels the first level SEISMIC_INTENSITY.
	 */
	public String getFullText() {
		return EewClock.formatHms(this.eventId).toString() + " " + this.buildMessage(true, 1, true).toString();
	}
	
	/**
	 * Display form listing only the top level.
	 */
	public String getShortText() {
		return "" + this.buildMessage(true, 2, false);
	}
	
	/**
	 * Display form starting one level below the top.
	 */
	public String getLongText() {
		return "" + this.buildMessage(true, 3, false);
	}
	
	@Override
	public String toString() {
		// Mode 0 lists every point, whatever its mask bit, with no cap on names, and its text
		// opens with a space.
		return EewClock.formatHms(this.eventId).toString() + this.buildMessage(true, 0, false);
	}
}
