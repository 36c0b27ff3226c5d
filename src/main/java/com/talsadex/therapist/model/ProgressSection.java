/*
 * Groups progress items under a label and a date. The values are fixed at construction, since the
 * class has no setters.
 */
package com.talsadex.therapist.model;

import java.util.ArrayList;
import java.util.Date;

public class ProgressSection {

    private String sectionLabel;
    private Date sectionDate;
    private ArrayList<ProgressItem> itemArrayList;

    /**
     * Keeps the given list itself, and getItemArrayList returns that same list, so changes made
     * through either reference show up in the section.
     */
    public ProgressSection(String sectionLabel, Date sectionDate, ArrayList<ProgressItem> itemArrayList) {
        this.sectionLabel = sectionLabel;
        this.sectionDate = sectionDate;
        this.itemArrayList = itemArrayList;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public Date getSectionDate() {
        return sectionDate;
    }

    public ArrayList<ProgressItem> getItemArrayList() {
        return itemArrayList;
    }
}
