/*
 * Shows a title-less dialog that lists the choose_frequency string array, reports the tapped row's
 * position to a FrequencySelectionListener and then closes. setFrequencySelectionListener must be
 * called before a row is tapped, because onItemClick calls the listener without a null check.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;

public class ChooseFrequencyDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private FrequencySelectionListener frequencySelectionListener;
    private ListView frequencyListview;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.choose_frequency_dialog_fragment);
        // Outside taps do not close the dialog; back still cancels it, and cancelling does not
        // notify the listener.
        dialog.setCanceledOnTouchOutside(false);
        setupViews(dialog);
        setupListAdapter();
        return dialog;
    }

    private void setupViews(Dialog dialog) {
        frequencyListview = (ListView) dialog.findViewById(R.id.choose_frequency_dialog_listview);
        frequencyListview.setOnItemClickListener(this);
    }

    private void setupListAdapter() {
        // Rows follow the order of the resource array, so the reported position is an index into
        // that array; for example, tapping the third row reports 2.
        ArrayAdapter<String> listForDaysAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.choose_frequency));
        frequencyListview.setAdapter(listForDaysAdapter);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        frequencySelectionListener.onFrequencySelected(position);
        dismiss();
    }

    /**
     * Implemented by a fragment using this fragment
     */
    public interface FrequencySelectionListener {
        public void onFrequencySelected(int position);
    }

    /**
     * Set an observer for frequency selection
     * @param frequencySelectionListener listener notified with the selected list position
     */
    public void setFrequencySelectionListener(final FrequencySelectionListener frequencySelectionListener) {
        this.frequencySelectionListener = frequencySelectionListener;
    }
}
