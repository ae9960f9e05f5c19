/*
 * Holds one earthquake early-warning report and builds it from comma-separated posts, labelled
 * posts with full-width characters, key/value maps, stored fields or test coordinates. The parsers
 * convert degrees to 16.16 fixed point and map the intensity label to a scale and a display code.
 * They then locate the board cell and collect nearby stations into stationIndices. updateFrom and
 * copyFrom merge a report with an earlier one or a pga alert, and the Token methods compare
 * reports by originTime and report number. The text methods render titles, summaries and speech,
 * and speech drops repeats through static state.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Status;

/**
 * 緊急地震速報の情報
 */
public class EewInfo extends QuakeAlert implements Token
{
	/**
	 * Compared whole by isSameReport. The map parser prefixes it with ND, and test alerts use the
	 * product of their coordinates.
	 */
	public volatile String reportId;

	/**
	 * 16.16 fixed point, degrees times 65536, so 35.5 degrees is stored as 2326528.
	 */
	public int latitude, longitude;

	/**
	 * -1 marks a final report, and the default 0 prints no report label.
	 */
	public byte reportNum = 0;

	/**
	 * Whole-number intensity from the feed, where one value of 5 or 6 covers both halves of that
	 * level; -2 means not set.
	 */
	public int scale = -2;

	/**
	 * Display code: 0 is unknown, 1 to 4 are themselves, 5 and 6 are the lower and upper halves of
	 * 5, 7 and 8 those of 6, and 9 is 7. appendIntensity and matchesLevel read it.
	 */
	public int displayIntensity = -2;

	public String regionName, depth, magnitude;

	public volatile String source;

	/**
	 * 前回の読み上げ時刻(発生時刻)
	 */
	private static long lastSpokenTime = 0;

	/**
	 * 前回の読み上げ文字列
	 */
	private static String lastSpokenText = "";

	/**
	 * 前回の読み上げ最大震度
	 */
	private static int lastIntensity = -2;

	/**
	 * 前回の読み上げマグニチュード
	 */
	private static String lastMagnitude = "";

	EewInfo()
	{
	}

	/**
	 * Copies timing, intensity, station list and board position from a parsed base alert. The
	 * station list reference is shared, so both objects see the same list.
	 */
	EewInfo(QuakeAlert base)
	{
		this.originTime = base.originTime;
		this.reportTime = base.reportTime;
		this.intensity = base.intensity;
		this.isFinal = base.isFinal;
		this.stationIndices = base.stationIndices;
		this.locX = base.locX;
		this.locY = base.locY;
	}

	/**
	 * 度を16ビット固定小数点に変換
	 * @param degrees
	 * @return
	 */
	private static int toFixed(double degrees)
	{
        // The cast truncates toward zero, so 0.3 becomes 19660 rather than 19660.8.
        return (int) (65536.0 * (degrees));
	}

	/**
	 * 整数の度を16ビット固定小数点に変換
	 * @param degrees
	 * @return
	 */
	private static int shiftToFixed(int degrees)
	{
        // Shifting by 16 multiplies by 65536, so 6 becomes 393216.
        return degrees << 16;
	}

	/**
	 * テスト用のEEW情報を生成
	 * @param lat
	 * @param lng
	 * @return
	 */
	public static EewInfo fromCoordinates(int lat, int lng) {
		// Builds a final test alert at whole-degree coordinates with intensity 0, stamped with the
		// current time.
		EewInfo eew = new EewInfo();
		eew.reportTime = System.currentTimeMillis();
		eew.originTime = eew.reportTime;
		eew.reportNum = 1;
		// For example (30,129) gives the id "3870", so two points with the same product share an
		// id.
		eew.reportId = String.valueOf( lat * lng);
		eew.isFinal = true;
		eew.latitude = shiftToFixed(lat);
		eew.longitude = shiftToFixed(lng);
		// Both position steps read latitude and longitude, so they must come after those
		// assignments.
		eew.updateGridCell();
		eew.regionName = "北緯 "+lat+" 東経 "+lng;
		eew.depth = "10km";
		eew.magnitude = "3.5";
		eew.scale = 0;
		eew.displayIntensity = 0;
		eew.intensity = 0;
		eew.updateReachIntensities();
		return eew;
	}

