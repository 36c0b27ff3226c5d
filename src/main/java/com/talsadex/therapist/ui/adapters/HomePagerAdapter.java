/*
 * Serves a given list of fragments as pager pages through FragmentStatePagerAdapter.
 */
package com.talsadex.therapist.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;
    private String[] pageTitles;

    public HomePagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] pageTitles) {
        super(fm);
        this.fragments = fragments;
        this.pageTitles = pageTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from pageTitles while pages come from fragments, so fragments needs at
        // least that many entries.
        return this.pageTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page reports an empty title whatever pageTitles holds.
        return "";
    }
}
