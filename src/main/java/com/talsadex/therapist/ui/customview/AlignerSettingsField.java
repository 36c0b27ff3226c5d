/*
 * Compound settings row with a label, a read-only value text, an edit icon and a hidden edit
 * field, which swap places while the value is edited. Callers start editing with
 * requestFocusOnAlignerSettingsEditText, which copies the shown text into the edit field and
 * focuses it. In free-text mode, losing focus or pressing the keyboard's Done action copies the
 * edit back and swaps the views again. When choices are present, no such listeners are attached,
 * and the value changes through setTextOnAlignerSettingsTextView and caller-installed click
 * listeners.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Common;

public class AlignerSettingsField extends LinearLayout {

    private TextView alignerSettingsLabelTextView;
    private EditText alignerSettingValueEditText;
    private TextView alignerSettingValueTextView;
    private ImageView alignerSettingEditImageView;
    /**
     * attributeId, intType and choicesPresent are set only by the four-argument constructor; the
     * other constructors leave them null, false and false, which selects free-text mode.
     */
    private String attributeId;
    private boolean intType;
    private boolean choicesPresent = false;

    public AlignerSettingsField(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public AlignerSettingsField(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public AlignerSettingsField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateChildViews(context);
    }

    public AlignerSettingsField(Context context, String attributeId, boolean intType, boolean choicesPresent) {
        super(context);
        // Assigned before inflateChildViews because it reads intType and choicesPresent to set the
        // input type and pick the editing mode.
        this.attributeId = attributeId;
        this.intType = intType;
        this.choicesPresent = choicesPresent;
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated layout to this LinearLayout, so the lookups
        // below search that layout.
        View view = layoutInflater.inflate(R.layout.view_aligner_settings_field, this);

        alignerSettingsLabelTextView = (TextView) view.findViewById(R.id.textView_aligner_settings_label);
        alignerSettingEditImageView = (ImageView) view.findViewById(R.id.imageView_aligner_setting_edit);

        alignerSettingValueEditText = (EditText) view.findViewById(R.id.editText_aligner_settings_value);
        alignerSettingValueTextView = (TextView) view.findViewById(R.id.textView_aligner_settings_value);

        alignerSettingValueEditText.setVisibility(View.VISIBLE);

        // Numeric keyboard only for integer-typed settings; other fields keep the layout's default
        // input type.
        if (intType) {
            alignerSettingValueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // At rest the read-only text view shows the value and the edit field stays hidden until
        // editing begins.
        alignerSettingValueEditText.setVisibility(INVISIBLE);
        alignerSettingValueTextView.setVisibility(VISIBLE);
        if (choicesPresent) {
            // Choice-based fields keep their background, get black text and receive no focus or
            // editor listeners.
            alignerSettingValueTextView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            // Free-text fields lose the background, and the listeners attached below commit edits
            // when focus leaves.
            alignerSettingValueTextView.setBackground(null);
            alignerSettingValueTextView.setTextColor(context.getResources().getColor(R.color.aligner_settings_text_field_color));
            setFocusChangeListenerToAlignerSettingEditText(context);
            setEditorActionListenerToAlignerSettingEditText();
        }
    }

    public void setFocusChangeListenerToAlignerSettingEditText(final Context context) {
        alignerSettingValueEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moves the cursor to the end of existing text so typing appends; for "12" the
                    // cursor lands at index 2.
                    if (!alignerSettingValueEditText.getText().toString().isEmpty()) {
                        alignerSettingValueEditText.setSelection(alignerSettingValueEditText.getText().toString().length());
                    }
                } else {
                    // Commit step: the typed text becomes the shown value that
                    // getTextFromAlignerSettingsTextView returns, then the views swap back and the
                    // keyboard hides.
                    alignerSettingValueTextView.setText(alignerSettingValueEditText.getText().toString());
                    alignerSettingValueEditText.setVisibility(INVISIBLE);
                    alignerSettingValueTextView.setVisibility(VISIBLE);
                    Common.hideKeyboardFrom(context, alignerSettingValueEditText);
                }
            }
        });
    }

    public void setEditorActionListenerToAlignerSettingEditText() {
        alignerSettingValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clearing focus triggers the focus listener's commit branch; returning false
                    // lets the default handling run as well.
                    alignerSettingValueEditText.clearFocus();
                }
                return false;
            }
        });
    }

    public void setTextToAlignerSettingsLabelTextView(String text) {
        // Skips silently when the label view is absent.
        if (alignerSettingsLabelTextView != null) {
            alignerSettingsLabelTextView.setText(text);
        }
    }

    public String getTextFromAlignerSettingsTextView() {
        // Returns the committed value, not text still being typed in the edit field.
        return alignerSettingValueTextView.getText().toString();
    }

    public void setTextOnAlignerSettingsTextView(String text) {
        // A null text is ignored and the previous value stays.
        if (text != null)
            alignerSettingValueTextView.setText(text);
    }

    public void setClickListenerToAlignerSettingsTextView(OnClickListener clickListener) {
        alignerSettingValueTextView.setOnClickListener(clickListener);
    }

    public void setClickListenerToAlignerSettingsEditImageView(OnClickListener clickListener) {
        alignerSettingEditImageView.setOnClickListener(clickListener);
    }

    public String getAttributeId() {
        return attributeId;
    }

    public boolean areChoicesPresent() {
        return choicesPresent;
    }

    public void requestFocusOnAlignerSettingsEditText() {
        // The shown value is copied into the edit field before focusing, so editing starts from
        // the current value.
        alignerSettingValueTextView.setVisibility(View.GONE);
        alignerSettingValueEditText.setVisibility(View.VISIBLE);
        alignerSettingValueEditText.setText(alignerSettingValueTextView.getText().toString());
        alignerSettingValueEditText.requestFocus();
    }

    public boolean isIntType() {
        return intType;
    }
}
