/*
 * Lists progress sections, with each row showing the section label above a nested three-column
 * grid of that section's items. One Picasso instance, taken from Common at construction, and the
 * caller's item-click delegate are handed to every nested ProgressItemRecyclerViewAdapter. As a
 * result, all sections load images through the same loader and report taps to the same delegate.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.ProgressSection;
import com.talsadex.therapist.utility.Common;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProgressSectionRecyclerViewAdapter extends RecyclerView.Adapter<ProgressSectionRecyclerViewAdapter.SectionViewHolder>{

    private Context context;
    private List<ProgressSection> progressSections;
    private ProgressItemRecyclerViewAdapter.ItemClickDelegate itemClickDelegate;
    private Picasso picasso;

    /**
     *
     * @param context : Activity context
     * @param progressSectionList : Data source array
     * @param itemClickDelegate : Delegate methods implemented by parent activity
     * Parameterized constructor
     */
    public ProgressSectionRecyclerViewAdapter(Context context, List<ProgressSection> progressSectionList, ProgressItemRecyclerViewAdapter.ItemClickDelegate itemClickDelegate) {
        this.context = context;
        this.progressSections = progressSectionList;
        this.itemClickDelegate = itemClickDelegate;
        // Obtained once here, so every nested item adapter shares this one loader.
        this.picasso = Common.getImageLoader(context);
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_section_custom_row_layout, parent, false);
        SectionViewHolder sectionViewHolder = new SectionViewHolder(sectionView);
        return sectionViewHolder;
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        final ProgressSection progressSection = progressSections.get(position);

        //Setting up value of section label
        holder.sectionLabel.setText(progressSection.getSectionLabel());

        //Setting up Nested recycler view of items.
        holder.itemRecyclerView.setNestedScrollingEnabled(false);
        // Nested scrolling was turned off just above, so the grid does not scroll separately
        // inside the outer list. The grid has three columns, so for example seven items fill rows
        // of 3, 3 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        holder.itemRecyclerView.setLayoutManager(gridLayoutManager);

        // A new layout manager and item adapter are created on every bind, so a recycled section
        // row drops the previous section's items. The item adapter keeps the section's own list
        // rather than a copy.
        ProgressItemRecyclerViewAdapter progressItemRecyclerViewAdapter = new ProgressItemRecyclerViewAdapter(progressSection.getItemArrayList(), itemClickDelegate, picasso);
        holder.itemRecyclerView.setAdapter(progressItemRecyclerViewAdapter);
    }

    @Override
    public int getItemCount() {
        // One row per section. Items are counted by each nested adapter instead.
        return progressSections.size();
    }

    class SectionViewHolder extends RecyclerView.ViewHolder{
        private TextView sectionLabel;
        private RecyclerView itemRecyclerView;

        public SectionViewHolder(View view) {
            super(view);
            this.sectionLabel = (TextView)view.findViewById(R.id.section_label);
            this.itemRecyclerView = (RecyclerView) view.findViewById(R.id.item_recycler_view);
        }
    }
}
