package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;

/**
 * Bar graph built from child views rather than canvas drawing. Grid lines and bars go in
 * graphPlotView, axis labels go in this layout, and drawGraph rebuilds them whenever needsRedraw
 * is set.
 */
public class BarGraphView extends RelativeLayout {

    private static final String DEBUG_TAG = "BarGraphView";

    //constants
    private static final int GRAPH_LEFT_MARGIN = 100;
    /**
     * onMeasure subtracts these pixel margins from the offered size to get the plot area. The top
     * margin only shrinks graphHeight and is never set on graphPlotView.
     */
    private static final int GRAPH_TOP_MARGIN = 30;
    private static final int GRAPH_RIGHT_MARGIN = 50;
    private static final int GRAPH_BOTTOM_MARGIN = 50;

    /**
     * Label boxes in pixels. Each x label is shifted left by half its width so it centres on its
     * tick.
     */
    private static final int GRAPH_AXIS_X_MARKER_LABEL_WIDTH = 150;
    private static final int GRAPH_AXIS_Y_MARKER_LABEL_WIDTH = 120;
    private static final int GRAPH_AXIS_MARKER_LABEL_HEIGHT = 50;

    private static final int GRAPH_AXIS_MARKER_LABEL_MARGIN = 0;

    //defaults
    private static final int GRAPH_FOOTER_HEIGHT = 2;
    private static final int GRAPH_GRID_LINE_WIDTH = 1;
    private static final int GRAPH_BAR_DEFAULT_MAX = 10;
    private static final int GRAPH_FOOTER_COLOR = R.color.stats_graph_footer_bg_color;
    private static final int GRAPH_BAR_DEFAULT_COLOR_START = R.color.stats_graph_pain_bar_dark;
    private static final int GRAPH_BAR_DEFAULT_COLOR_END = R.color.stats_graph_pain_bar_light;
    private static final int GRAPH_MEDIAN_DEFAULT_COLOR = R.color.stats_default_median_color;
    private static final int GRAPH_LABEL_DEFAULT_COLOR = R.color.text_dark_color;


    //Member variables
    private Context context;
    private View footerAxisView;
    private RelativeLayout graphPlotView;

    private ArrayList<View> gridLinesHorizontal;
    private ArrayList<View> gridLinesVertical;

    private ArrayList<TextView> xLabelViews;
    private ArrayList<TextView> yLabelViews;

    private ArrayList<View> barViews;

    private int graphHeight;
    private int graphWidth;

    private float barSpacing;
    private float barWidth;

    private Animation barAnimation;
    private ProgressBar loadingIndicator;

    //Custom Attributes
    private Integer dataPointMax;
    //can be an array of numbers or dates
    private String xLabels[];
    //can be an array of numbers
    private String yLabels[];
    //Array of data points . . . values will be used for bar heights
    private ArrayList<Double> dataPoints;
    private boolean verticalLines;
    private boolean horizontalLines;
    private int barColorStart;
    private int barColorEnd;
    private int medianColor;
    private int xLabelColor;
    private int yLabelColor;
    private int xLabelFont;
    /**
     * setDefaults and updateGraph set this, and drawGraph clears it when it finishes, so onDraw
     * rebuilds the children once per request.
     */
    private boolean needsRedraw;

    /**
     * Boxed and null until setIsMeasureYesNo is called. drawGraph unboxes it for the first
     * horizontal line and the first y label, so it must be set before a draw that reaches them.
     */
    private Boolean isMeasureYesNo;