	/**
	 * EEWbot用のカンマ区切りの構文を解析
	 * @param s
	 * @return
	 */
	public static EewInfo parseMap(String s) {
		EewInfo eew = null;
		ArrayList<String> values = new ArrayList<String>();

		// Each match takes one field in group 1 and the text after the next comma in group 3, and
		// the matcher is reset onto that remainder until no comma is left. For example "a,,b"
		// yields a, an empty field and b, and a trailing comma adds one empty field.
		Pattern p_csv = Pattern.compile("\\s*([^,]*)\\s*(,(.*)|$)");
		Matcher m_csv = p_csv.matcher( s);
		while( m_csv.find()){
			String value = m_csv.group(1);
			String rest = m_csv.group(3);
			values.add( value);
			if( rest == null) break;
			m_csv.reset( rest);
		}

		eew = new EewInfo();
		// A first field of "39" or a second field of "01" gives null. Any other message reads
		// fields up to index 12, and fewer fields throw IndexOutOfBoundsException.
		if( values.get(0).equals("39")) eew = null;
		else if( values.get(1).equals("01")) eew = null;
		else {
			// A playback clock, when active, supplies the time, else the wall clock does.
			// originTime starts equal to it and stays the receipt time until updateFrom replaces
			// it.
			if (PlaybackMode.listener != null) {
				eew.reportTime = PlaybackMode.listener.getCurrentTime();
			} else {
				eew.reportTime = System.currentTimeMillis();
			}
			eew.originTime = eew.reportTime;
			eew.reportNum = Byte.parseByte(values.get(4));
			// State 7 gives null, and states 8 and 9 replace the number from field 4 with -1.
			String state = values.get(3);
			if( state.equals("8") || state.equals("9")){	//最終報
				eew.reportNum = -1;
			}
			else if( state.equals("7")){
				eew = null;
				return eew;
			}
			eew.reportId = values.get(5);	//report_id
			// Only a first report is flagged isFinal. A final report already holds -1 here, so it
			// skips this branch.
			if( eew.reportNum == 1){
				eew.originTime = eew.reportTime;	//origin time
				eew.isFinal = true;
			}

			eew.latitude = toFixed( Double.parseDouble( values.get(7)));	//latitude
			eew.longitude = toFixed( Double.parseDouble( values.get(8)));	//longitude
			eew.updateGridCell();

			eew.regionName = values.get(9);	//region_name
			// A depth of 不明 is kept as is, and any other depth gets a km suffix.
			if( values.get(10).equals("不明")){
				eew.depth = values.get(10);	//depth
			} else {
				eew.depth = values.get(10)+"km";	//depth
			}
			eew.magnitude = values.get(11);	//magnitude
			// Labels map to a scale and a display code, for example 5強 gives scale 5 and display
			// 6. A plain digit from 0 to 4 keeps its value and 7 gets display 9, while any other
			// text throws NumberFormatException.
			String intensity = values.get(12);	//calcintensity
			if( intensity.equals("不明")){
				eew.scale = 0;
				eew.displayIntensity = 0;
			} else if( intensity.equals("6強")){
				eew.scale = 6;
				eew.displayIntensity = 8;
			} else if( intensity.equals("6弱")){
				eew.scale = 6;
				eew.displayIntensity = 7;
			} else if( intensity.equals("5強")){
				eew.scale = 5;
				eew.displayIntensity = 6;
			} else if( intensity.equals("5弱")){
				eew.scale = 5;
				eew.displayIntensity = 5;
			} else {
				eew.scale = Integer.parseInt(intensity);
				if( eew.scale <= 4){
					eew.displayIntensity = eew.scale;
				}
				else if( eew.scale == 7){
					eew.displayIntensity = 9;
				}
			}
			// Passes scale plus 0.3 in fixed point, so scale 5 gives 327680 + 19660 = 347340.
			eew.intensity = IntensityScale.fromScaleIndex(shiftToFixed( eew.scale) + toFixed( 0.3));

			eew.updateReachIntensities();

			eew.source = "EEWbot";
		}
		return eew;
	}

