/*
 * Shows a number wheel in a title-less dialog that back presses and outside touches cannot close,
 * and reports the confirmed number to an optional delegate. The caller sets the range, starting
 * value and optional labels through the setters before the dialog is built, because setupViews
 * reads those fields once, from onCreateDialog. onSaveInstanceState stores the range, the labels
 * and the wheel's current position, and onCreateDialog reads them back when the dialog is
 * recreated. OK passes the wheel's value to the delegate and dismisses; Cancel only dismisses. The
 * delegate is not stored in the Bundle.
 */
package com.talsadex.therapist.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talsadex.therapist.R;

public class NumberPickerDialogFragment extends DialogFragment implements View.OnClickListener {

    private NumberPicker numberPicker;
    private Button buttonOk;
    private Button buttonCancel;
    private int value;
    private int minValue;
    private int maxValue;
    private String [] displayValues;
    private NumberPickerDelegate numberPickerDelegate;

    private static final String KEY_VALUE = "value";
    private static final String KEY_MIN_VALUE = "min_value";
    private static final String KEY_MAX_VALUE = "max_value";
    private static final String KEY_DISPLAY_VALUES = "display_values";

    public interface NumberPickerDelegate {
        void onNumberSelected(int value);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Restored values overwrite anything the setters stored, so a recreated dialog reopens at
        // the position the wheel showed when it was saved, not at the caller's original value.
        if (savedInstanceState != null) {
            value = savedInstanceState.getInt(KEY_VALUE);
            minValue = savedInstanceState.getInt(KEY_MIN_VALUE);
            maxValue = savedInstanceState.getInt(KEY_MAX_VALUE);
            displayValues = savedInstanceState.getStringArray(KEY_DISPLAY_VALUES);
        }
        Dialog dialog = new Dialog(getActivity());
        // A window feature has to be requested before any content is set, so this must stay ahead
        // of setContentView below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor an outside touch closes the dialog, so it leaves the screen only
        // through the OK or Cancel handling in onClick.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_dialog_fragment, null, false);
        setupViews(view);
        dialog.setContentView(view);
        return dialog;
    }

    private void setupViews(View view) {
        numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // The wheel stops at minValue and maxValue instead of wrapping from one end to the other.
        numberPicker.setWrapSelectorWheel(false);
        buttonOk = (Button) view.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(this);
        buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(this);
        // Range first, then value: NumberPicker clamps the value into the current range, so a
        // starting value of 12 with min 1 and max 10 shows 10.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
        // Label index 0 belongs to minValue, so the array needs at least max - min + 1 entries;
        // min 1 and max 5 needs five labels.
        if (displayValues != null) {
            numberPicker.setDisplayedValues(displayValues);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live wheel position is kept even if OK was never pressed; the field is the fallback
        // when the state is saved before any view exists.
        outState.putInt(KEY_VALUE, numberPicker != null ? numberPicker.getValue() : value);
        outState.putInt(KEY_MIN_VALUE, minValue);
        outState.putInt(KEY_MAX_VALUE, maxValue);
        outState.putStringArray(KEY_DISPLAY_VALUES, displayValues);
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setDisplayValues(String[] displayValues) {
        this.displayValues = displayValues;
    }

    public void setNumberPickerDelegate(NumberPickerDelegate numberPickerDelegate) {
        this.numberPickerDelegate = numberPickerDelegate;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                // Without a delegate, OK just closes the dialog, as happens after recreation
                // unless the delegate is set again.
                if (numberPickerDelegate != null) {
                    numberPickerDelegate.onNumberSelected(numberPicker.getValue());
                }
                dismiss();
                break;
            case R.id.button_cancel:
                dismiss();
                break;
        }
    }
}
