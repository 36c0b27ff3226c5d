/*
 * MeasureSummary is a Gson-mapped holder of a grace-period flag and a list of MeasureSummaryValue
 * entries read from the JSON key values, with its id read from id.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.util.ArrayList;

public class MeasureSummary extends BaseModel
{
    @SerializedName("id")
    private String objectId;

    private boolean withinGracePeriod;

    @SerializedName("values")
    private ArrayList<MeasureSummaryValue> measureSummaryValues;

    public MeasureSummary()
    {}

    /**
     * Copies the flag and the list reference but not objectId, so both summaries then share one
     * list and an entry added through either shows in the other.
     */
    public void copy(MeasureSummary measureSummary)
    {
        withinGracePeriod = measureSummary.isWithinGracePeriod();
        measureSummaryValues = measureSummary.getMeasureSummaryValues();
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public boolean isWithinGracePeriod()
    {
        return withinGracePeriod;
    }

    public void setWithinGracePeriod(boolean withinGracePeriod)
    {
        this.withinGracePeriod = withinGracePeriod;
    }

    public ArrayList<MeasureSummaryValue> getMeasureSummaryValues()
    {
        return measureSummaryValues;
    }

    public void setMeasureSummaryValues(ArrayList<MeasureSummaryValue> measureSummaryValues)
    {
        this.measureSummaryValues = measureSummaryValues;
    }
}
