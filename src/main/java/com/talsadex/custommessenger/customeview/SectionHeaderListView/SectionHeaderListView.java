/*
 * Wraps a ListView in a FrameLayout and lays a second FrameLayout over its top to hold a copy of
 * the current section's header. Each scroll of the list calls updatePinnedHeader with the first
 * visible position. That method asks the adapter which section holds this position and rebuilds
 * the overlay only when the section differs from pinnedSection. setAdapter resets that tracking
 * and setHeaderFreeze re-runs the update, so the overlay follows changes to either.
 */
package com.talsadex.custommessenger.customeview.SectionHeaderListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView for a {@link SectionHeaderBaseAdapter}. While the header is frozen (the default),
 * the header of the topmost visible section stays pinned above the list.
 */
public class SectionHeaderListView extends FrameLayout implements AbsListView.OnScrollListener {

    public ListView mListView;
    private FrameLayout pinnedHeaderContainer;
    private SectionHeaderBaseAdapter adapter;
    private boolean headerFreeze = true;
    /**
     * Section whose header the overlay now holds; -1 means none, which forces the next update to
     * build one.
     */
    private int pinnedSection = -1;

    public SectionHeaderListView(Context context) {
        super(context);
        init(context);
    }

    public SectionHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SectionHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pinnedHeaderContainer = new FrameLayout(context);
        // Added after the list so the FrameLayout draws it on top.
        addView(pinnedHeaderContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Set last: the list reports a scroll at once, which updates the pinned header.
        mListView.setOnScrollListener(this);
    }

    public void setAdapter(SectionHeaderBaseAdapter adapter) {
        this.adapter = adapter;
        // Cleared so the new adapter's header is built even when its section number matches the
        // old one.
        pinnedSection = -1;
        mListView.setAdapter(adapter);
    }

    public void setHeaderFreeze(boolean headerFreeze) {
        this.headerFreeze = headerFreeze;
        updatePinnedHeader(mListView.getFirstVisiblePosition());
    }

    /**
     * Lets a surrounding SwipeRefreshLayout see whether the list can still scroll up.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return mListView.canScrollVertically(direction);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updatePinnedHeader(firstVisibleItem);
    }

    private void updatePinnedHeader(int firstVisiblePosition) {
        // When freezing is off, there is no adapter or the list is empty, the overlay is hidden
        // and pinnedSection is reset, so a later update rebuilds it.
        if (!headerFreeze || adapter == null || adapter.getCount() == 0) {
            pinnedHeaderContainer.setVisibility(View.GONE);
            pinnedSection = -1;
            return;
        }
        pinnedHeaderContainer.setVisibility(View.VISIBLE);
        int section = adapter.getSectionForPosition(firstVisiblePosition);
        if (section != pinnedSection) {
            pinnedSection = section;
            pinnedHeaderContainer.removeAllViews();
            // The adapter gives the height in dp, so at density 2.0 a 40 dp header becomes 80 px.
            int height = (int) (adapter.getHeightForHeaderView() * getResources().getDisplayMetrics().density);
            pinnedHeaderContainer.addView(adapter.getSectionHeaderView(section, null, pinnedHeaderContainer),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }
}
