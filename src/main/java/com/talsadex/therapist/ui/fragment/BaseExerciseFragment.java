/*
 * Base for exercise-creation fragments. On attach it casts the host activity to
 * CreateExerciseDelegate and keeps it for subclasses; if the host does not implement that
 * interface, the attach fails with a ClassCastException that names the host.
 */
package com.talsadex.therapist.ui.fragment;

import android.content.Context;

import com.talsadex.therapist.utility.CreateExerciseDelegate;

public abstract class BaseExerciseFragment extends BaseFragment {

    protected CreateExerciseDelegate createExerciseDelegate;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            createExerciseDelegate = (CreateExerciseDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CreateExerciseDelegate");
        }
    }

    abstract public void setData(String[] parentParts);
    abstract public void onNavigate(boolean isNext);
}