	/**
	 * 文字列の各項目からEEW情報を復元
	 */
	public static EewInfo fromFields(String kind, String eew_id, String origin_time, String report_time,
			String is_final, String report_num, String lat, String lng, String region_name, String depth,
			String magnitude, String scale, String intensity_display)
	{
		// Timing fields go through QuakeAlert.parseAlert and are copied by the copy constructor.
		// Latitude and longitude must already be fixed-point integers, not degrees, and the texts
		// are URL-decoded as UTF-8. Stations come only from the base alert.
		EewInfo eew = new EewInfo(QuakeAlert.parseAlert(kind,eew_id,origin_time,report_time,is_final,"0","0",null,null));
		eew.reportNum = Byte.parseByte(report_num);
		eew.latitude = Integer.parseInt(lat);
		eew.longitude = Integer.parseInt(lng);
		eew.updateGridCell();
		try {
			eew.regionName = URLDecoder.decode(region_name, "UTF-8");
			eew.depth = URLDecoder.decode(depth, "UTF-8");
			eew.magnitude = URLDecoder.decode(magnitude, "UTF-8");
		} catch( UnsupportedEncodingException ex){
			eew.regionName = ex.getMessage();
			eew.depth = ex.getMessage();
			eew.magnitude = ex.getMessage();
		}
		eew.scale = Integer.parseInt(scale);
		eew.displayIntensity = Integer.parseInt(intensity_display);
		return eew;
	}

	/**
	 * 項目名をキーとするマップからEEW情報を生成
	 * @param m
	 * @return
	 */
	public static EewInfo fromMap(HashMap<String,Object> m)
	{
		// Expects Boolean values under is_cancel, is_training and is_final and Strings elsewhere,
		// and a missing Boolean throws NullPointerException on unboxing. Cancelled or training
		// messages give null.
		EewInfo base;

		base = new EewInfo();

		if (((Boolean) m.get("is_cancel"))) {
			base = null;
		} else if ((Boolean) m.get("is_training")) {
			base = null;
		}
		else {
			if( PlaybackMode.listener != null){
				base.reportTime = PlaybackMode.listener.getCurrentTime();
			} else {
				base.reportTime = System.currentTimeMillis();
			}
			base.originTime = base.reportTime;	//origin time

			// is_final replaces the sent number with -1 before the first-report check below.
			base.reportNum = Byte.parseByte((String) m.get("report_num"));
			if( (Boolean) m.get("is_final") == true){	//最終報
				base.reportNum = -1;
			}
			base.reportId = "ND"+(String) m.get("report_id");	//report_id
			if( base.reportNum == 1){
				base.originTime = base.reportTime;	//origin time
				base.isFinal = true;
			}

			base.latitude = toFixed( Double.parseDouble( (String)m.get("latitude")));
			base.longitude = toFixed( Double.parseDouble( (String)m.get("longitude")));
			base.updateGridCell();

			base.regionName = (String)m.get("region_name");
			base.depth = (String)m.get("depth");
			base.magnitude = (String)m.get("magunitude");
			// Uses the same label-to-scale mapping as parseMap.
			String intensity = (String)m.get("calcintensity");
			if( intensity.equals("不明")){
				base.scale = 0;
				base.displayIntensity = 0;
			} else if( intensity.equals("6強")){
				base.scale = 6;
				base.displayIntensity = 8;
			} else if( intensity.equals("6弱")){
				base.scale = 6;
				base.displayIntensity = 7;
			} else if( intensity.equals("5強")){
				base.scale = 5;
				base.displayIntensity = 6;
			} else if( intensity.equals("5弱")){
				base.scale = 5;
				base.displayIntensity = 5;
			} else {
				base.scale = Integer.parseInt(intensity  );
				if( base.scale <= 4){
					base.displayIntensity = base.scale;
				}
				else if( base.scale == 7){
					base.displayIntensity = 9;
				}
			}
			base.intensity = IntensityScale.fromScaleIndex(shiftToFixed( base.scale) + toFixed( 0.3));

			base.updateReachIntensities();

			base.source = "www.kmoni.bosai.go.jp";
		}
		return base;
	}

