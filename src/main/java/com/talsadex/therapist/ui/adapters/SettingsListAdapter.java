/*
 * Builds a sectioned settings screen: each SettingItem is a section with a header, and its
 * SettingsDetail entries are the rows. The base adapter asks for section and row counts and for
 * header and row views; both kinds of view are inflated fresh on every call, and each row's layout
 * is picked by the detail's type number. Toggle and button rows report changes through the
 * callback interface as an identifier and an integer value. A single flag shared by all headers
 * decides whether toggle rows show their descriptions, and any header's question-mark button flips
 * it and redraws the list.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderBaseAdapter;
import com.talsadex.therapist.R;
import com.talsadex.therapist.model.SettingItem;
import com.talsadex.therapist.model.SettingsDetail;

import java.util.ArrayList;

public class SettingsListAdapter extends SectionHeaderBaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied; sections and rows are read from it live.
     */
    private ArrayList<SettingItem> settingItemList;
    private SettingsChangeInterface settingsChangeInterface;

    /**
     * Applies to the whole adapter, not one section: a single tap shows or hides descriptions for
     * every toggle row.
     */
    private boolean isSettingsDescriptionShown = false;

    public SettingsListAdapter(Context context, ArrayList<SettingItem> settingItemList, SettingsChangeInterface settingsChangeInterface) {
        this.context = context;
        this.settingItemList = settingItemList;
        this.settingsChangeInterface = settingsChangeInterface;

    }

    /**
     * Swaps the list reference without notifying the view, so the caller must refresh the list.
     */
    public void setSettingItemList(ArrayList<SettingItem> settingItemList) {
        this.settingItemList = settingItemList;
    }

    @Override
    public int numberOfSections() {
        return settingItemList.size();
    }

    @Override
    public int numberOfRowsInSection(int i) {
        // The row count is the size of that section's detail list; an item with an empty list
        // gives a header with no rows.
        return settingItemList.get(i).getSettingsDetail().size();
    }

    @Override
    public View getSectionHeaderView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The passed-in view is ignored and a new header is inflated each time.
        view = layoutInflater.inflate(R.layout.listview_settings_section_header, viewGroup, false);

        SettingItem settingItem = (SettingItem) getItem(i);
        TextView textView = (TextView) view.findViewById(R.id.settings_section_header_textview);
        textView.setText(settingItem.getTitle());


        // A header with an empty title is hidden, so a section can run without a visible heading.
        if(settingItem.getTitle().equals("")){
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.settings_question_mark_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the shared flag and redraws, so every toggle row rebinds with its
                // description shown or hidden.
                isSettingsDescriptionShown = !isSettingsDescriptionShown;
                notifyDataSetChanged();
            }
        });
        return view;
    }

    @Override
    public View getRowView(final int i, int j, View view, ViewGroup viewGroup) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final SettingsDetail settingsDetail = (SettingsDetail) getRowItem(i, j);
        // Each case inflates its own layout, so a recycled view is never rebound here.
        switch (settingsDetail.getType()) {


            // label row
            case 3:
                view = layoutInflater.inflate(R.layout.listview_settings_type_label_row, viewGroup, false);

                TextView descriptionTextView = (TextView) view.findViewById(R.id.settings_label_description_textview);
                descriptionTextView.setText(settingsDetail.getDescription());

                //disable click of this row
                view.setOnClickListener(null);

                break;

            // divider row
            case 2:
                view = layoutInflater.inflate(R.layout.listview_settings_type_divider_row, viewGroup, false);

                //disable click of this row
                view.setOnClickListener(null);
                break;

            // toggle switch row
            case 1:
                view = layoutInflater.inflate(R.layout.listview_settings_type_toggle_row, viewGroup, false);

                TextView titleTextView = (TextView) view.findViewById(R.id.settings_toggle_title_textview);
                titleTextView.setText(settingsDetail.getName());

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_toggle_checkbox);

                // A stored value of 1 means on, and any other value shows unchecked. This runs
                // before the listener is attached, so restoring the state doesn't report a change.
                if (settingsDetail.getValue() == 1) {
                    checkBox.setChecked(true);
                }else{
                    checkBox.setChecked(false);
                }

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Reports 1 or 0 under the setting's identifier; the adapter doesn't
                        // update the stored value itself.
                        settingsChangeInterface.settingsChanged(settingsDetail.getIdentifier(), isChecked ? 1 : 0);
                    }
                });

                TextView descriptionText = (TextView) view.findViewById(R.id.settings_toggle_description_textview);
                descriptionText.setText(settingsDetail.getDescription());

                // Descriptions follow the shared flag toggled from the section headers.
                if (isSettingsDescriptionShown) {
                    descriptionText.setVisibility(View.VISIBLE);
                } else {
                    descriptionText.setVisibility(View.GONE);
                }

                //disable click of this row
                view.setOnClickListener(null);

                break;

            // button row
            case 0:
                view = layoutInflater.inflate(R.layout.listview_settings_type_button_row, viewGroup, false);
                Button resourceButton = (Button) view.findViewById(R.id.settings_row_button);
                resourceButton.setText(settingsDetail.getName());

                resourceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Buttons carry no state, so the tap is reported with value 0 and the
                        // identifier tells the receiver which action it was.
                        settingsChangeInterface.settingsChanged(settingsDetail.getIdentifier(), 0);
                    }
                });
                break;


        }
        return view;
    }

    @Override
    public int getHeightForHeaderView() {
        return 50;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return settingItemList.get(section).getSettingsDetail().get(row);
    }

    @Override
    public int getRowViewType(int i, int i1) {
        // All rows report one view type; because getRowView inflates every row anew, no row is
        // rebound into a layout of another type.
        return 1;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // Sections are indexed by position in the item list, and getSectionHeaderView casts this
        // result to SettingItem.
        return settingItemList.get(position);
    }

    public interface SettingsChangeInterface {
        void settingsChanged(int identifierKey, int value);
    }
}
