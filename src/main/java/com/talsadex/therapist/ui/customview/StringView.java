/*
 * Inflates a two-label layout into this LinearLayout. setupView fills both labels and applies a
 * font from Fonts to the second one, and setLabelColor recolors only that second label.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Fonts;

/*
 * This class handles the view when String value needs to be displayed
 * */
public class StringView extends LinearLayout {

    private TextView label1;
    private TextView label2;
    /**
     * Saved during inflation because setupView needs it for Fonts.setFont.
     */
    private Context context;

    public StringView(@NonNull Context context) {
        super(context);
        inflateChildViews(context);
    }

    public StringView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public StringView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_string, this);
        this.context = context;
        label1 = view.findViewById(R.id.stats_label1_text_view);
        label2 = view.findViewById(R.id.stats_label2_text_view);
    }

    public void setupView(String value1, String value2) {
        label1.setText(value1);
        label2.setText(value2);
        // The font is reapplied on every call, after the text is set. The style argument 2 is
        // passed unchanged to Fonts.
        Fonts.setFont(context,label2, 2); }

    public void setLabelColor(int color) {
        // color is a packed ARGB color value, not a resource id, as TextView.setTextColor expects.
        label2.setTextColor(color);
    }
}