	/**
	 *
	 * @param status
	 * @return
	 */
	public static EewInfo fromStatus(twitter4j.Status status)
	{
		// Picks the parser by the author's screen name, and a post from any other account gives
		// null.
		String source = status.getUser().getScreenName();
		String info = status.getText();
		EewInfo base = null;

		if( source.equals("eewbot")){
			base = EewInfo.parseMap(info);
		}
		else if( source.equals("yurekuru")){
			base = EewInfo.parseYurekuru(info);
		}
		return base;
	}

	/**
	 * 地震情報の報の種別表示を追加
	 * @param sb
	 */
	private void appendReportStatus(StringBuilder sb)
	{
		// -1 gives the final label, 1 and up give the number between two labels, and 0 adds
		// nothing.
		if (reportNum == -1) {//最終報
			sb.append(EewHub.formatLabels(ReportType.FINAL_REPORT));
		} else if (reportNum >= 1) {
			sb.append(EewHub.formatLabels(ReportType.THE));
			sb.append(reportNum);
			sb.append(EewHub.formatLabels(ReportType.REPORT));
		}
	}

	private void appendSpacedIntensity(StringBuilder sb, boolean spoken)
	{
		sb.append(" ");
		appendIntensity(sb, spoken);
	}

	/**
	 * YUREKURU用の構文を解析
	 * @param status 構文
	 * @return
	 */
	public static EewInfo parseYurekuru(String status)
	{
		EewInfo eewInfo = null;

		// The whole post must fit this one layout, with full-width colons after each label and the
		// closing hashtag, or the method returns null. Full-width digits and periods are converted
		// first, so latitude written ３５．５ parses as 35.5.
		Pattern re = Pattern.compile("^\\s*\\[EEW\\]\\s+ID：(\\S*)\\s+SEQ：(\\S*)\\s+震源地：(\\S*)\\s+緯度：(\\S*)\\s+経度：(\\S*)\\s+震源深さ：(\\S*)\\s+発生日時：[\\d\\/]+\\s+([\\d:]+)\\s+マグニチュード：(\\S*)\\s+最大震度：(\\S*)\\s+#yurekuru\\s*$");

		Matcher m = re.matcher(toAsciiDigits(status));
		if (m.find()) {
			EewInfo newEewInfo = new EewInfo();

			//ReportID
			newEewInfo.reportId = m.group(1);

			//ReportNumber
			String reportNum = m.group(2);
			// Any SEQ value other than "final" must be a number up to 127; anything else throws
			// NumberFormatException.
			if (reportNum.equals("final"))
			{
				newEewInfo.reportNum = -1;
			}
			else
			{
				newEewInfo.reportNum = Byte.parseByte(reportNum);
			}

			//RegionName
			newEewInfo.regionName = m.group(3);

			//緯度、経度、震源の深さ、時刻
			newEewInfo.latitude = toFixed(Double.parseDouble(m.group(4)));
			newEewInfo.longitude = toFixed( Double.parseDouble(m.group(5)));
			newEewInfo.updateGridCell();
			// Depth is kept as posted, with no unit added.
			newEewInfo.depth = m.group(6);
            if (PlaybackMode.listener != null) {
                newEewInfo.reportTime = PlaybackMode.listener.getCurrentTime();
            } else {
                newEewInfo.reportTime = System.currentTimeMillis();
            }
			newEewInfo.originTime = newEewInfo.reportTime;
			if( newEewInfo.reportNum == 1){
				newEewInfo.originTime = newEewInfo.reportTime;	//origin time
				newEewInfo.isFinal = true;
			}

			newEewInfo.magnitude = m.group(8);

			// Uses the same label-to-scale mapping as parseMap.
			String newScale = m.group(9);
			if( newScale.equals("不明")){
				newEewInfo.scale = 0;
				newEewInfo.displayIntensity = 0;
			} else if( newScale.equals("6強")){
				newEewInfo.scale = 6;
				newEewInfo.displayIntensity = 8;
			} else if( newScale.equals("6弱")){
				newEewInfo.scale = 6;
				newEewInfo.displayIntensity = 7;
			} else if( newScale.equals("5強")){
				newEewInfo.scale = 5;
				newEewInfo.displayIntensity = 6;
			} else if( newScale.equals("5弱")){
				newEewInfo.scale = 5;
				newEewInfo.displayIntensity = 5;
			} else {
				newEewInfo.scale = Integer.parseInt(newScale);
				if( newEewInfo.scale <= 4){
					newEewInfo.displayIntensity = newEewInfo.scale;
				}
				else if( newEewInfo.scale == 7){
					newEewInfo.displayIntensity = 9;
				}
			}
			newEewInfo.intensity = IntensityScale.fromScaleIndex(EewInfo.shiftToFixed( newEewInfo.scale) + EewInfo.toFixed( 0.3));

			newEewInfo.updateReachIntensities();

			//(Source)
			newEewInfo.source = "yurekuru";

			eewInfo = newEewInfo;
		}
		return eewInfo;
	}

