/*
 * Combines a search field and a sort button, inflated from one layout into this LinearLayout, and
 * passes listeners from the hosting screen on to those two child views. Every constructor runs the
 * inflation, so the child fields are set before any setter can be called. The search field's plate
 * background is made transparent. Its close button is rewired so that a tap empties the query and
 * drops focus.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.talsadex.therapist.R;

public class SearchSortView extends LinearLayout {

    Context context;
    private SearchView searchView;
    private View searchPlate;
    private Button sortButton;
    ImageView searchClose;

    public SearchSortView(@NonNull Context context) {
        super(context);
        this.context = context;
        inflateChildViews(context);
    }

    public SearchSortView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateChildViews(context);
    }

    public SearchSortView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_search_sort, this);
        searchView = view.findViewById(R.id.view_search);
        sortButton = view.findViewById(R.id.view_button_sort);
        // search_plate and search_close_btn are ids inside the AppCompat SearchView's own layout,
        // so they are looked up on searchView rather than on the inflated root.
        searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
        searchClose = searchView.findViewById(R.id.search_close_btn);
        // Must run after searchClose is found, because it attaches the listener to that view.
        closeButtonHidesKeyboard();
    }


    public void setOnQueryTextFocusChangeListener(final View.OnFocusChangeListener onQueryTextFocusChangeListener) {
        searchView.setOnQueryTextFocusChangeListener(onQueryTextFocusChangeListener);
    }

    public void setQueryTextListener(final SearchView.OnQueryTextListener queryTextListener) {
        searchView.setOnQueryTextListener(queryTextListener);
    }

    public void setSortClickListener(final OnClickListener onClickListener) {
        sortButton.setOnClickListener(onClickListener);
    }

    public String getSearchText() {
        // getQuery returns a CharSequence, and String.valueOf turns it into a String for callers.
        return String.valueOf(searchView.getQuery());
    }
    private void closeButtonHidesKeyboard(){
        searchClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The false flag clears the text without submitting it. clearFocus then releases
                // the field so the keyboard is dismissed.
                searchView.setQuery("",false);
                searchView.clearFocus();

            }
        });
    }
}
