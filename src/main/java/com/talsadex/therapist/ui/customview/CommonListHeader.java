/*
 * Inflates the list header layout into this LinearLayout and keeps its create-new row and label so
 * callers can set the label text and the row's click handler.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.utility.Fonts;

public class CommonListHeader extends LinearLayout {
    private LinearLayout createNewView;
    private TextView createTextView;

    public CommonListHeader(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public CommonListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    public CommonListHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateChildViews(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void inflateChildViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout and returns this,
        // so the lookups below search this view's own children.
        View view = inflater.inflate(R.layout.header_list_view, this);

        createNewView = (LinearLayout) view.findViewById(R.id.header_create_new);
        createTextView = (TextView) view.findViewById(R.id.header_textview_create);
        Fonts.getSharedFontsManager();
        Fonts.setFont(context, createTextView, 2);

    }

    /**
     * Both child fields are assigned in every constructor, so these setters work right after
     * construction; if the layout lacks either id, the lookup yields null and these calls throw.
     */
    public void setCreateText(String text) {
        createTextView.setText(text);
    }

    public void setCreateNewClickListener(View.OnClickListener listener) {
        createNewView.setOnClickListener(listener);
    }

}
