package com.talsadex.therapist.model;

import com.talsadex.therapist.utility.FilterType;

/**
 * One row of the filter/sort drop-down. A label row is a group header, not a choice.
 */
public class EpisodeFilter {

    private int tag;
    private String name;
    private FilterType filterType;
    private boolean label;

    public EpisodeFilter(int tag, String name, FilterType filterType, boolean label) {
        this.tag = tag;
        this.name = name;
        this.filterType = filterType;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public boolean isLabel() {
        return label;
    }
}
