/*
 * Pages through an array of drawable resources in a ViewPager, one image per page. instantiateItem
 * inflates the page, adds it to the container and returns the view itself as the page key.
 * isViewFromObject matches that key by identity, and destroyItem removes it.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.talsadex.therapist.R;

public class ViewPagerAdapter extends PagerAdapter {
    private Context context;
    private int[] drawables;

    public ViewPagerAdapter(Context context, int[] drawables) {
        this.context = context;
        this.drawables = drawables;
    }

    @Override
    public int getCount() {
        return drawables.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the root's layout params from XML are not applied before
        // addView.
        View view = inflater.inflate(R.layout.view_pager, null);

        ImageView image = (ImageView) view.findViewById(R.id.view_pager_image);
        image.setBackgroundResource(drawables[position]);

        // Index 0 places the new page first among the container's children.
        container.addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the page layout's root is a RelativeLayout; any other root would throw
        // ClassCastException.
        container.removeView((RelativeLayout) object);
    }
}