	/**
	 * 震源地、マグニチュード、深さを追加
	 * @param sb
	 */
	private void appendSummary(StringBuilder sb)
	{
		// Joins region, "M" with magnitude, and the depth label with depth, separated by single
		// spaces.
		sb.append(EewHub.formatName(regionName));
		sb.append(" M");
		sb.append(magnitude);
		sb.append(" ");
		sb.append(EewHub.formatLabels(ReportType.DEPTH));
		sb.append(" ");
		sb.append(depth);
	}

	/**
	 * 最大震度表示を追加
	 * @param stringBuilder
	 * @param forVoice
	 */
	private void appendIntensity(StringBuilder stringBuilder, boolean forVoice)
	{
		// Writes the maximum-intensity label, plus a comma label in speech mode, then the value.
		// Display 9 or more prints 7, and 5 to 8 print 5 or 6 with an upper or lower suffix in
		// speech or text form. 1 to 4 print the digit, and 0 or less prints a space and the
		// unknown label.
		stringBuilder.append(EewHub.formatLabels(ReportType.MAX_SEISMIC_INTENISITY));
		if( forVoice) stringBuilder.append(EewHub.formatLabels(ReportType.COMMA));
		
		if (displayIntensity >= 9) {
			stringBuilder.append(7);
		}
		else {
			if (displayIntensity == 8) {
				if( forVoice) stringBuilder.append("6"+EewHub.formatLabels(ReportType.SPEECH_KYOU));
				else stringBuilder.append("6"+EewHub.formatLabels(ReportType.KYOU));
			}
			else if (displayIntensity == 7) {
				if( forVoice) stringBuilder.append("6"+EewHub.formatLabels(ReportType.SPEECH_JYAKU));
				else stringBuilder.append("6"+EewHub.formatLabels(ReportType.JYAKU));
			}
			else if (displayIntensity == 6) {
				if( forVoice) stringBuilder.append("5"+EewHub.formatLabels(ReportType.SPEECH_KYOU));
				else stringBuilder.append("5"+EewHub.formatLabels(ReportType.KYOU));
			}
			else if (displayIntensity == 5) {
				if( forVoice) stringBuilder.append("5"+EewHub.formatLabels(ReportType.SPEECH_JYAKU));
				else stringBuilder.append("5"+EewHub.formatLabels(ReportType.JYAKU));
			}
			else if (displayIntensity > 0) {
				stringBuilder.append(displayIntensity);
			}
			else {
				stringBuilder.append(" ");
				stringBuilder.append(EewHub.formatLabels(ReportType.UNKNOWN));
			}
			
		}
	}	

	/**
	 * 全角の数字、ピリオド、英字を半角に変換
	 * @param origin
	 * @return
	 */
	private static String toAsciiDigits(String origin)
	{
		// Shifts full-width characters by a fixed offset. U+FF10 to U+FF19 become 0 to 9, U+FF0E
		// becomes '.' because it sits two below U+FF10 as '.' sits two below '0', and the two
		// letter ranges become A to Z and a to z. The full-width colons the pattern expects are
		// left alone.
		StringBuilder sb = new StringBuilder(origin);
		char c;
		for (int i = 0; i < sb.length();i++) {
			c = sb.charAt(i);
			if ((0xff10 <= c && c <= 0xff19) || c == 0xff0e) {
				sb.setCharAt(i, (char) (c + '0' - 0xff10));
			} else if (0xff21 <= c && c <= 0xff3a) {
				sb.setCharAt(i, (char) (c + 'A' - 0xff21));
			} else if (0xff41 <= c && c <= 0xff5a) {
				sb.setCharAt(i, (char) (c + 'a' - 0xff41));
			}
		}
		return sb.toString();
	}

