package com.talsadex.therapist.model;

import com.talsadex.therapist.utility.Common;

import java.io.Serializable;
import java.util.Date;

/**
 * One day's value of a measure. value is a fraction of scale, and calendarDate is "yyyy-MM-dd".
 */
public class MeasureDataPoint implements Serializable {

    private String calendarDate;
    private float value;
    private int scale;

    /**
     * Parses calendarDate; null when it is not "yyyy-MM-dd".
     */
    public Date getCalendarDate() {
        return Common.getDate(calendarDate);
    }

    public void setCalendarDate(String calendarDate) {
        this.calendarDate = calendarDate;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
