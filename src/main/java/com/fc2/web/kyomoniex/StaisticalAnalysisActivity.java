/*
 * Shows earthquake statistics as a chart. Two spinners pick a period or intensity level and a
 * region, and requestData asks the bound StatisticalAnalysisService for matching records. One of
 * the ResultCallback methods then turns the returned int arrays into axes, bars and lines on a new
 * ChartDrawer and posts redrawTask. No query runs while service is null, which onPause sets, or
 * before checkGraphSize has measured a non-zero image size; that measurement is retried every 200
 * ms until layout is done. UI work goes to the main thread through runOnUiThread and the handler
 * made in onCreate.
 */
package com.fc2.web.kyomoniex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fc2.web.kyomoniex.quake.MapData;

import java.util.Calendar;
import java.util.LinkedList;

public class StaisticalAnalysisActivity extends Activity implements ResultCallback
{
	Handler handler;
	ImageView graphImage;
	ChartDrawer graphView;
	String[] periodLabels, regionLabels;

	private Runnable retryLayoutTask = new ActivityRefresher(this);

	private Runnable noDataTask = new RestoreSpinnerSelection(this);

	StatisticalAnalysisService service = null;

	private ServiceConnection serviceConnection = new StatsServiceConnection(this);

	/**
	 * Index 0 is negative and so sends requestData to queryPeriodGraph; indices 1 to 6 pass
	 * intensity levels 0 to 5 to queryIntensityGraph, matching periodLabels[1] to [6].
	 */
	private int periodLevels[] = new int[] { -1000, 0, 1, 2, 3, 4, 5 };

	int periodIndex = 0, lastPeriodIndex = 0, regionIndex = 0, lastRegionIndex = 0;

	private boolean largeRegionMode = true;

	/**
	 * Passed as the second level argument of every intensity query; nothing here changes it.
	 */
	private int queryLevel = 5;

	private int graphWidth = 0, graphHeight = 0;

	/**
	 * Pixel margins around the plot area; computeStep uses the same left and right margins as
	 * setupGraph, so they must change together.
	 */
	private final int marginLeft = 60, marginBottom = 100, marginTop = 80, marginRight = 100, spacing = 20;
	
	private final Runnable redrawTask = new UpdateChartImage(this);

	private int[] regionIds;
	
	private int[] monthOffsets = null;

	int state = 0;

	/**
	 * Number of bars of minutesPerBar minutes between the two millisecond times, as a fraction:
	 * 150 minutes apart with 60-minute bars gives 2.5.
	 */
	private float elapsedBars(long past_ms, long now_ms, int minutesPerBar)
	{
		return (now_ms - past_ms) / (minutesPerBar *60.f * 1000.0f);
	}

	/**
	 * Counts days from year 2013 as a running index with a 1-based month. Whole years add
	 * fixedYear*1461/4 rounded down, giving 365, 730, 1095, then 1461 for 2017, which includes one
	 * leap day. Years divisible by 4 add a day from month 3 on, so toDayIndex(2016, 3, 1) is 1095
	 * + 59 + 1 + 1 = 1156.
	 */
	private int toDayIndex(int year, int month, int date)
	{
		// Month start offsets for a non-leap year are built once on first use, so monthOffsets[2]
		// is 31 + 28 = 59.
		if (monthOffsets == null)
		{
			int dayCountCalendar[] = new int[] {31,28,31,30,31,30,31,31,30,31,30,31};
			monthOffsets = new int[12];
			for (int i=0; i<12; ++i)
			{
				monthOffsets[i] = 0;
				for (int k=0; k<i; ++k)
				{
					monthOffsets[i] += dayCountCalendar[k];
				}
			}
		}

		int fixedYear = year - 2013;
		int yearsLater = (fixedYear*365*4 + fixedYear)/4;

		int daysBeforeMonth = (year & 3) == 0 && month >= 3 ? monthOffsets[month-1] +1 : monthOffsets[month-1];

		return yearsLater + daysBeforeMonth + date;
	}

