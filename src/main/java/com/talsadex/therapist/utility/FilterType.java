package com.talsadex.therapist.utility;

/**
 * Kind of a row in the filter/sort lists: a sort choice, a filter choice or a care group.
 */
public enum FilterType {
    SORT_BY, FILTER_BY, CARE_GROUP
}