	private void updateReachIntensities()
	{
		// For each board cell of the position, takes up to four zone slots. Negative slots and
		// stations already listed are skipped, and the rest are appended in order. A null cell
		// list leaves stationIndices unchanged.
		Coordinate grid = new Coordinate(latitude,longitude);
		ArrayList<Integer> cells = BoardIndex.cellsFor(grid);
		if( cells == null) return;
		for( Iterator<Integer> it = cells.iterator(); it.hasNext(); ){
			int area = it.next();
			for( int i = 0; i < 4; i++){
				int station = MapData.getZone( area,i);
				if( station < 0 ) continue;
				if( stationIndices.contains(station)) continue;
				else stationIndices.add(station);
			}
		}
	}

	private void updateGridCell()
	{
		// When the position has no board point, locX and locY keep their previous values.
		Coordinate loc = new Coordinate( latitude, longitude);
		FixedPoint point = loc.toBoardPosition();
		if( point != null){
			this.locX = point.rawX;
			this.locY = point.rawY;
		}
	}

	public Coordinate getGridLocator(){
		return new Coordinate( latitude,longitude);
	}

	public void copyFrom(EewInfo lastEewInfo){
		// Takes the other report's contents but keeps the higher intensity and the longer station
		// list, sharing that list by reference. originTime, reportId, source and isFinal stay as
		// they were.
		this.reportTime = lastEewInfo.reportTime;
		if( this.intensity < lastEewInfo.intensity) this.intensity = lastEewInfo.intensity;
		if( this.stationIndices.size() < lastEewInfo.stationIndices.size()){
			this.stationIndices = lastEewInfo.stationIndices;
		}
		this.locX = lastEewInfo.locX;
		this.locY = lastEewInfo.locY;
		this.reportNum = lastEewInfo.reportNum;
		this.latitude = lastEewInfo.latitude;
		this.longitude = lastEewInfo.longitude;
		this.regionName = lastEewInfo.regionName;
		this.depth = lastEewInfo.depth;
		this.magnitude = lastEewInfo.magnitude;
		this.scale = lastEewInfo.scale;
		this.displayIntensity = lastEewInfo.displayIntensity;
	}

	public void updateFrom(QuakeAlert pga, EewInfo eew)
	{
		// A report with the same id first gives its origin time, its longer station list and its
		// higher intensity, and clears isFinal. A pga alert within 60 s of that possibly updated
		// origin then replaces stations and origin. For example, an origin of t+5 s becomes t, and
		// a pga origin of t+40 s then replaces it. The outcome is logged either way.
		String logStr = "";

		if( this.isSameReport(eew)){
			originTime = eew.originTime;
			isFinal = false;
			if( this.stationIndices.size() < eew.stationIndices.size()){
				this.stationIndices = eew.stationIndices;
			}
			if( intensity < eew.intensity) intensity = eew.intensity;
			logStr = "EEWInfo.copyFrom(): "+this.source+" "+this.reportNum + " CONT (equal lastEEWInfo), ";
		} else {
			logStr = "EEWInfo.copyFrom(): "+this.source+" "+this.reportNum + " NEW (not equal lastEEWInfo), ";
		}
		// pga is typed QuakeAlert, so that overload is chosen, and a null pga fails the check.
		if( this.isWithinTime(pga)){
			this.stationIndices = pga.stationIndices;
			originTime = pga.originTime;
			isFinal = false;
			logStr += ("equal lastPGAAlertInfo, ");
		}
		EewHub.notifyPair("kyomoniex",logStr+"  start="+EewClock.formatHms(originTime)+"  get="+EewClock.formatHms(reportTime));
	}