    public BarGraphView(Context context) {
        super(context);
        this.context = context;
        initBarGraph();
    }

    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initBarGraph();
    }

    public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initBarGraph();
    }

    /**
     * resets the graph, removing all views . . TODO not used at this point
     */
    private void resetBarGraph() {
        removeAllViews();
    }

    /**
     * Initliazes the bar graph with default values
     */
    private void initBarGraph() {
        Log.d(DEBUG_TAG, "Graph initializing with Width:" + this.getMeasuredWidth() + ", Height:" + this.getMeasuredHeight());
        footerAxisView = new View(this.context);

        graphPlotView = new RelativeLayout(this.context);
        LayoutParams graphPlotViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These are the same left, right and bottom margins that onMeasure subtracts, so the plot
        // view's inner size matches graphWidth.
        graphPlotViewLayoutParams.leftMargin = GRAPH_LEFT_MARGIN;
        graphPlotViewLayoutParams.rightMargin = GRAPH_RIGHT_MARGIN;
        graphPlotViewLayoutParams.bottomMargin = GRAPH_BOTTOM_MARGIN;
        graphPlotView.setLayoutParams(graphPlotViewLayoutParams);
        graphPlotView.setBackgroundColor(context.getResources().getColor(R.color.transparent_color));

        LayoutParams footerAxisViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, GRAPH_FOOTER_HEIGHT);
        // Pinned to the bottom of the plot view, this view is the x axis baseline that bars and
        // grid lines measure up from.
        footerAxisViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

        footerAxisView.setLayoutParams(footerAxisViewLayoutParams);
        footerAxisView.setBackgroundColor(context.getResources().getColor(GRAPH_FOOTER_COLOR));
        //set the x axis footer
        graphPlotView.addView(footerAxisView);

        //add grint plot view to parent relative layout . . this includes the footer also
        this.addView(graphPlotView);

        // Loaded once here; updateGraph replays it on graphPlotView.
        barAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_up_stats_bars);

        // set defaults, override immediately after if necessary
        setDefaults();

    }

    /**
     * Uses the spec sizes whatever the mode. For example, 800 x 500 gives a 650 x 420 plot.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //if nothing else is passed in, WRAP_CONTENT is matched with MATCH_PARENT . . .
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        graphWidth = (desiredWidth - GRAPH_LEFT_MARGIN - GRAPH_RIGHT_MARGIN);
        graphHeight = (desiredHeight - GRAPH_BOTTOM_MARGIN - GRAPH_TOP_MARGIN);

        Log.d(DEBUG_TAG, "Graph measured with Width:" + graphWidth + ", Height:" + graphHeight);

        //To set parents width and height upto parents
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d(DEBUG_TAG, "onDraw with Width:" + graphWidth + ", Height:" + graphHeight);

        //draw grid here
        if (needsRedraw) {
            // drawGraph adds and removes children, so onDraw only calls it while needsRedraw is
            // set.
            drawGraph();
        }

    }

    /*****
     * Bar Graph Utility functions (not really meant to be for users)
     *****/

    /***
     * Sets the default values for the graph
     */
    private void setDefaults() {
        needsRedraw = true;
        // With the default max of 10, a data point of 10 reaches the full plot height.
        dataPointMax = GRAPH_BAR_DEFAULT_MAX;
        barColorStart = context.getResources().getColor(GRAPH_BAR_DEFAULT_COLOR_START);
        barColorEnd = context.getResources().getColor(GRAPH_BAR_DEFAULT_COLOR_END);

        xLabelColor = context.getResources().getColor(R.color.white_background_color);
        xLabelFont = 3;
        yLabelColor = context.getResources().getColor(GRAPH_LABEL_DEFAULT_COLOR);
        medianColor = context.getResources().getColor(GRAPH_MEDIAN_DEFAULT_COLOR);

        horizontalLines = true;
        //initialize as empty arrays
        dataPoints = new ArrayList<Double>();
        barViews = new ArrayList<View>();
        xLabelViews = new ArrayList<TextView>();
        yLabelViews = new ArrayList<TextView>();
        gridLinesVertical = new ArrayList<View>();
        gridLinesHorizontal = new ArrayList<View>();
        // Empty arrays, not null. With no y labels the horizontal grid loop runs zero times, and
        // with no x labels the x label block is skipped.
        xLabels = new String[]{};
        yLabels = new String[]{};

    }


    /***
     * Draws all components of the graph based on the Canvas size.
     * Override this function to customize the component specifics
     */
    private void drawGraph() {

        // Running pixel offset, reused three times: from the plot bottom for grid lines, from the
        // left for x labels, then from the bottom for y labels.
        int gridLineOffset = 0;

        // Draw axis lines , grid lines, add labels etc. . . . can only do this after the measure functions have run
        // remove all the views etc. . .

        // remove all Horizontal grid lines . . or at least the drawables
        for (int i = 0; i < gridLinesHorizontal.size(); i++) {
            // Detach the grid lines added by the previous draw before new ones are added.
            graphPlotView.removeView(gridLinesHorizontal.get(i));
        }


        // Draw horizontal lines
        if (horizontalLines) {
            //  make offset for the bars .
            //TODO this should be a fixed instance variable so no need to calculate every time.
            int yTickSpacing = graphHeight / (this.yLabels.length - 1);

            // One step per y label, graphHeight / (labels - 1) apart: height 420 with 4 labels
            // gives 140 px. Index 0 would lie on the footer, so it gets no line but still advances
            // the offset.
            for (int i = 0; i < this.yLabels.length; i++) {
                Log.d(DEBUG_TAG, "grid line at :" + i + " at offset:" + gridLineOffset);
                //TODO check position. .
                if (i != 0) {
                    View v = new View(this.context);

                    LayoutParams vParams = new LayoutParams(graphWidth, GRAPH_GRID_LINE_WIDTH);
                    vParams.setMargins(0, 0, 0, gridLineOffset);
                    // The bottom margin puts each line gridLineOffset px above the baseline.
                    vParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    v.setLayoutParams(vParams);
                    //TODO this needs to be customizable in xml
                    if (i == 1) {
                        if (this.isMeasureYesNo) {
                            v.setBackgroundColor(this.context.getResources().getColor(R.color.transparent_color));
                        } else {
                            v.setBackgroundColor(this.medianColor);
                        }
                    } else if (i == 2) {
                        //TODO customizable
                        v.setBackgroundColor(this.barColorEnd);
                    }

                    graphPlotView.addView(v);
                    gridLinesHorizontal.add(v);
                    Log.d(DEBUG_TAG, "horizontal grid line added at offset:" + gridLineOffset);
                }
                gridLineOffset += yTickSpacing;
            }

        }

        // remove all Vertical (XLabels) . . or at least the drawables
        for (int i = 0; i < xLabelViews.size(); i++) {
            // x labels are children of this layout, not graphPlotView, so they are removed from
            // here.
            removeView(xLabelViews.get(i));
            Log.d(DEBUG_TAG, "xLabel removed");
        }

        //because data points can be passed in arrays
        if (xLabels != null && xLabels.length > 0) {
            //  make offset for the bars .
            //TODO this should be a fixed instance variable so no need to calculate every time.
            // Might need to account for the labels to be centered . . so +1 . . TBD
            int xTickSpacing = graphWidth / (this.xLabels.length - 1);
            Log.d(DEBUG_TAG, "xLabel spacing" + xTickSpacing);
            // Ticks start 100 px in, the same value as GRAPH_LEFT_MARGIN, and use length - 1 gaps
            // across graphWidth. Width 650 with 6 labels puts ticks at 100, 230, 360 and so on.
            gridLineOffset = 100; //100 pixel in
            xLabelViews = new ArrayList<TextView>();
            for (int i = 0; i < this.xLabels.length; i++) {
                int labels_count = this.xLabels.length;
                String label = this.xLabels[i];
                //use generic view for x axis labels
                //TODO check position. .
                TextView t = new TextView(this.context);
                t.setText(label);
                t.setTextColor(xLabelColor);

                LayoutParams tParams = new LayoutParams(GRAPH_AXIS_X_MARKER_LABEL_WIDTH, GRAPH_AXIS_MARKER_LABEL_HEIGHT);
                // Centres the 150 px label on its tick: a tick at 230 gives a left margin of 155.
                tParams.setMargins((int) (gridLineOffset - (GRAPH_AXIS_X_MARKER_LABEL_WIDTH / 2.0)), 0, 0, GRAPH_AXIS_MARKER_LABEL_MARGIN);
                tParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                t.setLayoutParams(tParams);
                t.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                t.setBackgroundColor(context.getResources().getColor(R.color.transparent_color));
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                //TODO formatting of labels based on texts
                Fonts.setFont(context, t, xLabelFont);
                this.addView(t);
                xLabelViews.add(t);
                Log.d(DEBUG_TAG, "xLabel:" + label + " added at offset:" + (gridLineOffset - (GRAPH_AXIS_X_MARKER_LABEL_WIDTH / 2.0)) + " width:" + t.getMeasuredWidth() + " height:" + t.getMeasuredHeight());

                gridLineOffset += xTickSpacing;

            }

        }

        //because data points can be passed in arrays
        for (int i = 0; i < yLabelViews.size(); i++) {
            removeView(yLabelViews.get(i));
            Log.d(DEBUG_TAG, "yLabel removed");
        }

        //because data points can be passed in arrays
        if (yLabels != null && yLabels.length > 0) {
            //  make offset for the bars .
            //TODO this should be a fixed instance variable so no need to calculate every time.
            int yTickSpacing = graphHeight / (this.yLabels.length - 1);
            Log.d(DEBUG_TAG, "yLabel spacing" + yTickSpacing);
            // y labels start 50 px up, the value of GRAPH_BOTTOM_MARGIN, and step by the same
            // spacing as the grid lines.
            gridLineOffset = 50; //50 pixel up
            yLabelViews = new ArrayList<TextView>();
            for (int i = 0; i < this.yLabels.length; i++) {
                String label = this.yLabels[i];
                //TODO check position. .
                TextView t = new TextView(this.context);
                t.setText(label);

                // Colours match the grid lines: label 1 takes the median colour and label 2 the
                // bar end colour. Label 0 gets the x label colour only when isMeasureYesNo is
                // true; otherwise it keeps the TextView default.
                if (i == 0) {
                    if (this.isMeasureYesNo) {
                        t.setTextColor(xLabelColor);
                    }
                } else if (i == 1) {
                    t.setTextColor(this.medianColor);
                } else if (i == 2) {
                    //TODO customizable
                    t.setTextColor(this.barColorEnd);
                }

                //right padding for the label
                t.setPadding(0, 0, 30, 0);

                LayoutParams tParams = new LayoutParams(GRAPH_AXIS_Y_MARKER_LABEL_WIDTH, GRAPH_AXIS_MARKER_LABEL_HEIGHT);
                // Subtracting 25, half the label height, centres each label vertically on its grid
                // line.
                tParams.setMargins(GRAPH_AXIS_MARKER_LABEL_MARGIN, 0, 0, gridLineOffset - 25);
                tParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                t.setLayoutParams(tParams);
                t.setGravity(Gravity.RIGHT);
                t.setBackgroundColor(context.getResources().getColor(R.color.transparent_color));
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                //TODO formatting of labels based on texts
                Fonts.setFont(context, t, 0);
                this.addView(t);
                yLabelViews.add(t);
                Log.d(DEBUG_TAG, "yLabel:" + label + " added at offset:" + gridLineOffset);

                gridLineOffset += yTickSpacing;

            }

        }

        //Now . . lets draw the bars. . .
        if (dataPoints != null && dataPoints.size() > 0) {
            //figure out the width and placement of the bars
            calculateBarDimensions();
            // Bars need barWidth and barSpacing, so calculateBarDimensions must run first.
            plotBars();
            hideLoadingIndicator();
        } else {
            // With no data points a spinner is shown in place of bars, and a later draw with data
            // hides it.
            showLoadingIndicator();
        }

        needsRedraw = false;

    }

    /* Getters and Setters */
    public void setDataPoints(ArrayList<Double> dataPoints) {
        // Keeps the list passed in. Call updateGraph afterwards to redraw.
        this.dataPoints = dataPoints;
    }

    public void setDataPointMax(Integer dataPointMax) {
        this.dataPointMax = dataPointMax;
    }

    public void setxLabels(String[] xLabels) {
        this.xLabels = xLabels;
    }

    public void setyLabels(String[] yLabels) {
        this.yLabels = yLabels;
    }

    public void setHorizontalLines(boolean horizontalLines) {
        this.horizontalLines = horizontalLines;
    }

    public void setVerticalLines(boolean verticalLines) {
        this.verticalLines = verticalLines;
    }

    public void setBarColorStart(int barColorStart) {
        this.barColorStart = barColorStart;
    }

    public void setBarColorEnd(int barColorEnd) {
        this.barColorEnd = barColorEnd;
    }

    public void setMedianColor(int medianColor) {
        this.medianColor = medianColor;
    }

    public void setxLabelColor(int xLabelColor) {
        this.xLabelColor = xLabelColor;
    }

    public void setyLabelColor(int yLabelColor) {
        this.yLabelColor = yLabelColor;
    }

    /**
     * Use this call to update the graph, for example when you change the data points or
     * when setting the empty state
     */
    public void updateGraph() {
        // Draws at once instead of waiting for onDraw, then slides the whole plot up, grid lines
        // included.
        Log.d(DEBUG_TAG, "Updating graph");
        needsRedraw = true;
        drawGraph();
        graphPlotView.startAnimation(barAnimation);
    }


    private void calculateBarDimensions() {
        //get effective width by removing margins 60/40 ratio
        double availableGraphWidth = (graphWidth * 60) / 100.0;
        double availableGaps = (graphWidth * 40) / 100.0;

        // 60% of the width goes to bars and 40% to the n + 1 gaps around them. Width 650 with 4
        // points gives 97.5 px bars and 52 px gaps.
        if (dataPoints.size() > 0) {
            barWidth = (float) availableGraphWidth / dataPoints.size();
            //TODO for now 1:1 ratio for gaps . . .adjust this based on the graph type in future
            barSpacing = (float) availableGaps / (dataPoints.size() + 1);
        }
    }

    private void clipCircularTop(View view) {
        int halfWidth = view.getWidth() / 2;
        final Path path = new Path();
        path.moveTo(view.getHeight(), 0);
        path.lineTo(halfWidth, 0);
        float cornerDimensionX = halfWidth * 2;
        float cornerDimensionY = halfWidth * 2;
        path.arcTo(new RectF(0f, 0f, cornerDimensionX, cornerDimensionY), 180f, 180f, true);
        path.lineTo(view.getWidth(), view.getHeight());
        path.close();
    }

    public void setIsMeasureYesNo(Boolean isMeasureYesNo) {
        this.isMeasureYesNo = isMeasureYesNo;
    }

    /**
     * Adds a rounded bar for every data point to the plot view
     */
    private void plotBars() {
        //first reset the bars
        for (View v : barViews) {
            graphPlotView.removeView(v);
        }
        //reset the array
        barViews = new ArrayList<View>();
        // Bars alternate gap, bar, gap, bar, so bar i starts at (i + 1) * spacing + i * width.
        float currentOffset = 0;

        for (double aDouble : dataPoints) {
            currentOffset += barSpacing;
            // Scales linearly against dataPointMax: 5 of 10 on a 420 px plot gives 210 px. Values
            // above the max run taller than the plot.
            final double barVal = (aDouble / (double) dataPointMax) * graphHeight;
            RounderBarView v = new RounderBarView(this.context);
            // Added before its params are read so that it has RelativeLayout params to cast.
            graphPlotView.addView(v);

            LayoutParams vParams = (LayoutParams) v.getLayoutParams();
            vParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            vParams.leftMargin = (int) currentOffset;
            vParams.width = (int) this.barWidth;
            vParams.height = (int) barVal;
            v.setLayoutParams(vParams);

            Shape singleRounderBar = new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    // The top is a half circle of diameter barWidth. The rectangle starts at its
                    // centre line, which rounds the top of the bar.
                    canvas.drawArc(new RectF(0, 0, barWidth, barWidth), -180, 180, false, paint);
                    canvas.drawRect(new RectF(0, barWidth / 2, barWidth, (float) barVal), paint);
                }
            };

            ShapeDrawable mDrawable = new ShapeDrawable(singleRounderBar);
            // The gradient starts at barColorStart at the bar bottom and spans graphHeight upward.
            // A full-height bar ends at barColorEnd, and shorter bars stop part way.
            mDrawable.getPaint().setShader(new LinearGradient(0, vParams.height, 0, (int) (barVal - graphHeight), barColorStart,
                    barColorEnd, Shader.TileMode.REPEAT));
            v.setBackground(mDrawable);

            barViews.add(v);

            Log.d(DEBUG_TAG, "bar added at offset:" + currentOffset + " with width:" + barWidth + " with height:" + barVal + " with bar height:" + v.getMeasuredHeight());
            //increment for next
            currentOffset += barWidth;

        }

        //Move the base line to front
        footerAxisView.bringToFront();
    }

    private void showLoadingIndicator() {
        loadingIndicator = new ProgressBar(this.context);
        loadingIndicator.setIndeterminate(true);

        LayoutParams loadingParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingIndicator.setLayoutParams(loadingParams);
        this.addView(loadingIndicator);
    }

    public void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            removeView(loadingIndicator);
        }
    }
}
