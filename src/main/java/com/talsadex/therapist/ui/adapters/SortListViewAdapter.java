/*
 * Shows an array of strings as a single-choice sort list, highlighting the chosen row with a gray
 * background and leaving the rest white. The selection index is set from outside through
 * setSelectedItem, which redraws the list; the starting value of -1 means nothing is highlighted.
 */
package com.talsadex.therapist.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsadex.therapist.R;

public class SortListViewAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private String[] items;
    private int selectedItem = -1;

    public SortListViewAdapter(LayoutInflater layoutInflater, String[] items) {
        this.layoutInflater = layoutInflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row is reused as is; only its title and background are rebound below.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.adapter_sort_episodes, parent, false);

        } else {
            view = convertView;
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.adapterSortEpisodesTitle);

        textViewTitle.setText(items[position]);

        // Both branches set the background, so a recycled row never keeps the highlight of a
        // previous position.
        if(position == selectedItem) {
            textViewTitle.setBackgroundColor(layoutInflater.getContext().getResources().getColor(android.R.color.darker_gray));
        } else {
            textViewTitle.setBackgroundColor(layoutInflater.getContext().getResources().getColor(android.R.color.white));
        }

        return view;

    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }
}
