package com.talsadex.therapist.ui.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public BaseFragment() {
        // Required empty public constructor
    }

}