	/**
	 * 発生時刻の差が60秒未満かどうかを判定
	 * @param alert
	 * @return
	 */
	public boolean isWithinTime(Earthquake alert){
		// Strictly under 60000 ms, so origins exactly 60 s apart do not match and null gives
		// false. The two overloads below apply the same test.
		return (alert != null && Math.abs(alert.originTime - this.originTime) < 60000L);
	}
	
	@Override
	public boolean isSameKind(Token another){
		// True only for another EewInfo with the same originTime, i.e. a report of the same event.
		return (this.isSameClass(another) && this.originTime == another.getTime());
	}

	/**
	 * 地震取消情報の発生時刻の差が60秒未満かどうかを判定
	 * @param alert
	 * @return
	 */
	public boolean isWithinTime(CancelQuakeAlert alert){
		return (alert != null && Math.abs(alert.originTime - this.originTime) < 60000L);
	}

	/**
	 * 発生時刻の差が60秒未満かどうかを判定
	 * @param alert
	 * @return
	 */
	public boolean isWithinTime(QuakeAlert alert){
		return (alert != null && Math.abs(alert.originTime - this.originTime) < 60000L);
	}

	@Override
	public boolean matchesLevel(int level){
		return (this.displayIntensity >= level);
	}

	/**
	 * ReportIdが同じかどうかを比較
	 * @param another
	 * @return
	 */
	public boolean isSameReport(EewInfo another)
	{
		// True only when another exists, this id is non-null and both ids are equal. A null id on
		// the other side gives false.
		return another != null && this.reportId != null ? this.reportId.equals(another.reportId) : false;
	}

	/**
	 * 同じ発生時刻で、より新しい報または最終報かどうかを判定
	 * @param paramAnother
	 * @return
	 */
	@Override
	public boolean isCompatible(Token paramAnother){
		// Needs another EewInfo with the same originTime that is a later report. For example this
		// 2 with another 3 passes, and this 3 with another -1 passes through the final-report
		// clause. The class check comes first so the cast cannot fail.
		boolean isOk = false;
		if( this.isSameClass(paramAnother)){
			EewInfo paramEEW = (EewInfo)paramAnother;
				if( this.originTime == paramEEW.originTime &&
					(this.reportNum < paramEEW.reportNum ||
						(this.reportNum != -1 && paramEEW.reportNum == -1))
				)
				{
					isOk = true;
				}
		}
		return isOk;
	}

	public int[] getGridCell(){
		// Returns {rawX, rawY} of the board point, or null when the position has none.
		int xy[] = null;
		Coordinate coord = new Coordinate(latitude,longitude);
		if( coord != null){
			FixedPoint point = coord.toBoardPosition();
			if( point != null) xy = new int[]{point.rawX,point.rawY};
		}
		return xy;
	}

	@Override
	public int getIntensityLevel(){
		return this.displayIntensity;
	}

	public boolean isSameClass(Token another){
		// Needs an exact class match, so subclasses of EewInfo do not count, and another must not
		// be null.
		return another.getClass().equals(EewInfo.class);
	}

	public String describe()
	{
		// Builds the report label, summary and intensity, then lists each station's prefecture in
		// parentheses, skipping negative entries.
		StringBuilder stringBuilder = new StringBuilder();
		appendReportStatus(stringBuilder);
		appendSummary(stringBuilder);
		appendSpacedIntensity(stringBuilder, false);
		if (stationIndices != null && stationIndices.size()>0) {
			stringBuilder.append(" (");
			for (int i = 0; i < stationIndices.size(); i++) {
				int station = (Integer) stationIndices.get(i);
				if( station < 0) continue;
				if( i > 0) stringBuilder.append(",");
				stringBuilder.append(MapData.getPrefecture(station));
			}
			stringBuilder.append(")");
		}
		return stringBuilder.toString();
	}

	@Override
	public String getSummary(){
		StringBuilder stringBuilder = new StringBuilder();
		appendSummary(stringBuilder);
		appendSpacedIntensity(stringBuilder, false);
		return stringBuilder.toString();
	}

