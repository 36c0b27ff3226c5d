/*
 * Shows an episode's measure statistics as doughnut graphs, bar graphs and text rows, with tabs
 * for one week, one month, two months or the whole episode. onCreate loads the episode and its
 * patient from local storage, builds the header bar, then asks the shared StatisticsManager to
 * download measures while a loading animation plays. When the download succeeds, reloadGraphs
 * rebuilds every container for the last saved duration, and each tab tap rebuilds them again for
 * the new one. Bar values are fractions scaled by each measure's scale, and every day in the
 * chosen range gets a bar, with empty points filling missing days. Header icons and the edit menu
 * lead to sibling screens, which replace this one.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.talsadex.custommessenger.customeview.HeaderBar;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.StatisticsManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeWorkflow;
import com.talsadex.therapist.model.MeasureDataPoint;
import com.talsadex.therapist.model.MeasureSeries;
import com.talsadex.therapist.model.MeasureSummaryValue;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.ui.customview.BarGraphView;
import com.talsadex.therapist.ui.customview.DoughnutGraphView;
import com.talsadex.therapist.ui.customview.StringView;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.StringDateComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class StatisticsActivity extends BaseActivity implements View.OnClickListener, HeaderBar.HeaderBarClickListener {
    private static final String DEBUG_TAG = "StatisticsActivity";
    private static final int REQUEST_CODE_EDIT_PATIENT = 0;

    private String episodeId;
    private Episode episode;
    private boolean shouldUpdateLastView;
    private HeaderBar statsHeaderBar;
    Button graphButtonOneWeek, graphButtonOneMonth, graphButtonTwoMonth, graphButtonAll;
    private AnimationDrawable loadingAnimation;

    private LinearLayout loadingIndicatorView;
    private ImageView loadingIndicatorImage;
    private LinearLayout barGraphContainer;
    private LinearLayout doughnutGraphContainer;
    private LinearLayout stringContainer;
    /**
     * Duration the containers were last built for; it starts null, so the first reloadGraphs call
     * with a non-null type always rebuilds.
     */
    private UsageData.GraphDurationType activeGraphDurationType;

    /**
     * Each count yields count + 1 bars, because fillDaysData runs from this many days ago up to
     * and including today.
     */
    private static final int GRAPH_DURATION_COUNT_ONE_WEEK = 7;
    private static final int GRAPH_DURATION_COUNT_ONE_MONTH = 30;
    private static final int GRAPH_DURATION_COUNT_TWO_MONTH = 60;

    private Menu menu;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the result API requires.
     */
    ActivityResultLauncher<Intent> editPatientActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Only the header text is refreshed from a fresh database read; the episode
                    // field keeps the copy loaded in onCreate.
                    updateHeaderBar(new EpisodeManager(StatisticsActivity.this).getEpisodeFromDatabaseById(episodeId));
                }
            }
    );

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_statistics);
        // The tip screen is started at most once per stored flag, because showStatsTipScreen sets
        // the flag right after launching it.
        if (!UsageDataManager.getSharedInstance().isStatsTipsShown()) {
            showStatsTipScreen();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getExtras() must be non-null here; the episode id it carries is the key for the database
        // read and for the download.
        shouldUpdateLastView = getIntent().getExtras().getBoolean("update_last_view", false);
        episodeId = getIntent().getExtras().getString("episode_id");
        hideVirtualVisitFAB = getIntent().getBooleanExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, false);
        EpisodeManager episodeManager = new EpisodeManager(StatisticsActivity.this);
        this.episode = episodeManager.getEpisodeFromDatabaseById(episodeId);
        // The patient is attached before setupHeaderBar, which reads the first and last names from
        // it.
        this.episode.setPatient(new PatientRepository(this).getPatientById(this.episode.getPatientId()));
        setupHeaderBar();
        // Views must be bound before the fetch, because showLoadingStatisticsScreen uses the
        // loading indicator views.
        setupViews();
        fetchMeasuresFromServer();

    }

    private void setupViews() {
        this.graphButtonOneWeek = (Button) this.findViewById(R.id.stats_duration_one_week_btn);
        this.graphButtonOneWeek.setOnClickListener(this);
        this.graphButtonOneMonth = (Button) this.findViewById(R.id.stats_duration_one_month_btn);
        this.graphButtonOneMonth.setOnClickListener(this);
        this.graphButtonTwoMonth = (Button) this.findViewById(R.id.stats_duration_two_month_btn);
        this.graphButtonTwoMonth.setOnClickListener(this);
        this.graphButtonAll = (Button) this.findViewById(R.id.stats_duration_all_btn);
        this.graphButtonAll.setOnClickListener(this);
        this.barGraphContainer = (LinearLayout) this.findViewById(R.id.stats_bar_graph_container);
        this.doughnutGraphContainer = (LinearLayout) this.findViewById(R.id.stats_doughnut_graph_container);
        this.stringContainer = (LinearLayout) this.findViewById(R.id.stats_string_container);
        this.loadingIndicatorView = (LinearLayout) this.findViewById(R.id.statisticsLoadingIndicatorView);
        this.loadingIndicatorImage = (ImageView) this.findViewById(R.id.statistics_loading_indicator);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.patient_details_menu, menu);
        MenuItem edit = menu.findItem(R.id.menu_patient_details_edit);
        // Editing is enabled only when MessageManager has no associate set.
        edit.setEnabled(canReadPatient());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the screen and still falls through to the superclass handler,
                // while the edit item returns true at once.
                finish();
                break;
            case R.id.menu_patient_details_edit:
                startEditPatientActivity();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showStatsTipScreen() {
        Intent tipActivity = new Intent(this, TipsActivity.class);
        tipActivity.putExtra("tipType", 3);
        startActivity(tipActivity);
        UsageDataManager.getSharedInstance().setStatsTipsShown(true);
    }

    private void setupHeaderBar() {
        EpisodeManager episodeManager = new EpisodeManager(this);
        statsHeaderBar = (HeaderBar) findViewById(R.id.stats_header_bar);
        if (episode.getType() != null) {
            // The aligner settings icon is shown when the episode type has a workflow, or when the
            // episode has no type at all.
            statsHeaderBar.setAlignerSettingsIconVisibility(episode.getType().getWorkflow() != null);
        } else {
            statsHeaderBar.setAlignerSettingsIconVisibility(true);
        }
        // The progress icon appears only when EpisodeManager finds a workflow-tracked measure id
        // for this episode.
        statsHeaderBar.setProgressIconVisibility(episodeManager.getWorkFlowTrackedMeasureId(episode) != null);
        statsHeaderBar.setMessageIconState(false);
        statsHeaderBar.setStatsIconState(true);
        statsHeaderBar.setAlignerSettingsIconState(false);
        statsHeaderBar.setProgressIconState(false);

        statsHeaderBar.setPatientName(this.episode.getPatient().getFirstName() + " " + this.episode.getPatient().getLastName());
        statsHeaderBar.setEpisodeDescription(this.episode.getDescription());
        this.statsHeaderBar.setHeaderBarClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stats_duration_one_week_btn:
                // reloadGraphs runs first, so its own typeface changes are followed by these Fonts
                // calls, which give style 1 to the chosen button and 0 to the other three.
                this.reloadGraphs(UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ONE_WEEK);
                Fonts.setFont(this, this.graphButtonOneWeek, 1);
                Fonts.setFont(this, this.graphButtonOneMonth, 0);
                Fonts.setFont(this, this.graphButtonTwoMonth, 0);
                Fonts.setFont(this, this.graphButtonAll, 0);
                break;

            case R.id.stats_duration_one_month_btn:
                this.reloadGraphs(UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ONE_MONTH);
                Fonts.setFont(this, this.graphButtonOneWeek, 0);
                Fonts.setFont(this, this.graphButtonOneMonth, 1);
                Fonts.setFont(this, this.graphButtonTwoMonth, 0);
                Fonts.setFont(this, this.graphButtonAll, 0);
                break;

            case R.id.stats_duration_two_month_btn:
                this.reloadGraphs(UsageData.GraphDurationType.GRAPH_DURATION_TYPE_TWO_MONTH);
                Fonts.setFont(this, this.graphButtonOneWeek, 0);
                Fonts.setFont(this, this.graphButtonOneMonth, 0);
                Fonts.setFont(this, this.graphButtonTwoMonth, 1);
                Fonts.setFont(this, this.graphButtonAll, 0);
                break;

            case R.id.stats_duration_all_btn:
                this.reloadGraphs(UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ALL);
                Fonts.setFont(this, this.graphButtonOneWeek, 0);
                Fonts.setFont(this, this.graphButtonOneMonth, 0);
                Fonts.setFont(this, this.graphButtonTwoMonth, 0);
                Fonts.setFont(this, this.graphButtonAll, 1);
                break;
        }

    }

    private void fetchMeasuresFromServer() {
        this.showLoadingStatisticsScreen();
        // The listener runs when the download finishes; on a non-zero error code the loading
        // screen still hides, but no graphs are built.
        StatisticsManager.getSharedmanager().downloadMeasures(this.episodeId, this.episode.getClinicId(), 0,
                new StatisticsManager.StatisticsManagerListener() {
                    @Override
                    public void statsDownloaded(ArrayList<MeasureSeries> measureSeries,
                                                AppError error) {
                        StatisticsActivity.this.hideLoadingStatisticsScreen();
                        if (error.getErrorCode() == 0) {
                            // Graphs are drawn with the duration saved in UsageDataManager, so the
                            // screen reopens on the tab the user last chose.
                            StatisticsActivity.this.reloadGraphs(UsageDataManager.getSharedInstance().getLastGraphDurationtype());
                        }
                    }
                });

    }

    private void reloadGraphs(UsageData.GraphDurationType graphDurationType) {
        // The choice is saved before the early return, so tapping the active tab still persists it
        // but leaves the views as they are.
        UsageDataManager.getSharedInstance().setLastGraphDurationtype(graphDurationType);
        if (this.activeGraphDurationType == graphDurationType) {
            return;
        }

        this.activeGraphDurationType = graphDurationType;

        this.updateTabIndicators(graphDurationType);
        this.clearGraphContainers();
        // The series are read back from the shared StatisticsManager rather than passed in from
        // the download callback.
        this.setupGraphContainer(StatisticsManager.getSharedmanager().getMeasureDetails(), graphDurationType);
    }

    private void setupGraphContainer(ArrayList<MeasureSeries> statsDataFromServer, UsageData.GraphDurationType graphDurationType) {
        // Doughnuts come from the episode's stored measure summary, not from the downloaded
        // series, so they show even for measures without data points.
        if (episode.getMeasureSummary() != null && episode.getMeasureSummary().getMeasureSummaryValues() != null) {
            for (MeasureSummaryValue measure : episode.getMeasureSummary().getMeasureSummaryValues()) {
                if (measure.getMeasure() != null) {
                    if (measure.getMeasure().getSummaryFormat() != null) {
                        if (measure.getMeasure().getDetailFormat().contains("doughnut")) {
                            DoughnutGraphView doughnutGraph = new DoughnutGraphView(this);
                            this.doughnutGraphContainer.addView(doughnutGraph);
                            populateDoughnutGraphNew(measure, doughnutGraph);
                        }
                    }
                }

            }
        }

        // One series can add both a bar graph and a future-date row, since the two format checks
        // are independent.
        for (final MeasureSeries measureDetail : statsDataFromServer) {
            String graphDisplayType = measureDetail.getMeasure().getDetailFormat();
            if (graphDisplayType == null || graphDisplayType.isEmpty()) {
                continue;
            }

            if (graphDisplayType.contains("bar")) {
                final TextView labelTextView = new TextView(this);
                labelTextView.setTextSize(14);
                labelTextView.setTextColor(getResources().getColor(R.color.text_white_color));
                labelTextView.setGravity(Gravity.CENTER);
                Fonts.setFont(this, labelTextView, 0);

                LinearLayout.LayoutParams labelViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins and heights are given in dp and converted to pixels; on a screen with
                // density 2.0 this margin is 40 px and the bar graph below is 200 px high.
                final int margin = (int) (getResources().getDisplayMetrics().density * 20.0f);

                labelViewLayout.setMargins(0, margin, 0, 0);
                labelTextView.setLayoutParams(labelViewLayout);

                final BarGraphView barGraph = new BarGraphView(this);
                int height = (int) (getResources().getDisplayMetrics().density * 100.0f);

                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                barGraph.setLayoutParams(layout);

                this.barGraphContainer.addView(labelTextView);
                this.barGraphContainer.addView(barGraph);

                // Populate once the graph has been laid out, so its size is known
                barGraph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself after the first layout pass, so each bar
                        // graph is filled exactly once, with the duration captured when it was
                        // created.
                        StatisticsActivity.this.populateBarGraph(labelTextView, barGraph, measureDetail, graphDurationType);
                        barGraph.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

            }

            if (graphDisplayType.contains("futuredate")) {
                StringView stringView = new StringView(this);
                this.stringContainer.addView(stringView);
                populateStringView(measureDetail, stringView);
            }
        }

        EpisodeManager episodeManager = new EpisodeManager(this);
        // The next-change row is added only when EpisodeManager reports a next-change measure id
        // for the episode.
        if ( episodeManager.getNextChangeMeasureId(this.episode) != null) {
            StringView stringView = new StringView(this);
            this.stringContainer.addView(stringView);
            displayNextChangeDays(stringView);
        }

        // The doughnut row is hidden when no summary value produced a doughnut, so it takes no
        // space.
        if (this.doughnutGraphContainer.getChildCount() == 0) {
            this.doughnutGraphContainer.setVisibility(View.GONE);
        }
    }

    private void populateDoughnutGraphNew(MeasureSummaryValue measureSummaryValue, DoughnutGraphView doughnutGraphView) {
        Integer measureScale = measureSummaryValue.getMeasureScale();
        // A "progress" measure uses the scale from the episode's custom values in place of the
        // summary's own scale.
        if (measureSummaryValue.getMeasure().getSummaryFormat().equals("progress")) {
            measureScale = this.getAlignerScale();
        }

        int progressValue = 0;
        int progressValueOnScale = 0;
        if (measureScale != null) {
            // The measure value is a fraction of the scale: a null or non-positive value leaves 0
            // progress, and 1 or more fills the doughnut.
            if (measureSummaryValue.getMeasureValue() != null && measureSummaryValue.getMeasureValue() > 0) {
                if (measureSummaryValue.getMeasureValue() >= 1) {
                    progressValue = 100;
                    progressValueOnScale = measureScale;
                } else {
                    // The rounding uses the summary's own scale, and then the cap and percentage
                    // use measureScale; for value 0.45 and scale 10, round(4.5) gives 5, which is
                    // 50 percent.
                    int valueOnScale = Math.round(measureSummaryValue.getMeasureValue() * measureSummaryValue.getMeasureScale());
                    if (valueOnScale > measureScale) {
                        valueOnScale = measureScale;
                    }
                    progressValueOnScale = valueOnScale;
                    progressValue = (int) (((double) progressValueOnScale / measureScale) * 100.0);
                }
            } else {
                progressValueOnScale = 0;
            }
        }
        // When measureScale is null, both progress values stay 0 and a null scale is passed on to
        // the view.
        doughnutGraphView.setupView(progressValue, progressValueOnScale, measureScale, getGraphTitleNew(measureSummaryValue));
    }

    private void populateDoughnutGraph(MeasureSeries measureDetail, DoughnutGraphView doughnutGraphView) {
        if (measureDetail.getDataPoints().size() > 0) {
            Integer measureScale = measureDetail.getMeasure().getScale();
            if (measureDetail.getMeasure().getSummaryFormat() != null && measureDetail.getMeasure().getSummaryFormat().equals("progress")) {
                measureScale = this.getAlignerScale();
            }

            int progressValue = 0;
            int progressValueOnScale = 0;
            if (measureScale != null) {
                // The sort reorders the series' own list in place, and then the last point after
                // the sort is the one shown.
                Collections.sort(measureDetail.getDataPoints(), new StringDateComparator());
                MeasureDataPoint point = measureDetail.getDataPoints().get(measureDetail.getDataPoints().size() - 1);
                if (point.getValue() > 0) {
                    if (point.getValue() >= 1) {
                        progressValue = 100;
                        progressValueOnScale = measureScale;
                    } else {
                        // The point's value is multiplied by the measure's scale and capped at
                        // measureScale; for value 0.3 and scale 20, the result is 6 of 20, or 30
                        // percent.
                        int value = Math.round(point.getValue() * measureDetail.getMeasure().getScale());
                        if (value > measureScale) {
                            value = measureScale;
                        }
                        progressValueOnScale = value;
                        progressValue = (int) (((double) progressValueOnScale / measureScale) * 100.0);
                    }
                } else {
                    progressValueOnScale = 0;
                }
            }

            doughnutGraphView.setupView(progressValue, progressValueOnScale, measureScale, getGraphTitle(measureDetail));
        }
    }

    private void populateBarGraph(TextView labelTextView, BarGraphView barGraph, MeasureSeries measureDetail, UsageData.GraphDurationType graphDurationType) {
        labelTextView.setText(getGraphTitle(measureDetail));
        Integer measureScale = measureDetail.getMeasure().getScale();
        if (measureDetail.getMeasure().getSummaryFormat() != null && measureDetail.getMeasure().getSummaryFormat().equals("progress")) {
            measureScale = this.getAlignerScale();
        }

        // A measure with a scale of 1 is drawn as a yes/no graph, and getYLabels then returns No
        // and Yes labels.
        barGraph.setIsMeasureYesNo(measureDetail.getMeasure().getScale() == 1);
        barGraph.setHorizontalLines(true);
        barGraph.setVerticalLines(false);
        if (measureScale != null) {
            barGraph.setxLabels(getXLabels(measureDetail.getDataPoints(), graphDurationType));
            // Y labels use measureScale, which may be the aligner scale, and the measure's own
            // scale decides the yes/no case.
            barGraph.setyLabels(getYLabels(measureScale, measureDetail.getMeasure().getUnits(), measureDetail.getMeasure().getScale()));

            String startColor = measureDetail.getMeasure().getColor();
            String endColor = measureDetail.getMeasure().getSecondaryColor();
            if (startColor != null) {
                // Colors may come without a leading '#'; one is added before validation, and an
                // invalid start color leaves the graph's default colors untouched.
                startColor = startColor.startsWith("#") ? startColor : "#" + startColor;
                if (Common.isValidHex(startColor)) {
                    // A missing or invalid secondary color falls back to the start color, which
                    // makes the gradient and median a single color.
                    endColor = endColor != null ? (endColor.startsWith("#") ? endColor : "#" + endColor) : startColor;
                    endColor = Common.isValidHex(endColor) ? endColor : startColor;

                    String medianColor = getMedianColor(startColor, endColor);
                    barGraph.setBarColorStart(Color.parseColor(startColor));
                    barGraph.setBarColorEnd(Color.parseColor(endColor));
                    barGraph.setMedianColor(Color.parseColor(medianColor));
                }
            }

            if (measureDetail != null) {
                // This fills the data, sets the maximum and replaces the x labels set above with
                // ones from the gap-filled date range.
                getValidDataBasedOnDates(barGraph, measureDetail, measureScale, graphDurationType);
            }

            barGraph.updateGraph();
        }
    }

    private void populateStringView(MeasureSeries measureDetail, StringView stringView) {
        int measureValue = 0;
        if (measureDetail.getDataPoints().size() > 0) {
            int measureScale = measureDetail.getMeasure().getScale();
            Collections.sort(measureDetail.getDataPoints(), new StringDateComparator());
            // The latest point's fraction is turned into a whole count on the scale, e.g. value
            // 0.5 on scale 14 gives 7, and that count is passed to getFutureDate; an empty series
            // passes 0.
            measureValue = Math.round(measureDetail.getDataPoints().get(measureDetail.getDataPoints().size() - 1).getValue() * measureScale);
        }
        stringView.setupView(measureDetail.getMeasure().getDescription(), StatisticsManager.getSharedmanager().getFutureDate(measureValue));

        String startColor = measureDetail.getMeasure().getColor();
        if (startColor != null) {
            startColor = startColor.startsWith("#") ? startColor : "#" + startColor;
            if (Common.isValidHex(startColor)) {
                stringView.setLabelColor(Color.parseColor(startColor));
            }

        }
    }

    private void displayNextChangeDays(StringView stringView) {
        String changeLabel = getString(R.string.place_holder);

        // Without a workflow trigger or a next exercise day, the row shows the placeholder string.
        if (this.episode.getWorkflowTrigger() != null && this.episode.getWorkflowTrigger().getNextExerciseDay() != null) {
            int value = this.episode.getWorkflowTrigger().getNextExerciseDay();
            if (value <= 0) {
                changeLabel = getResources().getString(R.string.text_today);
            } else {
                // The unit word follows the count: 1 gives "day", and 3 gives "days"; zero or a
                // negative count shows the today text instead.
                changeLabel = getResources().getString(R.string.text_next_change, value, value == 1 ? "day" : "days");
            }
        }

        stringView.setupView(getString(R.string.label_next_change), changeLabel);
        stringView.setLabelColor(getResources().getColor(R.color.stats_next_change_text_color));
    }

    private void clearGraphContainers() {
        // All three containers are emptied before each rebuild, so views from the previous
        // duration never pile up.
        this.barGraphContainer.removeAllViews();
        this.doughnutGraphContainer.removeAllViews();
        this.stringContainer.removeAllViews();
    }

    public void getValidDataBasedOnDates(BarGraphView graphView, MeasureSeries measureDetail, int dataPointMaxValue, UsageData.GraphDurationType graphDurationType) {
        ArrayList<MeasureDataPoint> dataPointsWithTimeRange = new ArrayList<>();
        if (graphDurationType == UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ALL) {
            // For the whole episode, the range runs from the begin date to today, with seven days
            // as the minimum; an episode begun 3 days ago gives 4 and is raised to 7, while one
            // begun 40 days ago gives 41.
            int durationSinceStart = Common.getDaysSinceDate(new Date(this.episode.getBeginDate())) + 1;
            if (durationSinceStart < GRAPH_DURATION_COUNT_ONE_WEEK)  {
                fillDaysData(measureDetail.getDataPoints(), dataPointsWithTimeRange, GRAPH_DURATION_COUNT_ONE_WEEK);
            } else {
                fillDaysData(measureDetail.getDataPoints(), dataPointsWithTimeRange, durationSinceStart);
            }

        } else if (graphDurationType == UsageData.GraphDurationType.GRAPH_DURATION_TYPE_TWO_MONTH) {
            fillDaysData(measureDetail.getDataPoints(), dataPointsWithTimeRange, GRAPH_DURATION_COUNT_TWO_MONTH);
        } else if (graphDurationType == UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ONE_MONTH) {
            fillDaysData(measureDetail.getDataPoints(), dataPointsWithTimeRange, GRAPH_DURATION_COUNT_ONE_MONTH);
        } else if (graphDurationType == UsageData.GraphDurationType.GRAPH_DURATION_TYPE_ONE_WEEK) {
            fillDaysData(measureDetail.getDataPoints(), dataPointsWithTimeRange, GRAPH_DURATION_COUNT_ONE_WEEK);
        }

        ArrayList<Double> dataPoints = getDataPoints(dataPointsWithTimeRange, measureDetail.getMeasure().getScale());
        int maxDataPoint = getMaxValue(dataPoints);
        // The graph's maximum is the larger of the scale and the highest scaled value, so a value
        // above the scale still fits; with scale 10 and a point at 1.2, the maximum becomes 12.
        dataPointMaxValue = (maxDataPoint > dataPointMaxValue) ? maxDataPoint : dataPointMaxValue;
        graphView.setxLabels(getXLabels(dataPointsWithTimeRange, graphDurationType));
        graphView.setDataPointMax(dataPointMaxValue);
        graphView.setDataPoints(dataPoints);
    }

    private void fillDaysData(ArrayList<MeasureDataPoint> dataPointsWithoutGaps, ArrayList<MeasureDataPoint> dataPointsWithTimeRange, int durationCount) {
        Calendar c;
        // Days are visited from oldest to today, so the output list is in date order and holds
        // durationCount + 1 entries.
        for (int i = durationCount; i >= 0; i--) {
            c = Calendar.getInstance();
            c.setTime(new Date());
            // A fresh Calendar from the current time is taken on each pass, and the day offset is
            // subtracted from it.
            c.add(Calendar.DAY_OF_YEAR, -i);

            boolean isDateAvailable = false;
            String strDate = Common.getStringDate(c.getTime());
            // Only the first point whose date string matches the day is used; any later points for
            // the same day are skipped.
            for (MeasureDataPoint measureDetailNew : dataPointsWithoutGaps) {
                if (Common.getStringDate(measureDetailNew.getCalendarDate()).equals(strDate) && (Common.getStringDate(measureDetailNew.getCalendarDate()).equals(strDate))) {
                    isDateAvailable = true;
                    dataPointsWithTimeRange.add(measureDetailNew);
                    break;
                }
            }

            // Fill the gap with an empty data point for that day
            if (!isDateAvailable) {
                // The filler point carries only the date string, so the day still gets a bar slot
                // and an x position.
                MeasureDataPoint measureDetailNew = new MeasureDataPoint();
                measureDetailNew.setCalendarDate(strDate);
                dataPointsWithTimeRange.add(measureDetailNew);
            }
        }
    }

    private void updateTabIndicators(UsageData.GraphDurationType graphDuration) {

        Typeface regularTypeFace = Typeface.create("sans-serif", Typeface.NORMAL);
        Typeface boldTypeFace = Typeface.create("sans-serif", Typeface.BOLD);

        // All four buttons are reset to regular first, so exactly one ends up bold after the
        // switch.
        this.graphButtonOneWeek.setTypeface(regularTypeFace);
        this.graphButtonOneMonth.setTypeface(regularTypeFace);
        this.graphButtonTwoMonth.setTypeface(regularTypeFace);
        this.graphButtonAll.setTypeface(regularTypeFace);

        switch (graphDuration) {
            case GRAPH_DURATION_TYPE_ONE_WEEK:
                this.graphButtonOneWeek.setTypeface(boldTypeFace);
                break;
            case GRAPH_DURATION_TYPE_ONE_MONTH:
                this.graphButtonOneMonth.setTypeface(boldTypeFace);
                break;
            case GRAPH_DURATION_TYPE_TWO_MONTH:
                this.graphButtonTwoMonth.setTypeface(boldTypeFace);
                break;
            case GRAPH_DURATION_TYPE_ALL:
                this.graphButtonAll.setTypeface(boldTypeFace);
                break;
        }
    }

    // Averages each RGB channel of two "#RRGGBB" colors
    private String getMedianColor(String color1, String color2) {
        // Expects "#RRGGBB" input with channels at characters 1 to 6; integer halving truncates,
        // so #FF0000 and #0000FF give #7F007F.
        StringBuilder medianHex = new StringBuilder("#");
        for (int channel = 0; channel < 3; channel++) {
            int start = channel * 2 + 1;
            int end = channel * 2 + 3;
            String part1 = color1.substring(start, end);
            String part2 = color2.substring(start, end);
            medianHex.append(String.format("%02X", (Integer.parseInt(part1, 16) + Integer.parseInt(part2, 16)) / 2));
        }
        return medianHex.toString();
    }

    private String getGraphTitle(MeasureSeries measureDetail) {
        // Falls back to the measure name when the description is null or empty.
        return (measureDetail.getMeasure().getDescription() != null && !measureDetail.getMeasure().getDescription().isEmpty()) ? measureDetail.getMeasure().getDescription() : measureDetail.getMeasure().getName();
    }

    private String getGraphTitleNew(MeasureSummaryValue measureSummaryValue) {
        return (measureSummaryValue.getMeasure().getDescription() != null && !measureSummaryValue.getMeasure().getDescription().isEmpty()) ? measureSummaryValue.getMeasure().getDescription() : measureSummaryValue.getMeasure().getName();
    }

    private String[] getXLabels(ArrayList<MeasureDataPoint> dataPoints, UsageData.GraphDurationType graphDuration) {
        int xLabelCount = 0;

        switch (graphDuration) {
            case GRAPH_DURATION_TYPE_ONE_WEEK:
                xLabelCount = 2;
                break;
            case GRAPH_DURATION_TYPE_ONE_MONTH:
                xLabelCount = 5;
                break;
            case GRAPH_DURATION_TYPE_TWO_MONTH:
                xLabelCount = 9;
                break;
            case GRAPH_DURATION_TYPE_ALL:
                xLabelCount = 2;
                break;
        }

        // Each duration gets a fixed number of label slots; only the first and last hold dates,
        // and the rest are blanks, so one month gives [first, " ", " ", " ", last].
        String[] xLabelNames = new String[xLabelCount];
        // For a null or empty list, the array is returned with null entries.
        if (dataPoints != null && dataPoints.size() > 0) {
            for (int i = 0; i < xLabelCount; i++) {
                xLabelNames[i] = " ";
            }

            xLabelNames[0] = Common.getDateInDayMonthFormat(dataPoints.get(0).getCalendarDate());
            xLabelNames[xLabelCount - 1] = Common.getDateInDayMonthFormat(dataPoints.get(dataPoints.size() - 1).getCalendarDate());
        }

        return xLabelNames;
    }

    private String[] getYLabels(int medianValue, String units, int scale) {
        if (scale == 1) {
            // A scale of 1 marks a yes/no measure, so numeric labels are replaced by No at the
            // bottom and Yes at the top.
            return new String[]{"No", "", "Yes"};
        }
        if (units != null && units.equals("percent")) {
            // The middle label is half the top value, using integer division, so 15 gives "7%" and
            // "15%" for percent units.
            return new String[]{"", String.valueOf(medianValue / 2) + "%", String.valueOf(medianValue) + "%"};
        }
        return new String[]{"", String.valueOf(medianValue / 2), String.valueOf(medianValue)};
    }

    private ArrayList<Double> getDataPoints(ArrayList<MeasureDataPoint> dataPoints, int scale) {
        ArrayList<Double> convertedDataPoints = new ArrayList<>();

        for (MeasureDataPoint measureDetailNew : dataPoints) {
            // Stored values are fractions, and multiplying by the measure's scale gives the
            // plotted height, e.g. 0.8 on scale 10 plots as 8.
            convertedDataPoints.add((double) (measureDetailNew.getValue() * scale));
        }

        return convertedDataPoints;
    }

    /**
     * Does nothing; the stats icon is already set active in setupHeaderBar.
     */
    @Override
    public void onStatsClicked() {

    }

    @Override
    public void onMessagesClicked() {
        Intent messageIntent = new Intent(this, MessageViewActivity.class);
        messageIntent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeId);
        // The update flag and the ongoing virtual visit flag are passed along so the next screen
        // behaves the same way; this screen finishes after starting it.
        messageIntent.putExtra("update_last_view", shouldUpdateLastView);
        messageIntent.putExtra("firstName", this.episode.getPatient().getFirstName());
        messageIntent.putExtra("lastName", this.episode.getPatient().getLastName());
        messageIntent.putExtra("description", this.episode.getDescription());
        messageIntent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(messageIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onAlignerSettingsClicked() {

        // The section is recorded only when the screen was opened with update_last_view set.
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.ALIGNER_SETTINGS);
        Intent alignerSettingsIntent = new Intent(this, AlignerSettingsActivity.class);
        alignerSettingsIntent.putExtra("episode_id", this.episodeId);
        alignerSettingsIntent.putExtra("update_last_view", this.shouldUpdateLastView);
        alignerSettingsIntent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(alignerSettingsIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onProgressClicked() {
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.PROGRESS);
        Intent progressIntent = new Intent(this, ProgressActivity.class);
        progressIntent.putExtra("episode_id", this.episodeId);
        progressIntent.putExtra("update_last_view", this.shouldUpdateLastView);
        progressIntent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, hideVirtualVisitFAB);
        startActivity(progressIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void updateHeaderBar(Episode episode) {
        statsHeaderBar.setPatientName(episode.getPatient().getFirstName() + " " + episode.getPatient().getLastName());
        statsHeaderBar.setEpisodeDescription(episode.getDescription());
    }

    private void startEditPatientActivity() {
        Intent intent = new Intent(this, CreatePatientActivity.class);
        intent.putExtra("in_edit_mode", true);
        intent.putExtra("episode_id", this.episodeId);
        editPatientActivityResultLauncher.launch(intent);

    }

    private void hideMenuItem(MenuItem menuItem) {
        menuItem.setVisible(false);
    }

    private boolean canReadPatient() {
        // Returns true only when MessageManager has no associate set; the result enables the edit
        // menu item.
        return MessageManager.getSharedInstance().getAssociate() == null;
    }

    private int getMaxValue(ArrayList<Double> dataPoints) {
        double max = 0;
        // An empty or null list gives 0; otherwise the scan starts from the first element, and the
        // maximum is rounded to the nearest integer.
        if (dataPoints != null && dataPoints.size() > 0) {
            max = dataPoints.get(0);
            for (double number : dataPoints) {
                if (max < number) {
                    max = number;
                }
            }
        }

        return (int) Math.round(max);
    }

    private void updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection section) {
        if (shouldUpdateLastView) {
            UsageDataManager.getSharedInstance().setLastViewForEpisode(section);
        }
    }

    private Integer getAlignerScale() {
        // Returns null when any link is missing: workflow, scale attribute id, custom values map
        // or value. A stored value that is not numeric makes parseInt throw NumberFormatException.
        EpisodeWorkflow workflow = episode.getType().getWorkflow();
        if (workflow != null) {
            String scaleAttributeId = workflow.getScaleAttributeId();
            if (scaleAttributeId != null) {
                if (episode.getCustomValues() != null) {
                    String value = episode.getCustomValues().get(scaleAttributeId);
                    if (value != null) {
                        return Integer.parseInt(value);
                    }
                }
            }
        }
        return null;
    }

    private void showLoadingStatisticsScreen() {
        // The animation starts only when the indicator is hidden, so repeated calls don't restart
        // it; the image's background must be an AnimationDrawable for the cast.
        if (this.loadingIndicatorView.getVisibility() == View.INVISIBLE || this.loadingIndicatorView.getVisibility() == View.GONE) {
            this.loadingIndicatorView.setVisibility(View.VISIBLE);
            this.loadingAnimation = (AnimationDrawable) this.loadingIndicatorImage.getBackground();
            this.loadingAnimation.start();
        }
    }

    private void hideLoadingStatisticsScreen() {
        if (this.loadingAnimation != null && this.loadingAnimation.isRunning()) {
            this.loadingAnimation.stop();
        }
        // INVISIBLE rather than GONE keeps the indicator's layout space, and a later show call can
        // start the animation again.
        this.loadingIndicatorView.setVisibility(View.INVISIBLE);
    }
}
