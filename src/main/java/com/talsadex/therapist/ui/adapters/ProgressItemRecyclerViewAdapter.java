/*
 * Shows one section's progress items as grid cells, each with a label. Image items with a URL get
 * a picture loaded through the shared Picasso instance, and video items show a video icon instead.
 * What a tap does depends on ProgressManager's selection mode. Outside selection mode the delegate
 * receives the whole list and the tapped position. Inside it, an image item is passed to
 * ProgressManager's add-or-remove call, new picks are allowed only while fewer than two are
 * selected, and the delegate is told of each change. Selected images are dimmed and marked with a
 * blue dot and a tick.
 */
package com.talsadex.therapist.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ProgressManager;
import com.talsadex.therapist.model.ProgressItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProgressItemRecyclerViewAdapter extends RecyclerView.Adapter<ProgressItemRecyclerViewAdapter.ItemViewHolder>{

    private Picasso picasso;
    /**
     * Held by reference from the constructor, and the delegate's onItemClicked receives this same
     * list.
     */
    private ArrayList<ProgressItem> progressItems;
    private ItemClickDelegate itemClickDelegate;

    public interface ItemClickDelegate{
        void onItemClicked(ArrayList<ProgressItem> progressItemsArray, int itemPosition);
        void onItemClickedInSelectionMode();
        void showDialog();
    }

    /**
     * @param itemClickDelegate : Delegate methods implemented by parent activity
     * Parameterized constructor
     */
    public ProgressItemRecyclerViewAdapter(ArrayList<ProgressItem> progressItemList, ItemClickDelegate itemClickDelegate, Picasso picasso) {
        this.progressItems = progressItemList;
        this.itemClickDelegate = itemClickDelegate;
        this.picasso = picasso;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item_custom_row_layout, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(sectionView);
        return itemViewHolder;
    }

    /**
     * This method populates the data in ui controls.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final ProgressItem progressItem = progressItems.get(position);
        holder.itemLabel.setText(progressItem.getItemLabel());

        //Setting up media of the item.
        if(progressItem.getMediaType() != null && progressItem.getMediaType().equals(ProgressItem.MediaType.IMAGE) && progressItem.getMediaURL() != null) {
            holder.itemIconVideo.setVisibility(View.GONE);
            picasso.load(progressItem.getMediaURL()).into(holder.itemImage);
        }
        else if(progressItem.getMediaType() != null && progressItem.getMediaType().equals(ProgressItem.MediaType.VIDEO) && progressItem.getMediaURL() != null){
            // Video items show only the video icon, and no thumbnail is loaded.
            holder.itemIconVideo.setVisibility(View.VISIBLE);
            picasso.cancelRequest(holder.itemImage);
            holder.itemImage.setImageDrawable(null);
        }
        else {
            holder.itemIconVideo.setVisibility(View.GONE);
            picasso.cancelRequest(holder.itemImage);
            holder.itemImage.setImageDrawable(null);
        }

        //Setting up UI for selection of items in action mode
        if(ProgressManager.getSharedInstance().isSelectionModeActive() && progressItem.getMediaType() != null && progressItem.getMediaType().equals(ProgressItem.MediaType.IMAGE) && ProgressManager.getSharedInstance().doesItemExistInTheSelectedProgressItemsList(progressItems.get(holder.getAdapterPosition()))){
            holder.itemImage.setAlpha(0.5f);
            holder.itemImageBlueDot.setVisibility(View.VISIBLE);
            holder.itemImageBlueDotTick.setVisibility(View.VISIBLE);
        }
        else {
            holder.itemImage.setAlpha(1f);
            holder.itemImageBlueDot.setVisibility(View.GONE);
            holder.itemImageBlueDotTick.setVisibility(View.GONE);
        }

        //Handles click on item depending if the select mode is active or not.
        holder.itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ProgressManager.getSharedInstance().isSelectionModeActive()){
                    // A tap on an image goes through when the item is already selected or fewer
                    // than two are selected. For example, with two selected, tapping a third image
                    // calls showDialog, while tapping one of the two passes it to the
                    // add-or-remove call. Non-image items are ignored in selection mode.
                    if(progressItem.getMediaType() != null && progressItem.getMediaType() == ProgressItem.MediaType.IMAGE && (ProgressManager.getSharedInstance().doesItemExistInTheSelectedProgressItemsList(progressItems.get(holder.getAdapterPosition())) || ProgressManager.getSharedInstance().getSelectedProgressItemsList().size() < 2)){
                        ProgressManager.getSharedInstance().addOrRemoveItemFromSelectedProgressItemsList(progressItems.get(holder.getAdapterPosition()));
                        itemClickDelegate.onItemClickedInSelectionMode();
                        // Rebinds every cell in this section so the selection marks match the
                        // updated list.
                        notifyDataSetChanged();
                    }
                    else if(progressItem.getMediaType() != null && progressItem.getMediaType() == ProgressItem.MediaType.IMAGE)
                    {
                        itemClickDelegate.showDialog();
                    }
                }
                else {
                    itemClickDelegate.onItemClicked(progressItems, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return progressItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView itemLabel;
        private ImageView itemImage, itemIconVideo, itemImageBlueDot, itemImageBlueDotTick;

        /* UI tracker references*/
        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemLabel = (TextView)itemView.findViewById(R.id.item_label);
            this.itemImage = (ImageView)itemView.findViewById(R.id.item_image);
            this.itemIconVideo = (ImageView)itemView.findViewById(R.id.item_icon_video);
            this.itemImageBlueDot = (ImageView)itemView.findViewById(R.id.item_image_blue_dot);
            this.itemImageBlueDotTick = (ImageView)itemView.findViewById(R.id.item_image_blue_dot_tick);
        }
    }
}
