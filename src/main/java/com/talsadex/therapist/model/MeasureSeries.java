package com.talsadex.therapist.model;

import java.util.ArrayList;

/**
 * A measure with its data points, oldest first as received.
 */
public class MeasureSeries {

    private Measure measure;
    private ArrayList<MeasureDataPoint> dataPoints;

    public Measure getMeasure() {
        return measure;
    }

    public ArrayList<MeasureDataPoint> getDataPoints() {
        return dataPoints;
    }
}