	/**
	 * Runs on each focus change. A missing view or a zero width or height means layout hasn't
	 * happened, so retryLayoutTask is rescheduled. Data is requested only when the size differs
	 * from the stored one, so focus changes without a resize don't query again.
	 */
	final void checkGraphSize()
	{
		graphImage = (ImageView) findViewById(R.id.graph_image);
		if (graphImage == null)
		{
			handler.postDelayed(retryLayoutTask, 200);
		}
		else
		{
			int newWidth = graphImage.getWidth();
			int newHeight = graphImage.getHeight();

			if (newWidth == 0 || newHeight == 0)
			{
				handler.postDelayed(retryLayoutTask, 200);
			}
			else
			{
				if (graphWidth != newWidth || graphHeight != newHeight)
				{
					graphWidth = newWidth;
					graphHeight = newHeight;
					requestData();
				}
			}
		}
	}

	/**
	 * A new ChartDrawer is made for every draw, with the plot inset by the margins: a
	 * 720-pixel-wide image gives a plot 720 - 60 - 100 = 560 pixels wide.
	 */
	private void setupGraph(int minX, int minY, int maxX, int maxY)
	{
		graphView = new ChartDrawer(graphWidth, graphHeight);
		graphView.setArea(marginLeft, marginTop, graphWidth -marginLeft -marginRight, graphHeight -marginTop -marginBottom);
		graphView.setRange(minX, minY, maxX, maxY);
	}
	
	/**
	 * Opens a text dialog prefilled with the current period and region labels; v is null when
	 * called from the options menu.
	 */
	void tweetGraph(View v)
	{
		new AuthorizedStatisticsTextInputDialog(
				this,
				getString(R.string.tweet),
				5,
				false,
				getString(R.string.send),
				periodLabels[periodIndex] +" " +regionLabels[regionIndex],
				new ShareHandler(this)).onViewClick(v, 0);
	}

	/**
	 * Skipped once the activity is finishing; otherwise header and body are stored in title and
	 * message before ShowErrorDialog is posted to the UI thread.
	 */
	void showMessage(String header, String body)
	{
		if (!isFinishing())
		{
			title = header;
			message = body;
			runOnUiThread(new ShowErrorDialog(this));
		}
	}
	
	String title, message;

	int deleteMonths = 0;

	/**
	 * Splits the plot width into value + 1 slots: 560 pixels with value 39 gives 14 pixels per
	 * bar.
	 */
	private float computeStep(int value)
	{
		return (graphWidth -marginLeft -marginRight) / (1.f +value);
	}

	private void setupPeriodSpinner()
	{
		Spinner periodSpinner = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periodLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		periodSpinner.setAdapter(adapter);
		periodSpinner.setSelection(periodIndex);
		periodSpinner.setOnItemSelectedListener(new PeriodSpinnerListener(this));	
	}

