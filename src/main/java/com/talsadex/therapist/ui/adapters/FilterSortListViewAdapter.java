/*
 * Backs a list of filter and sort choices in which each entry is either a header label or a
 * selectable option, stored as EpisodeFilter objects in list order. Entries come from addItem or a
 * whole replacement list, and getView inflates one of two layouts depending on whether the entry
 * is a label. Three separate selection indices, for sort, care-group and filter options, hold list
 * positions. Any option row at one of those positions is drawn highlighted. A delegate, if set, is
 * told during each row bind whether a dropdown should show.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.EpisodeFilter;
import com.talsadex.therapist.utility.FilterType;
import com.talsadex.therapist.utility.Fonts;

import java.util.ArrayList;

public class FilterSortListViewAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private LayoutInflater mInflater;
    /**
     * These are positions in episodeFilterList, not ids; -1 matches no row because positions start
     * at 0, so nothing is highlighted until a value is set.
     */
    private int selectedFilterItem = -1;
    private int selectedSortItem = -1;
    private int selectedCareGroupItem = -1;
    private ArrayList<EpisodeFilter> episodeFilterList;
    private FilterSortListViewAdapterDelegate filterSortListViewAdapterDelegate;
    Context context;

    public interface FilterSortListViewAdapterDelegate{
        void showDropdown(boolean showDropdown);
    }

    public FilterSortListViewAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        episodeFilterList = new ArrayList<EpisodeFilter>();
        this.context = context;
    }

    public void addItem(final String name, FilterType type, final boolean isHeader) {
        // The tag is the list size before the add, so it equals the index the entry lands at; with
        // 3 entries the new one gets tag 3 at position 3.
        episodeFilterList.add(new EpisodeFilter(episodeFilterList.size(), name, type, isHeader));
        notifyDataSetChanged();
    }

    public void addItem(int tag, final String name, FilterType type, final boolean isHeader) {
        // Inserts at index tag, so tag must be between 0 and the current size or ArrayList throws
        // IndexOutOfBoundsException; entries from that index onward shift down one position.
        episodeFilterList.add(tag,new EpisodeFilter(tag, name, type, isHeader));
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Labels use the header layout and everything else the item layout; both values must stay
        // below getViewTypeCount, which is 2.
        return episodeFilterList.get(position).isLabel() ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return episodeFilterList.size();
    }

    @Override
    public EpisodeFilter getItem(int position) {
        return episodeFilterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.adapter_filter_sort_episodes_item, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.adapter_filter_sort_episodes_text_item);
                    Fonts.getSharedFontsManager();
                    Fonts.setFontItalic(context,holder.textView, 1);
                    holder.containerLinearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout_itemContainer);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.adapter_filter_sort_episodes_header, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.adapter_filter_sort_episodes_text_header);
                    Fonts.getSharedFontsManager();
                    Fonts.setFont(context, holder.textView, 4);
                    holder.containerLinearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout_HeaderContainer);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(episodeFilterList.get(position).getName());

        // A background is set in every branch because a recycled row keeps its previous color; an
        // option is highlighted if its position equals any of the three indices, e.g. position 5
        // when selectedSortItem is 5.
        if(episodeFilterList.get(position).isLabel()){
            holder.containerLinearLayout.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.color_sort_list_header_background));
        }else{
            if(position == selectedSortItem || position == selectedCareGroupItem || position == selectedFilterItem){
                holder.containerLinearLayout.setBackgroundColor(mInflater.getContext().getResources().getColor(R.color.color_sort_list_item_selected_background));
            }else{
                holder.containerLinearLayout.setBackgroundColor(mInflater.getContext().getResources().getColor(android.R.color.white));
            }
        }

        // This runs on every bind, so the latest call wins: with 6 entries, binding position 5
        // with visible text sends false, and binding any other row sends true.
        if(filterSortListViewAdapterDelegate != null){
            if(position == episodeFilterList.size()-1 && holder.textView.getVisibility() == View.VISIBLE){
                filterSortListViewAdapterDelegate.showDropdown(false);
            }else{
                filterSortListViewAdapterDelegate.showDropdown(true);
            }
        }

        return convertView;
    }

    public void setSelectedItem(int position){
        // The entry's FilterType picks which index changes; any other type changes none but still
        // triggers a redraw.
        if(episodeFilterList.get(position).getFilterType() == FilterType.SORT_BY){
            selectedSortItem = position;
        }else if(episodeFilterList.get(position).getFilterType() == FilterType.CARE_GROUP){
            selectedCareGroupItem = position;
        }else if(episodeFilterList.get(position).getFilterType() == FilterType.FILTER_BY){
            selectedFilterItem = position;
        }
        notifyDataSetChanged();
    }

    /**
     * These setters only store the value; the highlight changes on the next redraw, such as after
     * notifyDataSetChanged.
     */
    public void setSelectedFilterItem(int selectedFilterItem) {
        this.selectedFilterItem = selectedFilterItem;
    }

    public void setSelectedCareGroupItem(int selectedCareGroupItem) {
        this.selectedCareGroupItem = selectedCareGroupItem;
    }

    public void setSelectedSortItem(int selectedSortItem) {
        this.selectedSortItem = selectedSortItem;
    }

    public int getSelectedFilterItem() {
        return selectedFilterItem;
    }

    public int getSelectedSortItem() {
        return selectedSortItem;
    }

    public int getSelectedCareGroupItem() {
        return selectedCareGroupItem;
    }

    /**
     * Returns the list the adapter itself reads, so changes made through it show only after a
     * later notifyDataSetChanged.
     */
    public ArrayList<EpisodeFilter> getEpisodeFilterList() {
        return episodeFilterList;
    }

    /**
     * Selection indices are kept as they are and now refer to positions in the new list.
     */
    public void setEpisodeFilterList(ArrayList<EpisodeFilter> episodeFilterList) {
        this.episodeFilterList = episodeFilterList;
        notifyDataSetChanged();
    }

    /**
     * Sort is checked first, then filter, then care group, so a name equal to both sortName and
     * filterName only sets the sort index. Each later match overwrites an earlier one, and a null
     * name leaves that index unchanged.
     */
    public void setSelectedPositions(String filterName, String careGroupName, String sortName) {
        int i = 0;
        for(EpisodeFilter filter : episodeFilterList){
            if (sortName != null && filter.getName().contentEquals(sortName)) {
                selectedSortItem = i;
            }else if(filterName != null && filter.getName().contentEquals(filterName)){
                selectedFilterItem = i;
            }else if(careGroupName != null && filter.getName().contentEquals(careGroupName)){
                selectedCareGroupItem = i;
            }
            i++;
        }
        notifyDataSetChanged();
    }

    public void setFilterSortListViewAdapterDelegate(FilterSortListViewAdapterDelegate filterSortListViewAdapterDelegate){
        this.filterSortListViewAdapterDelegate = filterSortListViewAdapterDelegate;
    }

    public static class ViewHolder {
        public TextView textView;
        public LinearLayout containerLinearLayout;
    }
}
