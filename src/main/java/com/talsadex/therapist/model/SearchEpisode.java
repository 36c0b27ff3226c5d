/*
 * Mutable holder pairing a search clause string with an isLead flag, whose setter is named
 * setLead.
 */
package com.talsadex.therapist.model;

public class SearchEpisode {
    private boolean isLead;
    private String searchClause;

    public boolean isLead() {
        return isLead;
    }

    public void setLead(boolean lead) {
        isLead = lead;
    }

    public String getSearchClause() {
        return searchClause;
    }

    public void setSearchClause(String searchClause) {
        this.searchClause = searchClause;
    }
}