	private void setupRegionSpinner()
	{
		// The region choice is reset because the label array's length depends on largeRegionMode,
		// and an old index could point past its end.
		regionIndex = 0; lastRegionIndex = 0;
		Spinner regionSpinner = (Spinner) findViewById(R.id.spinner2);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionLabels);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner.setAdapter(adapter2);
		regionSpinner.setSelection(regionIndex);
		regionSpinner.setOnItemSelectedListener(new RegionSpinnerListener(this));
	}

	private void initPeriodLabels()
	{
		periodLabels = new String[7];
		periodLabels[0] = getString(R.string.earthquake_number_per_day);
		periodLabels[1] = getString(R.string.earthquake_period) +" (" +getString(R.string.gte_ses_int_0) +")";
		periodLabels[2] = getString(R.string.earthquake_period) +" (" +getString(R.string.gte_ses_int_1) +")";
		periodLabels[3] = getString(R.string.earthquake_period) +" (" +getString(R.string.gte_ses_int_2) +")";
		periodLabels[4] = getString(R.string.earthquake_period) +" (" +getString(R.string.gte_ses_int_3) +")";
		periodLabels[5] = getString(R.string.earthquake_period) +" (" +getString(R.string.gte_ses_int_4) +")";
		periodLabels[6] = getString(R.string.earthquake_period) +" (" +getString(R.string.gte_ses_int_5) +")";
	}

	/**
	 * In both modes, entry 0 uses the R.string.zenkoku label with id -1; entry k+1 maps to region
	 * k of the list that largeRegionMode picks.
	 */
	private void initRegionLabels()
	{
		if (largeRegionMode)
		{
			regionLabels = new String[MapData.regionCount +1];
			regionIds = new int[regionLabels.length];
			regionLabels[0] = getString(R.string.zenkoku);
			regionIds[0] = -1;
			for (int k=0; k<MapData.regionCount; ++k)
			{
				regionLabels[k +1] = getString(MapData.getRegionNameId(k));
				regionIds[k +1] = k;
			}
		}
		else
		{

			regionLabels = new String[MapData.subRegionCount +1];
			regionIds = new int[regionLabels.length];
			regionLabels[0] = getString(R.string.zenkoku);
			regionIds[0] = -1;
			for (int k=0; k<MapData.subRegionCount; ++k)
			{
				regionLabels[k +1] = getString(MapData.getSubRegionNameId(k));
				regionIds[k +1] = k;
			}
		}
	}

	/**
	 * Returns without doing anything until the service is set, the index is valid and the image
	 * has been measured; checkGraphSize calls it again once the size is known.
	 */
	final void requestData()
	{
		if (service == null || periodIndex < 0 || periodLevels.length <= periodIndex || graphWidth == 0 || graphHeight == 0)
		{
			return;
		}

		int regionId = regionIds[regionIndex];
		int level = periodLevels[periodIndex];
		if (level < 0)
		{
			service.queryPeriodGraph(level, largeRegionMode, regionId, this);
		}
		else
		{
			service.queryIntensityGraph(level, queryLevel, largeRegionMode, regionId, this);
		}
	}

	private void promptDeleteDatabase()
	{
		if (!isFinishing())
		{
			runOnUiThread(new DeleteRecordsDialog(this));
		}		
	}

	@Override
	public void onRecordsDeleted(int count)
	{
		showMessage(getString(R.string.menu_delete_earthquake_database), getString(R.string.delete) +": " +count +getString(R.string.records));
	}

	/**
	 * Each record is an int[] whose [0] is a bar position and [1] its count. Null or empty input
	 * shows a no-data message and posts noDataTask instead of drawing.
	 */
	@Override
	public void onRecordsLoaded(LinkedList records, int minutesPerBar, long oldest)
	{
		if (records == null || records.size() <= 0)
		{
			showMessage(periodLabels[periodIndex] +" " +regionLabels[regionIndex], getString(R.string.no_data_found));
			handler.post(noDataTask);
			return;
		}

		int maxBarX = 0;

		int maxCount = 0;
		for (Object o : records)
		{
			int[] t = (int[])o;
			if (maxBarX < t[0])
			{
				maxBarX = t[0];
			}
			if (maxCount < t[1])
			{
				maxCount = t[1];
			}
		}

		// The Y top is the largest count plus a quarter, and at least 5: a maximum of 40 gives 50.
		int maxYValue = maxCount;
		maxYValue = maxYValue + (maxYValue>>2);
		maxYValue = Math.max(maxYValue, 5);

		float currentPeriodX = elapsedBars(oldest, System.currentTimeMillis(), minutesPerBar);

		// Widens the axis so that the NOW line, drawn where the current time falls in bar units,
		// stays inside it.
		if (maxBarX < currentPeriodX)
		{
			maxBarX = (int)(0.5f + currentPeriodX);
		}

		maxBarX ++;

		// Picks a power-of-ten step that gives about 5 divisions and doubles it at 6 or more. A
		// top of 50 gives step 10 and ticks 0 to 50; a maximum count of 7 gives a top of 8, step
		// 1, then step 2, for ticks 0, 2, 4, 6 and 8.
		int valueStep1 = Math.max((int)Math.floor(Math.log10(maxYValue) -0.4), 0);
		valueStep1 = (int)Math.pow(10.0, valueStep1);

		int topY = (maxYValue +valueStep1 -1) / valueStep1 * valueStep1;
		if (topY < 4)
		{
			topY = 5;
		}

		int bottomY = 0 / valueStep1 * valueStep1;

		if ((topY -bottomY) /valueStep1 >= 6)
		{
			valueStep1 = valueStep1 *2;
		}

		setupGraph(
				0,
				bottomY,
				maxBarX,
				topY);

		LinkedList<Integer> ticks = new LinkedList<Integer>();
		LinkedList<String> tickLabels = new LinkedList<String>();

		for (int tick=bottomY; tick<=topY; tick+=valueStep1)
		{
			ticks.add(tick);
		}
		graphView.drawYAxis(ticks);

		ticks.clear();

		int minutesPerX = 1;

		String xAxisUnit = "min";

		// Picks the x unit from the axis length in minutes: more than 120 gives hours, more than
		// 6000 gives days, at least 144000 gives 43920-minute months, and bars of at least 4392000
		// minutes give years of 1440*366 minutes.
		int axisMinutes = maxBarX * minutesPerBar;

		if (minutesPerBar >= 43920 *100)
		{
			minutesPerX = 1440 *366;
			xAxisUnit = "year";
		}
		else if (axisMinutes >= 1440 *100)
		{
			minutesPerX = 43920;
			xAxisUnit = "month";
		}
		else if (axisMinutes > 60 *100) 
		{
			minutesPerX = 1440;
			xAxisUnit = "day";
		}
		else if (axisMinutes > 60 *2)
		{
			minutesPerX = 60;
			xAxisUnit = "hour";
		}

		// Takes the axis length in display units and a power-of-ten step, doubled while 5 or more
		// steps fit; if that leaves 3 or fewer, it is halved back. For 100 units this goes 10, 20,
		// 40, then back to 20, giving 5 intervals.
		int intendedStepX = maxBarX * minutesPerBar / minutesPerX;
		int topX = maxBarX;

		int valueStepX = Math.max((int)Math.floor(Math.log10(intendedStepX) -0.4), 0);
		valueStepX = (int)Math.pow(10.0, valueStepX);

		for (;;)
		{
			if (intendedStepX / valueStepX >= 5)
			{
				valueStepX *= 2;
			}
			else if (intendedStepX / valueStepX <= 3 && valueStepX >= 2)
			{
				valueStepX /= 2;
				break;
			}
			else
			{
				break;
			}
		}

		// Converts the step from display units back to bar units, at least one bar: with bars longer
		// than the display step, such as 120-minute bars on an hour axis, it would round to 0.
		int stepX = Math.max(valueStepX * minutesPerX / minutesPerBar, 1);

		// Ticks from a quarter step before the end on carry the unit. With 60-minute bars and 48
		// slots, steps of 10 end at 40, below 46, so the unit gets its own tick at 48.
		int lastEnding = topX - stepX /4;	
		boolean addXAxisLabel = true;

		for (int val = 0; val <= topX; val += stepX)
		{
			ticks.add(val);
			if (val < lastEnding)
			{
				tickLabels.add(String.valueOf(val *minutesPerBar / minutesPerX));
			}
			else
			{
				tickLabels.add(String.valueOf(val *minutesPerBar / minutesPerX) +" " +xAxisUnit);
				addXAxisLabel = false;
			}
		}

		// no tick reached the end of the axis: put the unit label there
		if (addXAxisLabel)
		{
			ticks.add(topX);
			tickLabels.add(xAxisUnit);
		}

		graphView.drawXAxis(ticks, tickLabels);

		// Bar width assumes an eighth more slots than the axis holds: 48 slots give 54, and 560 /
		// 55 makes bars about 10 pixels wide.
		int visibleBars = maxBarX +(maxBarX >>3);

		float width = computeStep(visibleBars -bottomY);
		int[] colors1 = new int[] {
				Color.rgb(128,160,255),
				Color.rgb(128,160,255) };

		graphView.drawBars(records, colors1, width);

		graphView.drawLine(currentPeriodX, bottomY, currentPeriodX, topY, Color.rgb(255-31, 0+12, 0), 0, "NOW");

		// The chart drawn into graphView is handed on through redrawTask on the handler, and the
		// selection just drawn is recorded.
		handler.post(redrawTask);

		lastPeriodIndex = periodIndex; lastRegionIndex = regionIndex;
	}

	/**
	 * Each record is an int[] of year, 1-based month and day, then counts from index 3. Column 3
	 * can be drawn as a line and columns 5 to 9 as bars, all placed at the toDayIndex of the date.
	 */
	@Override
	public void onLabelsLoaded(String[] labels, LinkedList records)
	{
		if (labels == null || records == null || records.size() <= 0)
		{
			showMessage(periodLabels[periodIndex] +" " +regionLabels[regionIndex], getString(R.string.no_data_found));
			handler.post(noDataTask);
			return;
		}

		int xMin = Integer.MAX_VALUE;
		int xMax = 0;
		int yMin = Integer.MAX_VALUE;
		int yMax = 0;
		for (Object o : records)
		{
			int[] t = (int[])o;
			int dayIndex = toDayIndex(t[0], t[1], t[2]);
			if (xMin > dayIndex)
			{
				xMin = dayIndex;
			}
			if (xMax < dayIndex)
			{
				xMax = dayIndex;
			}
			// The Y range covers every count column, including ones that are not drawn.
			for (int k=0; k<t.length; ++k)
			{
				if (k < 3)
				{
					continue;
				}

				if (yMin > t[k])
				{
					yMin = t[k];
				}
				if (yMax < t[k])
				{
					yMax = t[k];
				}
			}
		}

		long dayMS = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayMS);
		int yy = cal.get(Calendar.YEAR);
		int mm = cal.get(Calendar.MONTH);
		mm = mm +1;
		int dd = cal.get(Calendar.DATE);

		int toToday = toDayIndex(yy, mm, dd);

		// Extends x to today, so days after the last record still take up room on the axis.
		if (toToday >xMax)
		{
			xMax = toToday;
		}

		int topIntDay = Math.max(yMax, 5);

		// show at least 20 days
		if ((xMax - xMin)<20)
		{
			xMax = xMin + 20;
		}

		int xR = xMax - xMin + 1;

		int yLength = topIntDay;

		// Uses the same step rule as onRecordsLoaded, but the floor is yMin rounded down to the
		// step, and ticks start at valueStepY, so 0 gets no tick.
		int valueStepY = Math.max((int)Math.floor(Math.log10(yLength) -0.4), 0);
		valueStepY = (int)Math.pow(10.0, valueStepY);

		int topY = (topIntDay +valueStepY -1) / valueStepY * valueStepY;
		int bottomY = yMin / valueStepY * valueStepY;

		if ((topY -bottomY) /valueStepY >= 6)
		{
			valueStepY = valueStepY *2;
		}

		setupGraph(
				xMin,
				bottomY,
				xMax+1,
				topY);

		float width = computeStep(xR + (xR>>3));

		LinkedList<Integer> ticks = new LinkedList<Integer>();
		LinkedList<String> tickLabels = new LinkedList<String>();

		for (int tick=valueStepY; tick<=topY; tick+=valueStepY)
		{
			ticks.add(tick);
		}

		graphView.drawYAxis(ticks);

		ticks.clear();

		int[] last = (int[])records.getLast();
		int xMaxPrev = toDayIndex(last[0], last[1], last[2]);

		// The first record's date gets a month/day tick unless it lies within an eighth of the x
		// span before the last record's day, whose tick is always added further down.
		for (;;)
		{
			int[] first = (int[])records.getFirst();
			int xFirst = toDayIndex(first[0], first[1], first[2]);

			if (xMin > xFirst)
			{
				if (records.isEmpty() == false)
				{
					records.removeFirst();
					continue;
				}
			}
			else
			{
				if (xFirst < xMaxPrev -(xMax-xMin) / 8)
				{
					ticks.add(xFirst);
					tickLabels.add(first[1] +"/" +first[2]);
				}
			}

			break;
		}

		// Column 3 pairs with colors1[0] for the line; the six colors also pair with the six
		// legend labels.
		int[] yIndice = new int[] { 3, 5, 6, 7, 8, 9 };
		int[] colors1 = new int[] {
				Color.rgb(160,160,160),
				Color.rgb(128,160,255),
				Color.rgb(0,204,3),
				Color.rgb(0+208,0+255,0+7),
				Color.rgb(0+255,0+146,0),
				Color.rgb(255-16,0+12,0)};

		String label0 = getString(R.string.all);

		String[] intensityLabels = new String[6];
			intensityLabels[0] = label0;
			for (int k=1; k<6; ++k)
			{
				intensityLabels[k] = getString(R.string.intensity) + String.valueOf(k);
			}

			intensityLabels[5] = intensityLabels[5] +getString(R.string.nami);

		LinkedList<ChartPoint> graphPoints = new LinkedList<ChartPoint>();

		boolean useLine = false;
		int prevXValue = xMin - 1;
		int recordIndex = 0;

		{
			int indexY = yIndice[0];

			for (Object o : records)
			{
				int[] t = (int[])o;
				int xInt = toDayIndex(t[0], t[1], t[2]);
				// Fills days without a record with zeros, from the axis start through today, so the
				// line drops to 0 on gaps.
				for (int k=prevXValue +1; k<xInt; ++k)
				{
					graphPoints.add(new ChartPoint(k, 0));
				}

				graphPoints.add(new ChartPoint(xInt, t[indexY]));

				// The line is drawn only if, on some day, column 3 differs from the sum of columns
				// 5 to 9; otherwise it would match the bar totals on every day.
				if (t[indexY] > 0)
				{
					int sum = 0;
					for (int k=1; k<yIndice.length; k++)
					{
						sum += t[yIndice[k]];
					}

					if (t[indexY] != sum)
					{
						useLine = true;
					}
				}

				// Records at the quarter, half and three-quarter positions also get date ticks,
				// under the same rule near the end.
				if (recordIndex == (records.size()-1)/4 || recordIndex == (records.size()-1)/2 || recordIndex == (records.size()-1)*3/4)
				{
					if (xInt < xMaxPrev -(xMax-xMin) / 8)
					{
						ticks.add(xInt);
						tickLabels.add(t[1] +"/" +t[2]);
					}
				}
				recordIndex++;
				prevXValue = xInt;
			}

			for (int k=prevXValue +1; k<=toToday; ++k)
			{
				graphPoints.add(new ChartPoint(k, 0));
			}
		}

		{
			ticks.add(xMaxPrev);
			tickLabels.add(last[1] +"/" +last[2]);
		}

		if (useLine)
		{
			graphView.drawPolyline(graphPoints, colors1[0]);
		}

		LinkedList intensityPoints = new LinkedList();

		for (Object o : records)
		{
			int[] t = (int[])o;
			int xInt = toDayIndex(t[0], t[1], t[2]);
			if (xMin <= xInt && xInt <= xMax)
			{
				// Each record is repacked as its day index followed by columns 5 to 9, the shape
				// drawBars is given here.
				int[] iPoint = new int[6];
				iPoint[0] = xInt;
				for (int b=1; b<iPoint.length; ++b)
				{
					iPoint[b] = t[b +4];
				}
				intensityPoints.add(iPoint);
			}
		}

		graphView.drawBars(intensityPoints, colors1, width);
		graphView.drawXAxis(ticks, tickLabels);
		graphView.drawLegend(colors1, intensityLabels);

		handler.post(redrawTask);
		lastPeriodIndex = periodIndex; lastRegionIndex = regionIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Labels are built before their spinners because the adapters take the arrays; the handler
		// exists before any callback can post to it. No query starts here: that waits for the
		// service and for checkGraphSize.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_satistical_analysis);
        AppConfig.init(this);

		handler = new Handler();

		initPeriodLabels();
		setupPeriodSpinner();

		initRegionLabels();
		setupRegionSpinner();

		Button tweetButton = (Button) findViewById(R.id.button1);

		if (tweetButton != null) {
			tweetButton.setOnClickListener(new TweetGraphClickListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.satistical_analysis, menu);
		return true;
	}

    @Override
    public void onDestroy() {
        AppConfig.saveItems(this);
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.item_tweet_graph:
			tweetGraph(null);
			break;
		case R.id.item_change_region_selector:
			// Switching between large and sub regions changes the length of the label and id
			// arrays, so both are rebuilt and the spinner is reset before the new query.
			largeRegionMode = !largeRegionMode;
			initRegionLabels();
			setupRegionSpinner();
			requestData();
			break;
		case R.id.item_delete_database:
			promptDeleteDatabase();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Matches the bind in onResume; with service null, requestData does nothing while the activity
	 * is paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Released even before the connection has supplied the service; no disconnect follows.
		service = null;
		unbindService(serviceConnection);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		bindService(new Intent(this, StatisticalAnalysisService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

    /**
     * Sets or clears the show-when-locked window flag from AppConfig each time the activity
     * starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        
		WindowManager.LayoutParams lpT = getWindow().getAttributes();
		if (AppConfig.displayWhenScreenlock.isOn())
		{
			lpT.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		}
		else
		{
			lpT.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		}
		getWindow().setAttributes(lpT);
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		checkGraphSize();
	}
}
