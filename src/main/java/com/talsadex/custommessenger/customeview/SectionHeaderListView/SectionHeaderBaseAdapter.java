package com.talsadex.custommessenger.customeview.SectionHeaderListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections. Each section shows as one header row followed by its rows;
 * subclasses describe sections and rows, and this class maps them onto list positions.
 */
public abstract class SectionHeaderBaseAdapter extends BaseAdapter {

    public abstract int numberOfSections();

    public abstract int numberOfRowsInSection(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /**
     * Height, in dp, of the header pinned at the top of a SectionHeaderListView.
     */
    public abstract int getHeightForHeaderView();

    /**
     * Must be at least 0 and at most getRowViewTypeCount().
     */
    public abstract int getRowViewType(int section, int row);

    public abstract int getRowViewTypeCount();

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            count += numberOfRowsInSection(section) + 1;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the section that holds the list position.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            start += numberOfRowsInSection(section) + 1;
            if (position < start) {
                return section;
            }
        }
        return numberOfSections() - 1;
    }

    /**
     * Returns the row within its section, or -1 for a section header.
     */
    public int getRowForPosition(int position) {
        int start = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            int size = numberOfRowsInSection(section) + 1;
            if (position < start + size) {
                return position - start - 1;
            }
            start += size;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getRowForPosition(position) == -1;
    }

    @Override
    public int getViewTypeCount() {
        // Row types 0 to getRowViewTypeCount(), plus one for headers.
        return getRowViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int row = getRowForPosition(position);
        return row == -1 ? getRowViewTypeCount() + 1 : getRowViewType(getSectionForPosition(position), row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int row = getRowForPosition(position);
        return row == -1 ? getSectionHeaderView(section, convertView, parent) : getRowView(section, row, convertView, parent);
    }
}
