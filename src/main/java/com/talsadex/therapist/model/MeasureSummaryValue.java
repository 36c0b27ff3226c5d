/*
 * MeasureSummaryValue pairs a Measure with a value and a scale, read from the JSON keys value and
 * scale, plus an id read from id.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

public class MeasureSummaryValue extends BaseModel
{
    @SerializedName("id")
    private String objectId;

    private Measure measure;

    /**
     * measureValue and measureScale are boxed, so either can be null and stays distinct from zero.
     */
    @SerializedName("value")
    private Float measureValue;

    @SerializedName("scale")
    private Integer measureScale;

    public MeasureSummaryValue()
    {}

    /**
     * Copies measure, value and scale but not objectId; the Measure object is shared, not
     * duplicated.
     */
    public void copy(MeasureSummaryValue measureSummaryValue)
    {
        measure = measureSummaryValue.getMeasure();
        measureValue = measureSummaryValue.getMeasureValue();
        measureScale = measureSummaryValue.getMeasureScale();
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public Measure getMeasure()
    {
        return measure;
    }

    public void setMeasure(Measure measure)
    {
        this.measure = measure;
    }

    public Float getMeasureValue()
    {
        return measureValue;
    }

    public void setMeasureValue(Float measureValue)
    {
        this.measureValue = measureValue;
    }

    public Integer getMeasureScale()
    {
        return measureScale;
    }

    public void setMeasureScale(Integer measureScale)
    {
        this.measureScale = measureScale;
    }
}