	@Override
	public String getDetail(){
		StringBuilder sb2 = new StringBuilder();
		sb2.append(EewHub.formatName(regionName));
		appendSpacedIntensity(sb2, false);
		return sb2.toString();
	}

	@Override
	public String getBrief(){
		StringBuilder sb = new StringBuilder();
		appendSummary(sb);
		return sb.toString();
	}

	@Override
	public String getExpected(){
		StringBuilder sb = new StringBuilder();
		appendSpacedIntensity(sb, false);
		return sb.toString();
	}

	@Override
	public String getIntensityText(){
		return getBrief();
	}

	/**
	 * 読み上げ用の文字列。前回と同じ地震では変化のない項目を省く
	 * @return
	 */
	@Override
	public String getFullText()
	{
		// In speech mode the region goes through formatLabel, otherwise formatName. The resulting
		// text is what the repeat check compares.
		String titleDT = EewHub.isReadingSpoken()?EewHub.formatLabel(regionName):EewHub.formatName(regionName);
		boolean omitRepeats = EewHub.isRepeatOmitted();

		boolean sayName = true;
		// The last* fields are static and shared by all instances. Each call records this report,
		// so a repeat call with repeats omitted drops an unchanged name, intensity and magnitude.
		if( omitRepeats && lastSpokenTime == this.originTime){
			//前回と同じ地震に関する発音の場合、名前は飛ばす
			if( lastSpokenText.equals(titleDT)){
				sayName = false;
			}
		}
		boolean showIntensity = true;
		if( omitRepeats && lastSpokenTime == originTime){
			if( lastIntensity == this.displayIntensity)
				showIntensity = false;
		}
		boolean showM = true;
		if( omitRepeats && lastSpokenTime == originTime){
			if( lastMagnitude.equals(this.magnitude)) showM = false;
		}

		StringBuilder stringBuilder = new StringBuilder();
		if( sayName)
			stringBuilder.append(titleDT);
		// Intensity 5 or more is spoken before the magnitude and weaker intensity after it. For
		// example display 6 gives name, intensity, magnitude, while display 3 gives name,
		// magnitude, intensity.
		if (displayIntensity >= 5 && showIntensity) {
			stringBuilder.append(EewHub.formatLabels(ReportType.COMMA));
			appendSpacedIntensity(stringBuilder, true);
		}

		if( showM)
			stringBuilder.append(EewHub.formatLabels(ReportType.COMMA, ReportType.MAGNITUDE, ReportType.COMMA)).append(magnitude);

		if( showIntensity && displayIntensity < 5){
			stringBuilder.append(EewHub.formatLabels(ReportType.COMMA));
			appendSpacedIntensity(stringBuilder, true);
		}

		// Recorded even when repeats are not omitted, so the next call compares against this
		// report.
		lastSpokenTime = originTime;
		lastSpokenText = titleDT;
		lastMagnitude = magnitude;
		lastIntensity = this.displayIntensity;
		return stringBuilder.toString();
	}

	@Override
	public String getTitle(){
		StringBuilder sb = new StringBuilder();
		sb.append(EewClock.formatHms(reportTime));
		sb.append(" ");
		appendReportStatus(sb);
		appendSummary(sb);
		appendSpacedIntensity(sb, false);
		return sb.toString();
	}

	@Override
	public long getTime()	{
		return originTime;
	}

	@Override
	public boolean isExpired(){
		// Reports never expire on their own.
		return false;
	}

	public String describeInline(){
		StringBuilder stringBuilder = new StringBuilder();
		appendSummary(stringBuilder);
		appendSpacedIntensity(stringBuilder, false);
		return stringBuilder.toString();
	}

	@Override
	public LinkedList toLines(){
		// Returns four lines: region, M with magnitude, depth label with depth, and intensity in
		// text form.
		LinkedList lines = new LinkedList();
		lines.add(EewHub.formatName(regionName));
		lines.add("M"+magnitude);
		lines.add(EewHub.formatLabels(ReportType.DEPTH)+" "+depth);
		StringBuilder sb = new StringBuilder();
		appendIntensity(sb,false);
		lines.add(sb.toString());
		return lines;
	}

	@Override
	public String toString()
	{
		return getTitle();
	}
}
