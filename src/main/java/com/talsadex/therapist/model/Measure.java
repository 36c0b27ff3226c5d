/*
 * Measure is a Gson-mapped definition holding a name, description, prompt, optional numeric scale,
 * presets, summary and detail format strings, units, colors and several flags, with its id read
 * from the JSON key id. copy pulls every value except objectId from another Measure, and each
 * MeasureSummaryValue refers to one Measure next to its own value and scale.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.util.ArrayList;

public class Measure extends BaseModel
{
    /**
     * Read from the JSON key id and left unchanged by copy.
     */
    @SerializedName("id")
    private String objectId;

    private String name;
    private String description;
    private String prompt;
    /**
     * Boxed, so a missing scale stays null instead of 0; code that unboxes it must check for null
     * first.
     */
    private Integer scale;
    private boolean reversed;
    /**
     * copy assigns this list by reference, so a Measure copied from another shares its presets
     * list, and a change made through getPresets shows in both.
     */
    private ArrayList<Preset> presets;
    private boolean oncePerDay;
    private String summaryFormat;
    private String detailFormat;
    private String units;
    private String flavor;
    private String color;
    private String secondaryColor;
    private boolean surveyed;
    /**
     * Boxed like scale, so null stays distinct from 0.0.
     */
    private Float defaultValue;
    private boolean rescalable;

    public Measure()
    {}

    /**
     * Overwrites the sixteen other fields with those of measure, which must not be null, but keeps
     * this instance's objectId; for example, copying from a measure with id A into one with id B
     * leaves B's id and A's name.
     */
    public void copy(Measure measure)
    {
        name = measure.getName();
        prompt = measure.getPrompt();
        scale = measure.getScale();
        reversed = measure.isReversed();
        presets = measure.getPresets();
        oncePerDay = measure.isOncePerDay();
        summaryFormat = measure.getSummaryFormat();
        detailFormat = measure.getDetailFormat();
        units = measure.getUnits();
        flavor = measure.getFlavor();
        color = measure.getColor();
        secondaryColor = measure.getSecondaryColor();
        surveyed = measure.isSurveyed();
        description = measure.getDescription();
        defaultValue = measure.getDefaultValue();
        rescalable = measure.isRescalable();
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    public Integer getScale()
    {
        return scale;
    }

    public void setScale(Integer scale)
    {
        this.scale = scale;
    }

    public boolean isReversed()
    {
        return reversed;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<Preset> getPresets()
    {
        return presets;
    }

    public void setPresets(ArrayList<Preset> presets)
    {
        this.presets = presets;
    }

    public boolean isOncePerDay()
    {
        return oncePerDay;
    }

    public void setOncePerDay(boolean oncePerDay)
    {
        this.oncePerDay = oncePerDay;
    }

    public String getSummaryFormat()
    {
        return summaryFormat;
    }

    public void setSummaryFormat(String summaryFormat)
    {
        this.summaryFormat = summaryFormat;
    }

    public String getDetailFormat()
    {
        return detailFormat;
    }

    public void setDetailFormat(String detailFormat)
    {
        this.detailFormat = detailFormat;
    }

    public String getUnits()
    {
        return units;
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    public String getFlavor()
    {
        return flavor;
    }

    public void setFlavor(String flavor)
    {
        this.flavor = flavor;
    }

    public String getColor()
    {
        return color;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public String getSecondaryColor()
    {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor)
    {
        this.secondaryColor = secondaryColor;
    }

    public boolean isSurveyed()
    {
        return surveyed;
    }

    public void setSurveyed(boolean surveyed)
    {
        this.surveyed = surveyed;
    }

    public Float getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(Float defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean isRescalable()
    {
        return rescalable;
    }

    public void setRescalable(boolean rescalable)
    {
        this.rescalable = rescalable;
    }
}
