/*
 * Keeps the app's settings as static PreferenceItem fields, along with the label and value tables
 * their choice lists use, and offers typed lookups over them. The static initializer builds the
 * tables and the few items that need no Android Context. init then stores the Context, fills the
 * localized labels, creates the remaining items and calls PreferenceItem.loadAll. That order
 * matters because getString reads the stored Context and several items share label arrays that are
 * filled in place after the item exists. Numeric thresholds are held as 16.16 fixed-point base-10
 * logarithms, and area selection is a bit set split over three int items that only getFlag and
 * setFlag touch.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;

import com.fc2.web.kyomoniex.quake.IntensityScale;
import com.fc2.web.kyomoniex.quake.MapData;
import com.fc2.web.kyomoniex.quake.SettingsSource;

public class AppConfig {
    /**
     * Set by init and read by getString, so every method here that builds a localized title or
     * button text throws NullPointerException until init has run.
     */
    static Context ctx;

    /**
     * Peak ground acceleration steps in gal that follow the intensity entries in the notification
     * condition list; initLabels turns each step into a "PGA > Ngal" label and a fixed-point log10
     * level.
     */
    static final int[] pgaLevels;
    /**
     * Parallel to intensityLevels and sized IntensityScale.digits.length + pgaLevels.length.
     * initLabels fills both in place and both go to notificationCondition as one label/value pair,
     * so their lengths and slot order must stay aligned.
     */
    static final String[] intensityLabels;
    static final int[] intensityLevels;
    /**
     * Guards initLabels so the two arrays are written once; later calls keep the strings from the
     * first Context.
     */
    static boolean labelsReady;

    static PreferenceItem notificationCondition;
    static PreferenceItem alarmSound;
    static PreferenceItem voiceNotification;
    static PreferenceItem notificationMessage;
    static PreferenceItem bholeAccNotification;
    static PreferenceItem bholeAccAlarmOn;
    static PreferenceItem showDetailKansokuten;
    static PreferenceItem speechDetailKansokuten;
    static PreferenceItem autoInvoke;
    static PreferenceItem displayWhenScreenlock;
    /**
     * Filled in initSettingItems in the order normal, high, low against values 0, 1, 2, so value 1
     * carries the R.string.high label.
     */
    static final String[] detectionSensitivityLabels;
    static final int[] detectionSensitivityValues;
    static PreferenceItem detectionSensitivity;

    // Bit flags of the selected areas, split over three items of 25 bits each
    static PreferenceItem generalEew0;
    static PreferenceItem generalEew25;
    static PreferenceItem generalEew50;

    /**
     * Labels for notificationArea in the order all_japan, close_area_wide, close_area_narrow
     * against values 0, 1, 2; hasNotificationArea is false only for value 0.
     */
    static final String[] areaLabels;
    static final int[] areaValues;
    static PreferenceItem notificationArea;

    static PreferenceItem priorityDelivery;
    static PreferenceItem adCheckTime;
    static PreferenceItem endAdDisplayFrequency;
    static PreferenceItem runningAdDisplayFrequency;
    static PreferenceItem runningAdDisplayTimer;
    static PreferenceItem runningAdRepeat;
    static PreferenceItem priorityAdDisplay;
    static PreferenceItem debugVersionAdDisplay;

    static PreferenceItem notificationWhenDisplayOff;
    static PreferenceItem notificationAtBar;
    static PreferenceItem androidWearDisplay;

    /**
     * One array shared by all six soundSelect items, so a label written here shows in each of
     * them; values 0, 1 and -2 pair with default alarm, ringtone and alarm off.
     */
    static final String[] soundSelectLabels;
    static final int[] soundSelectValues;
    static PreferenceItem soundSelect0;
    static PreferenceItem soundSelect1;
    static PreferenceItem soundSelect2;
    static PreferenceItem soundSelect3;
    static PreferenceItem soundSelect4;
    static PreferenceItem soundSelect5;
    static PreferenceItem alarmVolume;

    /**
     * Values count two-second units. initSettingItems labels each as value × 2 plus the seconds
     * string, so the list reads 0, 2, 4, 6, 8, 10, 20 and 30 seconds.
     */
    static final int[] ringTimeValues;
    static final String[] ringTimeLabels;
    static PreferenceItem ringTime;

    /**
     * One stored string per expected-intensity bucket, read through getQuakeUriKey; the last one
     * also serves any intensity outside 0 to 4.
     */
    static PreferenceItem uriKeyIntensity0;
    static PreferenceItem uriKeyIntensity1;
    static PreferenceItem uriKeyIntensity2;
    static PreferenceItem uriKeyIntensity3;
    static PreferenceItem uriKeyIntensity4;
    static PreferenceItem uriKeyIntensity5Plus;

    static PreferenceItem vibrator;
    static PreferenceItem soundsWhenVibratorOrSilent;
    static PreferenceItem voiceNotificationVolume;
    static PreferenceItem soundWhenIntensityIncrease;
    static PreferenceItem omitRepeatSameWord;
    static PreferenceItem speechYomiText;
    static PreferenceItem alwaysJapanese;
    static PreferenceItem headphoneAlarmVolume;
    static PreferenceItem headphoneVoiceVolume;
    static PreferenceItem bluetoothAlarmVolume;
    static PreferenceItem bluetoothVoiceVolume;

    /**
     * -2 and -3 in 16.16 fixed point, that is -131072 and -196608.
     */
    static final int intensityMinus2;
    static final int intensityMinus3;
    /**
     * Eleven ascending fixed-point thresholds paired index by index with the eleven eewListLabels
     * filled in initSettingItems.
     */
    static final int[] eewListValues;
    static final String[] eewListLabels;
    static PreferenceItem eewListCondition;

    /**
     * Literal labels that need no Context, paired with the identical numbers in
     * historyNumberValues.
     */
    static final String[] historyNumberLabels;
    static final int[] historyNumberValues;
    static PreferenceItem historyNumber;
    static PreferenceItem historyOnMap;

    static PreferenceItem displayMap;
    static final String[] displayMapLabels;
    static final int[] displayMapValues;
    static PreferenceItem detectionBoxDisplay;
    static PreferenceItem psWaveCircleDisplay;
    static PreferenceItem pgaIndicatorDisplay;
    static PreferenceItem kansokutenOnMap;
    static PreferenceItem alwaysIconOnBar;
    static PreferenceItem maxIntOnBar;

    /**
     * Android ARGB colour ints: -16777216 is 0xFF000000, opaque black, and -1 is 0xFFFFFFFF,
     * opaque white, in the same order as the black and white labels.
     */
    static final int[] mapBackgroundValues;
    static final String[] mapBackgroundLabels;
    static PreferenceItem mapBackground;
    static PreferenceItem alwaysJst;
    static PreferenceItem receiveEew;

    /**
     * The values are not in index order. Index 0 (only_change_int) yields 3 and index 3 (all)
     * yields 2, so the selected index and the selected value of eewReport differ.
     */
    static final int[] eewReportValues;
    static final String[] eewReportLabels;
    static PreferenceItem eewReport;

    /**
     * Twelve choices "0" to "11" with no value array, used only by eewTest.
     */
    static final String[] eewTestLabels;
    static PreferenceItem eewTest;
    static PreferenceItem eewEpicenterTest;

    static PreferenceItem automaticTweets;
    static PreferenceItem imageAttached;
    static PreferenceItem tweetsOnDetect;
    static PreferenceItem tweetsIntensityInfo;
    static PreferenceItem tweetsEewInfo;
    static PreferenceItem tweetsWaveImage;
    static PreferenceItem tweetsBholeInfo;
    static PreferenceItem tweetHeader;
    static PreferenceItem tweetTail;
    static PreferenceItem oauthAccessToken;
    static PreferenceItem oauthAccessTokenSecret;
    private static PreferenceItem applicationAuthentication;
    private static PreferenceItem pin;
    private static PreferenceItem tweetTest;

    static PreferenceItem demoMode;
    /**
     * The fifth choice maps to -1, not 4, so these values cannot be treated as plain indexes.
     */
    static final int[] serverConnectValues;
    static final String[] serverConnectLabels;
    static PreferenceItem serverConnect;
    /**
     * Delays in seconds that match the stop, 1, 3, 5 and 10 minute labels, with 0 going with stop.
     */
    static final int[] serverNotRespondValues;
    static final String[] serverNotRespondLabels;
    static PreferenceItem serverNotRespond;
    static PreferenceItem backgroundMode;
    static PreferenceItem runInBackgroundWhenPowerOn;
    static PreferenceItem keepScreenOn;
    static PreferenceItem waveDisplay;
    static PreferenceItem automaticWaveDisplay;
    static PreferenceItem displayPointsInAutomatic;
    static PreferenceItem displayCurrentLocation;

    /**
     * Each scaleValues entry is its label in gal times 100 kept as an int: 0.05gal gives 5 and
     * 1000gal gives 100000.
     */
    static final String[] scaleLabels;
    static final int[] scaleValues;
    static PreferenceItem scale;
    static final String[] obPointLabels;
    static final int[] obPointValues;
    static PreferenceItem obPointNumber;
    static PreferenceItem waveformSelect;
    static final String[] waveformLabels;
    static final int[] waveformValues;
    static PreferenceItem boreholeWaveformAddCondition;
    static PreferenceItem boreholeWaveformTweetCondition;
    static final String[] boreholeWaveformLabels;
    /**
     * Same gal steps as boreholeWaveformLabels, one per label. initBoreholeScale converts each to
     * a fixed-point log10 in pgaThresholdsLog, which the two borehole condition items use as their
     * value array.
     */
    static final double[] pgaThresholds;
    static final int[] pgaThresholdsLog;
    /**
     * A single SettingsAdapter instance, created at class load and exposed through the
     * SettingsSource type.
     */
    static final SettingsSource defaultSettings;

    static {
        // Runs at class load with no Context. It only allocates the label arrays that
        // initSettingItems fills later and builds the items whose titles are literals; items with
        // localized titles wait for init.
        pgaLevels = new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
        intensityLabels = new String[IntensityScale.digits.length + pgaLevels.length];
        intensityLevels = new int[IntensityScale.digits.length + pgaLevels.length];
        AppConfig.labelsReady = false;
        detectionSensitivityLabels = new String[3];
        detectionSensitivityValues = new int[]{0, 1, 2};
        // 33554431 is 2^25 − 1, so each of the three area words starts with all 25 bits set and
        // getFlag reports every in-range area as set until other values are stored.
        AppConfig.generalEew0 = new PreferenceItem("\u901a\u77e5\u30a8\u30ea\u30a20", 1, (String[]) null, (int[]) null, 33554431);
        AppConfig.generalEew25 = new PreferenceItem("\u901a\u77e5\u30a8\u30ea\u30a225", 1, (String[]) null, (int[]) null, 33554431);
        AppConfig.generalEew50 = new PreferenceItem("\u901a\u77e5\u30a8\u30ea\u30a250", 1, (String[]) null, (int[]) null, 33554431);
        areaLabels = new String[3];
        areaValues = new int[]{0, 1, 2};
        // These items keep their literal titles; initSettingItems never retitles them.
        AppConfig.priorityDelivery = new PreferenceItem("\u512a\u5148\u914d\u4fe1", 1, (String[]) null, (int[]) null, 0);
        AppConfig.adCheckTime = new PreferenceItem("\u5e83\u544a\u30c1\u30a7\u30c3\u30af\u6642\u523b(ms)", 1, (String[]) null, (int[]) null, 0, true);
        AppConfig.endAdDisplayFrequency = new PreferenceItem("\u7d42\u4e86\u6642\u5e83\u544a\u8868\u793a\u983b\u5ea6(%)", 1, (String[]) null, (int[]) null, 0);
        AppConfig.runningAdDisplayFrequency = new PreferenceItem("\u5b9f\u884c\u4e2d\u5e83\u544a\u8868\u793a\u983b\u5ea6(%)", 1, (String[]) null, (int[]) null, 0);
        AppConfig.runningAdDisplayTimer = new PreferenceItem("\u5b9f\u884c\u4e2d\u5e83\u544a\u8868\u793a\u30bf\u30a4\u30de\u30fc(\u5076\u6570\u79d2)", 1, (String[]) null, (int[]) null, 0);
        AppConfig.runningAdRepeat = new PreferenceItem("\u5b9f\u884c\u4e2d\u5e83\u544a\u8868\u793a\u306e\u7e70\u308a\u8fd4\u3057\u8868\u793a", 1, (String[]) null, (int[]) null, 0);
        AppConfig.priorityAdDisplay = new PreferenceItem("\u512a\u5148\u914d\u4fe1\u306e\u5e83\u544a\u8868\u793a", 1, (String[]) null, (int[]) null, 0);
        AppConfig.debugVersionAdDisplay = new PreferenceItem("\u30c7\u30d0\u30c3\u30b0\u30d0\u30fc\u30b8\u30e7\u30f3\u3067\u306e\u5e83\u544a\u8868\u793a", 1, (String[]) null, (int[]) null, 0);
        soundSelectLabels = new String[3];
        soundSelectValues = new int[]{0, 1, -2};
        ringTimeValues = new int[]{0, 1, 2, 3, 4, 5, 10, 15};
        ringTimeLabels = new String[ringTimeValues.length];
        // Must be assigned before eewListValues reads it, since the compiler rejects reading a
        // blank final field by simple name before its assignment.
        intensityMinus2 = shiftToFixed(-2);
        intensityMinus3 = shiftToFixed(-3);
        // Worked values: toFixed16(-0.5) is -32768, toFixed16(1.5) is 98304, toFixed16(5.0) is
        // 327680 and toFixed16(6.5) is 425984, which keeps the list ascending.
        eewListValues = new int[]{intensityMinus2, toFixed16(-0.5), toFixed16(0.5), toFixed16(1.5), toFixed16(2.5), toFixed16(3.5), toFixed16(4.5), toFixed16(5.0), toFixed16(5.5), shiftToFixed(6), toFixed16(6.5)};
        eewListLabels = new String[eewListValues.length];
        historyNumberLabels = new String[]{"10", "20", "50", "100", "200"};
        historyNumberValues = new int[]{10, 20, 50, 100, 200};
        displayMapLabels = new String[2];
        displayMapValues = new int[]{0, 1};
        // Exists from class load, so it can be read before init; initSettingItems later only gives
        // it a localized title. backgroundMode and runInBackgroundWhenPowerOn follow the same
        // pattern.
        AppConfig.alwaysIconOnBar = new PreferenceItem("\u901a\u77e5\u30d0\u30fc\u306b\u5e38\u6642\u30a2\u30a4\u30b3\u30f3\u8868\u793a", 2, (String[]) null, (int[]) null, 0);
        mapBackgroundValues = new int[]{-16777216, -1};
        mapBackgroundLabels = new String[mapBackgroundValues.length];
        eewReportValues = new int[]{3, 0, 1, 2};
        eewReportLabels = new String[eewReportValues.length];
        eewTestLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
        // Uses eewTestLabels with a null value array and starts at the first choice.
        AppConfig.eewTest = new PreferenceItem("EEW TEST", 3, eewTestLabels, (int[]) null, 0);
        AppConfig.eewEpicenterTest = new PreferenceItem("EEW\u9707\u6e90\u5ea7\u6a19\u30c6\u30b9\u30c8", 1, "", true);
        AppConfig.oauthAccessToken = new PreferenceItem("OAuth\u30a2\u30af\u30bb\u30b9\u30c8\u30fc\u30af\u30f3", 1, (String[]) null, (int[]) null, 0, true);
        AppConfig.oauthAccessTokenSecret = new PreferenceItem("OAuth\u30a2\u30af\u30bb\u30b9\u30c8\u30fc\u30af\u30f3\u30b7\u30fc\u30af\u30ec\u30c3\u30c8", 1, (String[]) null, (int[]) null, 0, true);
        serverConnectValues = new int[]{0, 1, 2, 3, -1};
        serverConnectLabels = new String[serverConnectValues.length];
        serverNotRespondValues = new int[]{0, 60, 180, 300, 600};
        serverNotRespondLabels = new String[serverNotRespondValues.length];
        AppConfig.backgroundMode = new PreferenceItem("\u5e38\u99d0\u30e2\u30fc\u30c9", 2, (String[]) null, (int[]) null, 0);
        AppConfig.runInBackgroundWhenPowerOn = new PreferenceItem("\u96fb\u6e90ON\u6642\u306b\u5e38\u99d0\u3059\u308b", 2, (String[]) null, (int[]) null, 0);
        scaleLabels = new String[]{"0.05gal", "0.1gal", "0.2gal", "0.5gal", "1gal", "2gal", "5gal", "10gal", "20gal", "50gal", "100gal", "200gal", "500gal", "1000gal"};
        scaleValues = new int[]{5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000};
        obPointLabels = new String[]{"10", "16", "20"};
        obPointValues = new int[]{10, 16, 20};
        waveformLabels = new String[2];
        waveformValues = new int[]{0, 1};
        boreholeWaveformLabels = new String[]{"0.05gal", "0.1gal", "0.2gal", "0.5gal", "1gal", "2gal", "5gal", "10gal", "20gal", "50gal", "100gal", "200gal", "500gal", "1000gal"};
        pgaThresholds = new double[]{0.05, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0};
        // Allocated with zeros here; initBoreholeScale fills it, and both borehole condition items
        // receive this same array.
        pgaThresholdsLog = new int[pgaThresholds.length];
        defaultSettings = new SettingsAdapter();
    }

    // Converts to 16.16 fixed point
    private static int toFixed16(final double val) {
        // The cast truncates toward zero, not down. For example, log10(0.05) ≈ -1.30103 gives
        // -85264.3, which becomes -85264, and log10(20) gives 85264. Inputs beyond about ±32768
        // fall outside the int range, and Java's narrowing cast clamps them to Integer.MAX_VALUE
        // or MIN_VALUE.
        return (int) (65536.0 * val);
    }

    /**
     * Exact 16.16 conversion for whole numbers: -2 << 16 is -131072 and 6 << 16 is 393216; inputs
     * outside -32768..32767 overflow.
     */
    private static int shiftToFixed(final int intVal) {
        return intVal << 16;
    }

    private static String getString(final int resId) {
        // Reads ctx, so it throws NullPointerException until init has stored a Context.
        return AppConfig.ctx.getString(resId);
    }

    /**
     * Returns a new item on each call instead of a shared field, with the caller's title and the
     * localized change_date button text.
     */
    static PreferenceItem createChangeDateItem(final String title) {
        final PreferenceItem result = new PreferenceItem(title, 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.change_date));
        return result;
    }

    /**
     * Fills intensityLabels and intensityLevels in place. Slot 0 is the all_earthquakes entry,
     * then one slot per remaining IntensityScale digit, then one slot per pgaLevels step. It
     * returns at once when labelsReady is already set.
     */
    static void initLabels() {
        if (AppConfig.labelsReady) {
            return;
        }
        final String expectedStr = getString(R.string.expected_intensity);
        final String orMore = getString(R.string.or_more);
        AppConfig.intensityLabels[0] = getString(R.string.all_earthquakes);
        AppConfig.intensityLevels[0] = IntensityScale.fixedLog0_1;
        // From slot 1 on, slot i is labelled with digits[i - 1] and gets the fixed-point result of
        // IntensityScale.toLogAmplitude(i - 1.5). For i = 1 the argument is -0.5.
        for (int i = 1; i < IntensityScale.digits.length; ++i) {
            AppConfig.intensityLabels[i] = expectedStr + IntensityScale.digits[i - 1] + orMore;
            final double pga = IntensityScale.toLogAmplitude(i - 1 - 0.5);
            AppConfig.intensityLevels[i] = toFixed16(pga);
        }
        // PGA entries start right after the intensity entries, at index
        // IntensityScale.digits.length. For example, pgaLevels[3] = 10 gives "PGA > 10gal" with
        // level toFixed16(1.0) = 65536, and 20 gives 85264.
        for (int i = 0; i < AppConfig.pgaLevels.length; ++i) {
            AppConfig.intensityLabels[IntensityScale.digits.length + i] = "PGA > " + AppConfig.pgaLevels[i] + "gal";
            AppConfig.intensityLevels[IntensityScale.digits.length + i] = toFixed16(Math.log10(AppConfig.pgaLevels[i]));
        }
        // Set only after every slot is written, so a repeated call skips the work.
        AppConfig.labelsReady = true;
    }

    /**
     * Maps an area number to one bit of three 25-bit words. Areas 0–24 use bit area of
     * generalEew0, 25–49 use bit area−25 of generalEew25, and 50 up to prefectureCount−1 use bit
     * area−50 of generalEew50. Negative numbers and numbers at or above prefectureCount change
     * nothing. For example, area 27 sets or clears bit 2, mask 4, of generalEew25.
     */
    static void setFlag(final int eewArea, final boolean flag) {
        if (eewArea >= 50) {
            if (eewArea < MapData.prefectureCount) {
                final int bits = AppConfig.generalEew50.getIntValue();
                // Java binds minus tighter than << and << tighter than | and &. So this is bits |
                // (1 << (eewArea - 50)) when setting and bits & ~(1 << (eewArea - 50)) when
                // clearing, and every other bit is kept.
                AppConfig.generalEew50.setIntValue(flag ? bits | 1 << eewArea - 50 : bits & ~(1 << eewArea - 50));
            }
        } else if (eewArea >= 25) {
            final int bits = AppConfig.generalEew25.getIntValue();
            AppConfig.generalEew25.setIntValue(flag ? bits | 1 << eewArea - 25 : bits & ~(1 << eewArea - 25));
        } else if (eewArea >= 0) {
            final int bits = AppConfig.generalEew0.getIntValue();
            AppConfig.generalEew0.setIntValue(flag ? bits | 1 << eewArea : bits & ~(1 << eewArea));
        }
    }

    /**
     * The order matters. ctx comes first because later steps call getString. initLabels fills the
     * arrays that initSettingItems hands to notificationCondition. initSettingItems builds the
     * items before PreferenceItem.loadAll runs. On a second call only ctx is replaced, because the
     * two guarded steps do nothing.
     */
    static void init(final Context context) {
        AppConfig.ctx = context;
        initLabels();
        initSettingItems();
        PreferenceItem.loadAll(context);
    }

    /**
     * Reads the same bit that setFlag writes for the same area; negative areas and areas at or
     * above prefectureCount return false.
     */
    static boolean getFlag(final int eewArea) {
        if (eewArea >= 50) {
            if (eewArea < MapData.prefectureCount) {
                return (AppConfig.generalEew50.getIntValue() & 1 << eewArea - 50) != 0x0;
            }
        } else {
            if (eewArea >= 25) {
                return (AppConfig.generalEew25.getIntValue() & 1 << eewArea - 25) != 0x0;
            }
            if (eewArea >= 0) {
                return (AppConfig.generalEew0.getIntValue() & 1 << eewArea) != 0x0;
            }
        }
        return false;
    }

    /**
     * Intensities 0 to 4 each have their own item, and any other value, including negatives and
     * everything from 5 up, reads soundSelect5. The result is the selected entry of
     * soundSelectValues (0, 1 or -2), not the index.
     */
    static int getSoundSelect(final int intensity) {
        if (intensity == 0) {
            return AppConfig.soundSelect0.getSelectedValue();
        }
        if (intensity == 1) {
            return AppConfig.soundSelect1.getSelectedValue();
        }
        if (intensity == 2) {
            return AppConfig.soundSelect2.getSelectedValue();
        }
        if (intensity == 3) {
            return AppConfig.soundSelect3.getSelectedValue();
        }
        if (intensity == 4) {
            return AppConfig.soundSelect4.getSelectedValue();
        }
        return AppConfig.soundSelect5.getSelectedValue();
    }

    /**
     * Returns a new item each call, titled from R.string.regional_notification with a change
     * button.
     */
    static PreferenceItem createRegionalItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.regional_notification), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.change));
        return result;
    }

    static PreferenceItem createChangeTimeItem(final String title) {
        final PreferenceItem result = new PreferenceItem(title, 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.change_time));
        return result;
    }

    /**
     * Hands persistence entirely to PreferenceItem.saveAll with the given context; it neither
     * reads nor updates ctx.
     */
    static void saveItems(final Context context) {
        PreferenceItem.saveAll(context);
    }

    /**
     * Uses the same buckets as getSoundSelect: 0 to 4 map one to one, and any other intensity
     * reads uriKeyIntensity5Plus.
     */
    static String getQuakeUriKey(final int intensity) {
        if (intensity == 0) {
            return AppConfig.uriKeyIntensity0.getStringValue();
        }
        if (intensity == 1) {
            return AppConfig.uriKeyIntensity1.getStringValue();
        }
        if (intensity == 2) {
            return AppConfig.uriKeyIntensity2.getStringValue();
        }
        if (intensity == 3) {
            return AppConfig.uriKeyIntensity3.getStringValue();
        }
        if (intensity == 4) {
            return AppConfig.uriKeyIntensity4.getStringValue();
        }
        return AppConfig.uriKeyIntensity5Plus.getStringValue();
    }

    /**
     * True for area values 1 and 2, false only when the selected value is 0.
     */
    static boolean hasNotificationArea() {
        return AppConfig.notificationArea.getSelectedValue() != 0;
    }

    static PreferenceItem createRegistrationItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.regist_to_notification_server), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.reregistration));
        return result;
    }

    static PreferenceItem createConfirmItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.confirm_entry_in_notification_server), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.confirm));
        return result;
    }

    /**
     * Only a positive stored int counts; the default 0 and any negative value read as false.
     */
    static boolean isPriorityDelivery() {
        return AppConfig.priorityDelivery.getIntValue() > 0;
    }

    /**
     * Returns the shared field itself after setting its button text again from the current ctx.
     * Before init it throws NullPointerException, because ctx and alarmVolume are still null. The
     * volume, tweet and PIN getters below follow the same pattern.
     */
    static PreferenceItem getAlarmVolume() {
        AppConfig.alarmVolume.setButtonText(getString(R.string.change));
        return AppConfig.alarmVolume;
    }

    static PreferenceItem getVoiceVolume() {
        AppConfig.voiceNotificationVolume.setButtonText(getString(R.string.change));
        return AppConfig.voiceNotificationVolume;
    }

    static PreferenceItem createAlarmSoundTestItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.alarm_sound_test), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.test));
        return result;
    }

    static PreferenceItem getHeadphoneAlarmVolume() {
        AppConfig.headphoneAlarmVolume.setButtonText(getString(R.string.change));
        return AppConfig.headphoneAlarmVolume;
    }

    static PreferenceItem getHeadphoneVoiceVolume() {
        AppConfig.headphoneVoiceVolume.setButtonText(getString(R.string.change));
        return AppConfig.headphoneVoiceVolume;
    }

    static PreferenceItem getBluetoothAlarmVolume() {
        AppConfig.bluetoothAlarmVolume.setButtonText(getString(R.string.change));
        return AppConfig.bluetoothAlarmVolume;
    }

    static PreferenceItem getBluetoothVoiceVolume() {
        AppConfig.bluetoothVoiceVolume.setButtonText(getString(R.string.change));
        return AppConfig.bluetoothVoiceVolume;
    }

    static PreferenceItem createDeleteHistoryItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.delete_history), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.delete));
        return result;
    }

    static PreferenceItem getTweetHeader() {
        AppConfig.tweetHeader.setButtonText(getString(R.string.change));
        return AppConfig.tweetHeader;
    }

    static PreferenceItem getTweetTail() {
        AppConfig.tweetTail.setButtonText(getString(R.string.change));
        return AppConfig.tweetTail;
    }

    /**
     * applicationAuthentication is private, so this getter is the only way to reach it, and each
     * call resets its button text to start.
     */
    static PreferenceItem getApplicationAuthentication() {
        AppConfig.applicationAuthentication.setButtonText(getString(R.string.start));
        return AppConfig.applicationAuthentication;
    }

    static PreferenceItem getPin() {
        AppConfig.pin.setButtonText(getString(R.string.input));
        return AppConfig.pin;
    }

    static PreferenceItem getTweetTest() {
        AppConfig.tweetTest.setButtonText(getString(R.string.test));
        return AppConfig.tweetTest;
    }

    static PreferenceItem createAdjustServerTimeItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.adjust_server_time), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.start));
        return result;
    }

    /**
     * Returns the second waveformLabels entry, which initSettingItems fills from
     * R.string.borehole; before that the entry is null.
     */
    static String getBoreholeLabel() {
        return AppConfig.waveformLabels[1];
    }

    /**
     * Rewrites pgaThresholdsLog in place, so any item already holding the array sees the new
     * values. For example, 0.1 gal gives log10 = -1 and -65536, 1.0 gal gives 0, and 1000 gal
     * gives 196608.
     */
    static void initBoreholeScale() {
        for (int i = 0; i < AppConfig.pgaThresholdsLog.length; ++i) {
            AppConfig.pgaThresholdsLog[i] = toFixed16(Math.log10(AppConfig.pgaThresholds[i]));
        }
    }

    static PreferenceItem createReplayItem() {
        final PreferenceItem result = new PreferenceItem(getString(R.string.replay_from_above_time), 1, (String[]) null, (int[]) null, 0);
        result.setButtonText(getString(R.string.replay));
        return result;
    }

    /**
     * Runs its body only while notificationCondition is null, so the items are built once per
     * class load and later calls keep the first set. Each label array is filled before the item
     * that takes it is constructed. The items made in the static initializer get only their
     * localized titles here, through setTitle.
     */
    private static void initSettingItems() {
        if (AppConfig.notificationCondition == null) {
            // For list items the last argument is an index, not a value: historyNumber passes 1,
            // which is not among its values, and mapBackground passes 0, which neither colour
            // equals. Index 2 here is the slot labelled with IntensityScale.digits[1].
            AppConfig.notificationCondition = new PreferenceItem(getString(R.string.notification_condition), 3, AppConfig.intensityLabels, AppConfig.intensityLevels, 2);
            AppConfig.alarmSound = new PreferenceItem(getString(R.string.alarm_sound), 2, (String[]) null, (int[]) null, 1);
            AppConfig.voiceNotification = new PreferenceItem(getString(R.string.voice_notification), 2, (String[]) null, (int[]) null, 0);
            AppConfig.notificationMessage = new PreferenceItem(getString(R.string.notification_message), 2, (String[]) null, (int[]) null, 1);
            AppConfig.bholeAccNotification = new PreferenceItem(getString(R.string.bhole_acc_notification), 2, (String[]) null, (int[]) null, 0);
            AppConfig.bholeAccAlarmOn = new PreferenceItem(getString(R.string.bhole_acc_alarm_on), 4, (String[]) null, (int[]) null, 0);
            AppConfig.showDetailKansokuten = new PreferenceItem(getString(R.string.show_detail_kansokuten), 4, (String[]) null, (int[]) null, 0);
            AppConfig.speechDetailKansokuten = new PreferenceItem(getString(R.string.speech_detail_kansokuten), 4, (String[]) null, (int[]) null, 0);
            AppConfig.autoInvoke = new PreferenceItem(getString(R.string.auto_invoke), 2, (String[]) null, (int[]) null, 0);
            AppConfig.displayWhenScreenlock = new PreferenceItem(getString(R.string.display_when_screenlock), 4, (String[]) null, (int[]) null, 1);
            // The labels are written before the item is built, and the item receives this same
            // array.
            AppConfig.detectionSensitivityLabels[0] = getString(R.string.normal);
            AppConfig.detectionSensitivityLabels[1] = getString(R.string.high);
            AppConfig.detectionSensitivityLabels[2] = getString(R.string.low);
            AppConfig.detectionSensitivity = new PreferenceItem(getString(R.string.detection_sensitivity), 3, AppConfig.detectionSensitivityLabels, AppConfig.detectionSensitivityValues, 1);
            AppConfig.areaLabels[0] = getString(R.string.all_japan);
            AppConfig.areaLabels[1] = getString(R.string.close_area_wide);
            AppConfig.areaLabels[2] = getString(R.string.close_area_narrow);
            AppConfig.notificationArea = new PreferenceItem(getString(R.string.notification_area), 3, AppConfig.areaLabels, AppConfig.areaValues, 0);
            AppConfig.notificationWhenDisplayOff = new PreferenceItem(getString(R.string.notification_when_display_off), 4, (String[]) null, (int[]) null, 0);
            AppConfig.notificationAtBar = new PreferenceItem(getString(R.string.notification_at_bar), 2, (String[]) null, (int[]) null, 1);
            AppConfig.androidWearDisplay = new PreferenceItem(getString(R.string.disp_for_android_wear), 2, (String[]) null, (int[]) null, 0);
            AppConfig.soundSelectLabels[0] = getString(R.string.default_alarm);
            AppConfig.soundSelectLabels[1] = getString(R.string.ringtone);
            AppConfig.soundSelectLabels[2] = getString(R.string.alarm_off);
            AppConfig.soundSelect0 = new PreferenceItem(getString(R.string.sound_select_int0), 3, AppConfig.soundSelectLabels, AppConfig.soundSelectValues, 0);
            AppConfig.soundSelect1 = new PreferenceItem(getString(R.string.sound_select_int1), 3, AppConfig.soundSelectLabels, AppConfig.soundSelectValues, 0);
            AppConfig.soundSelect2 = new PreferenceItem(getString(R.string.sound_select_int2), 3, AppConfig.soundSelectLabels, AppConfig.soundSelectValues, 0);
            AppConfig.soundSelect3 = new PreferenceItem(getString(R.string.sound_select_int3), 3, AppConfig.soundSelectLabels, AppConfig.soundSelectValues, 0);
            AppConfig.soundSelect4 = new PreferenceItem(getString(R.string.sound_select_int4), 3, AppConfig.soundSelectLabels, AppConfig.soundSelectValues, 0);
            AppConfig.soundSelect5 = new PreferenceItem(getString(R.string.sound_select_int5), 3, AppConfig.soundSelectLabels, AppConfig.soundSelectValues, 0);
            AppConfig.alarmVolume = new PreferenceItem(getString(R.string.alarm_volume), 1, (String[]) null, (int[]) null, 50);
            // For example, value 5 becomes "10" plus the seconds string; default index 2 is value
            // 2, shown as 4 seconds.
            for (int nth = 0; nth < AppConfig.ringTimeLabels.length; ++nth) {
                AppConfig.ringTimeLabels[nth] = String.valueOf(AppConfig.ringTimeValues[nth] * 2) + getString(R.string.seconds);
            }
            AppConfig.ringTime = new PreferenceItem(getString(R.string.ring_time), 3, AppConfig.ringTimeLabels, AppConfig.ringTimeValues, 2);
            // These keys use literal titles and the six-argument constructor with a final true,
            // the same form as adCheckTime and the OAuth items.
            AppConfig.uriKeyIntensity0 = new PreferenceItem("\u7740\u4fe1\u97f3URI\u4fdd\u5b58\u30ad\u30fc \u4e88\u60f3\u9707\u5ea60\u4ee5\u4e0b", 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.uriKeyIntensity1 = new PreferenceItem("\u7740\u4fe1\u97f3URI\u4fdd\u5b58\u30ad\u30fc \u4e88\u60f3\u9707\u5ea61", 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.uriKeyIntensity2 = new PreferenceItem("\u7740\u4fe1\u97f3URI\u4fdd\u5b58\u30ad\u30fc \u4e88\u60f3\u9707\u5ea62", 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.uriKeyIntensity3 = new PreferenceItem("\u7740\u4fe1\u97f3URI\u4fdd\u5b58\u30ad\u30fc \u4e88\u60f3\u9707\u5ea63", 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.uriKeyIntensity4 = new PreferenceItem("\u7740\u4fe1\u97f3URI\u4fdd\u5b58\u30ad\u30fc \u4e88\u60f3\u9707\u5ea64", 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.uriKeyIntensity5Plus = new PreferenceItem("\u7740\u4fe1\u97f3URI\u4fdd\u5b58\u30ad\u30fc \u4e88\u60f3\u9707\u5ea65\u4ee5\u4e0a", 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.vibrator = new PreferenceItem(getString(R.string.vibrator), 2, (String[]) null, (int[]) null, 0);
            AppConfig.soundsWhenVibratorOrSilent = new PreferenceItem(getString(R.string.sounds_when_vibrator_or_silent_mode), 4, (String[]) null, (int[]) null, 0);
            AppConfig.voiceNotificationVolume = new PreferenceItem(getString(R.string.voice_notification_volume), 1, (String[]) null, (int[]) null, 50);
            AppConfig.headphoneAlarmVolume = new PreferenceItem(getString(R.string.headphone_alarm_volume), 1, (String[]) null, (int[]) null, 50);
            AppConfig.headphoneVoiceVolume = new PreferenceItem(getString(R.string.headphone_voice_notification_volume), 1, (String[]) null, (int[]) null, 50);
            AppConfig.bluetoothAlarmVolume = new PreferenceItem(getString(R.string.bluetooth_alarm_volume), 1, (String[]) null, (int[]) null, 50);
            AppConfig.bluetoothVoiceVolume = new PreferenceItem(getString(R.string.bluetooth_voice_notification_volume), 1, (String[]) null, (int[]) null, 50);
            AppConfig.soundWhenIntensityIncrease = new PreferenceItem(getString(R.string.sound_when_intensity_increase), 4, (String[]) null, (int[]) null, 1);
            AppConfig.omitRepeatSameWord = new PreferenceItem(getString(R.string.omit_repeat_same_word), 4, (String[]) null, (int[]) null, 1);
            AppConfig.speechYomiText = new PreferenceItem(getString(R.string.speech_yomi_text), 4, (String[]) null, (int[]) null, 0);
            AppConfig.alwaysJapanese = new PreferenceItem(getString(R.string.always_japanese), 4, (String[]) null, (int[]) null, 0);
            // Eleven labels in the same order as eewListValues: index 0 pairs with intensityMinus2
            // (-131072) and index 10 with toFixed16(6.5) = 425984.
            AppConfig.eewListLabels[0] = getString(R.string.all_earthquakes);
            AppConfig.eewListLabels[1] = getString(R.string.gte_ses_int_0);
            AppConfig.eewListLabels[2] = getString(R.string.gte_ses_int_1);
            AppConfig.eewListLabels[3] = getString(R.string.gte_ses_int_2);
            AppConfig.eewListLabels[4] = getString(R.string.gte_ses_int_3);
            AppConfig.eewListLabels[5] = getString(R.string.gte_ses_int_4);
            AppConfig.eewListLabels[6] = getString(R.string.gte_ses_int_5_minus);
            AppConfig.eewListLabels[7] = getString(R.string.gte_ses_int_5_plus);
            AppConfig.eewListLabels[8] = getString(R.string.gte_ses_int_6_minus);
            AppConfig.eewListLabels[9] = getString(R.string.gte_ses_int_6_plus);
            AppConfig.eewListLabels[10] = getString(R.string.gte_ses_int_7);
            AppConfig.eewListCondition = new PreferenceItem(getString(R.string.earthqukae_list_condition), 3, AppConfig.eewListLabels, AppConfig.eewListValues, 0);
            AppConfig.historyNumber = new PreferenceItem(getString(R.string.history_number), 3, AppConfig.historyNumberLabels, AppConfig.historyNumberValues, 1);
            AppConfig.historyOnMap = new PreferenceItem(getString(R.string.history_on_map), 2, (String[]) null, (int[]) null, 1);
            AppConfig.displayMapLabels[0] = getString(R.string.surface_acc);
            AppConfig.displayMapLabels[1] = getString(R.string.borehole_acc);
            AppConfig.displayMap = new PreferenceItem(getString(R.string.display_map), 3, AppConfig.displayMapLabels, AppConfig.displayMapValues, 0);
            AppConfig.detectionBoxDisplay = new PreferenceItem(getString(R.string.detection_box_display), 2, (String[]) null, (int[]) null, 1);
            AppConfig.psWaveCircleDisplay = new PreferenceItem(getString(R.string.ps_wave_circle_display), 2, (String[]) null, (int[]) null, 1);
            AppConfig.pgaIndicatorDisplay = new PreferenceItem(getString(R.string.pga_indicator_display), 2, (String[]) null, (int[]) null, 1);
            AppConfig.kansokutenOnMap = new PreferenceItem(getString(R.string.kansokuten_on_map), 2, (String[]) null, (int[]) null, 1);
            // alwaysIconOnBar was created in the static initializer, so here it only gets its
            // localized title.
            AppConfig.alwaysIconOnBar.setTitle(getString(R.string.always_icon_on_bar));
            AppConfig.maxIntOnBar = new PreferenceItem(getString(R.string.max_int_on_bar), 2, (String[]) null, (int[]) null, 0);
            AppConfig.mapBackgroundLabels[0] = getString(R.string.black);
            AppConfig.mapBackgroundLabels[1] = getString(R.string.white);
            // Default index 0 picks -16777216, the value paired with the black label.
            AppConfig.mapBackground = new PreferenceItem(getString(R.string.map_background), 3, AppConfig.mapBackgroundLabels, AppConfig.mapBackgroundValues, 0);
            AppConfig.alwaysJst = new PreferenceItem(getString(R.string.always_jst), 2, (String[]) null, (int[]) null, 0);
            AppConfig.receiveEew = new PreferenceItem(getString(R.string.receive_eew), 2, (String[]) null, (int[]) null, 0);
            AppConfig.eewReportLabels[0] = getString(R.string.only_change_int);
            AppConfig.eewReportLabels[1] = getString(R.string.first_report_only);
            AppConfig.eewReportLabels[2] = getString(R.string.first_and_final_report_only);
            AppConfig.eewReportLabels[3] = getString(R.string.all);
            // Default index 0 is the only_change_int entry, whose stored value is 3.
            AppConfig.eewReport = new PreferenceItem(getString(R.string.eew_report), 3, AppConfig.eewReportLabels, AppConfig.eewReportValues, 0);
            AppConfig.automaticTweets = new PreferenceItem(getString(R.string.automatic_tweets), 2, (String[]) null, (int[]) null, 0);
            AppConfig.imageAttached = new PreferenceItem(getString(R.string.image_attached), 2, (String[]) null, (int[]) null, 1);
            AppConfig.tweetsOnDetect = new PreferenceItem(getString(R.string.tweets_on_detect), 2, (String[]) null, (int[]) null, 1);
            AppConfig.tweetsIntensityInfo = new PreferenceItem(getString(R.string.tweets_intensity_info), 2, (String[]) null, (int[]) null, 1);
            AppConfig.tweetsEewInfo = new PreferenceItem(getString(R.string.tweets_eew_info), 2, (String[]) null, (int[]) null, 1);
            AppConfig.tweetsBholeInfo = new PreferenceItem(getString(R.string.tweets_bhole_info), 2, (String[]) null, (int[]) null, 1);
            AppConfig.tweetsWaveImage = new PreferenceItem(getString(R.string.tweets_wave_image), 2, (String[]) null, (int[]) null, 1);
            // Uses the constructor that takes a string default: the header starts empty and the
            // tail starts as the hash_tag_earthquake string.
            AppConfig.tweetHeader = new PreferenceItem(getString(R.string.tweet_header_string), 1, "", true);
            AppConfig.tweetTail = new PreferenceItem(getString(R.string.tweet_tail_string), 1, getString(R.string.hash_tag_earthquake), true);
            AppConfig.applicationAuthentication = new PreferenceItem(getString(R.string.application_authentication), 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.pin = new PreferenceItem(getString(R.string.pin), 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.tweetTest = new PreferenceItem(getString(R.string.tweet_test), 1, (String[]) null, (int[]) null, 0, true);
            AppConfig.demoMode = new PreferenceItem(getString(R.string.demo_mode), 2, (String[]) null, (int[]) null, 0);
            AppConfig.serverConnectLabels[0] = getString(R.string.automatic);
            AppConfig.serverConnectLabels[1] = getString(R.string.server_1);
            AppConfig.serverConnectLabels[2] = getString(R.string.server_gae);
            AppConfig.serverConnectLabels[3] = getString(R.string.new_kyoshin_monitor);
            AppConfig.serverConnectLabels[4] = getString(R.string.automatic_12);
            // Default index 0 is value 0 with the automatic label; the automatic_12 entry at index
            // 4 carries value -1.
            AppConfig.serverConnect = new PreferenceItem(getString(R.string.server_connect), 3, AppConfig.serverConnectLabels, AppConfig.serverConnectValues, 0);
            AppConfig.serverNotRespondLabels[0] = getString(R.string.stop);
            AppConfig.serverNotRespondLabels[1] = getString(R.string.check_after_1min);
            AppConfig.serverNotRespondLabels[2] = getString(R.string.check_after_3min);
            AppConfig.serverNotRespondLabels[3] = getString(R.string.check_after_5min);
            AppConfig.serverNotRespondLabels[4] = getString(R.string.check_after_10min);
            // Default index 2 picks 180 seconds, the 3-minute entry.
            AppConfig.serverNotRespond = new PreferenceItem(getString(R.string.when_server_not_respond), 3, AppConfig.serverNotRespondLabels, AppConfig.serverNotRespondValues, 2);
            AppConfig.backgroundMode.setTitle(getString(R.string.background_mode));
            AppConfig.runInBackgroundWhenPowerOn.setTitle(getString(R.string.run_in_background_when_power_on));
            AppConfig.keepScreenOn = new PreferenceItem(getString(R.string.keep_screen_on), 4, (String[]) null, (int[]) null, 0);
            AppConfig.waveDisplay = new PreferenceItem(getString(R.string.wave_display), 2, (String[]) null, (int[]) null, 1);
            AppConfig.automaticWaveDisplay = new PreferenceItem(getString(R.string.automatci_wave_display), 2, (String[]) null, (int[]) null, 1);
            AppConfig.displayPointsInAutomatic = new PreferenceItem(getString(R.string.display_points_in_automatic), 4, (String[]) null, (int[]) null, 0);
            AppConfig.displayCurrentLocation = new PreferenceItem(getString(R.string.display_current_location), 4, (String[]) null, (int[]) null, 0);
            // Default index 4 is the 1gal entry, stored value 100.
            AppConfig.scale = new PreferenceItem(getString(R.string.scale), 3, AppConfig.scaleLabels, AppConfig.scaleValues, 4);
            AppConfig.obPointNumber = new PreferenceItem(getString(R.string.ob_point_number), 3, AppConfig.obPointLabels, AppConfig.obPointValues, 0);
            AppConfig.waveformLabels[0] = getString(R.string.surface);
            AppConfig.waveformLabels[1] = getString(R.string.borehole);
            AppConfig.waveformSelect = new PreferenceItem(getString(R.string.waveform_select), 3, AppConfig.waveformLabels, AppConfig.waveformValues, 0);
            // Fills pgaThresholdsLog before the two borehole items are built, so the array they
            // receive already holds the log values.
            initBoreholeScale();
            // Default index 1 is 0.1gal with value -65536; the tweet condition below uses index 4,
            // 1gal with value 0.
            AppConfig.boreholeWaveformAddCondition = new PreferenceItem(getString(R.string.borehole_waveform_add_condition), 3, AppConfig.boreholeWaveformLabels, AppConfig.pgaThresholdsLog, 1);
            AppConfig.boreholeWaveformTweetCondition = new PreferenceItem(getString(R.string.borehole_waveform_tweet_condition), 3, AppConfig.boreholeWaveformLabels, AppConfig.pgaThresholdsLog, 4);
        }
    }
}
