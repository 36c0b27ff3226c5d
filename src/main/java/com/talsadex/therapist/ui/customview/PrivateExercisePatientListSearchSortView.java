/*
 * Builds, in code, a horizontal row with a search field that takes all spare width and a sort
 * button at its natural size. The setters hand listeners straight to those two children. Both
 * constructors build the same children, so the view works the same whether it is created in code
 * or from a layout.
 */
package com.talsadex.therapist.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import com.talsadex.therapist.R;

/**
 * Search field and sort button of the private-exercise patient and episode choosers. The sort
 * button carries the id private_exercise_list_button_sort, which the screens switch on.
 */
public class PrivateExercisePatientListSearchSortView extends LinearLayout {

    private SearchView searchView;
    private Button sortButton;

    public PrivateExercisePatientListSearchSortView(Context context) {
        super(context);
        inflateChildViews(context);
    }

    public PrivateExercisePatientListSearchSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateChildViews(context);
    }

    private void inflateChildViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        searchView = new SearchView(context);
        // Keeps the field shown as an input instead of collapsed to a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search");
        // Width 0 with weight 1 lets the search field take whatever width the button leaves.
        addView(searchView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sortButton = new Button(context);
        sortButton.setId(R.id.private_exercise_list_button_sort);
        sortButton.setText("Sort");
        addView(sortButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The listener hears when the query field gains or loses focus.
     */
    public void setOnQueryTextFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        searchView.setOnQueryTextFocusChangeListener(onFocusChangeListener);
    }

    public void setQueryTextListener(SearchView.OnQueryTextListener queryTextListener) {
        searchView.setOnQueryTextListener(queryTextListener);
    }

    public void setSortClickListener(View.OnClickListener onClickListener) {
        sortButton.setOnClickListener(onClickListener);
    }
}
