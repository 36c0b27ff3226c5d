/*
 * Shows an array of drawable resources in a RecyclerView, one image per position. Each holder
 * looks up its ImageView once when it is created, and binding only sets that view's background to
 * the drawable at the bound position.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsadex.therapist.R;

public class ViewPagerNewAdapter extends RecyclerView.Adapter<ViewPagerNewAdapter.MyViewHolder> {
    private Context context;
    private int[] drawables;

    public ViewPagerNewAdapter(Context context, int[] drawables) {
        this.context = context;
        this.drawables = drawables;
    }

    @Override
    public ViewPagerNewAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the layout params from XML apply and the
        // RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.view_pager, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Set as the background rather than the image source, so the drawable stretches to the
        // view's bounds.
        holder.image.setBackgroundResource(drawables[position]);
    }

    @Override
    public int getItemCount() {
        return drawables.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.view_pager_image);
        }
    }
}
