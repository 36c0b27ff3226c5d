/*
 * Feeds a list of resource materials into a ListView, one row per item with name, title, a
 * thumbnail and a media-type label. getView reuses recycled rows through a holder kept in the
 * view's tag, then rebinds every field and the click listener for the current position. The
 * adapter keeps its own copy of the items, filled by setResourceMaterials, and an edit-mode flag
 * that changes both how rows look and what a tap does. Outside edit mode a tap goes to the tap
 * listener; inside it, a tap toggles the row's check box, sets the item's deletion mark and
 * reports it to the delete listener. In edit mode, rows whose therapist id differs from the
 * current therapist's are overlaid and ignore taps.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ResourceManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.model.ResourceMaterial;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ResourcesListAdapter extends BaseAdapter {


    private Context context;
    /**
     * The adapter's own copy of the data: setResourceMaterials replaces the contents rather than
     * the reference, so later changes to the caller's list don't reach the adapter.
     */
    private List<ResourceMaterial> resourceMaterials = new ArrayList<>();
    private ResourceTapListener resourceTapListener;
    private DeleteResourceListener deleteResourceListener;
    private Picasso picasso;

    /**
     * When true, rows show check boxes and taps mark items for deletion instead of opening them.
     */
    private boolean inEditMode;


    public ResourcesListAdapter(Context context, ResourceTapListener resourceTapListener, DeleteResourceListener deleteResourceListener) {
        this.context = context;
        this.resourceTapListener = resourceTapListener;
        this.deleteResourceListener = deleteResourceListener;
        picasso = Common.getImageLoader(context);
    }

    /**
     * Clears and refills the internal list, then asks the ListView to redraw; passing an empty
     * list leaves zero rows.
     */
    public void setResourceMaterials(List<ResourceMaterial> resourceMaterials) {
        this.resourceMaterials.clear();
        this.resourceMaterials.addAll(resourceMaterials);
        notifyDataSetChanged();
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Only stores the flag; rows pick it up the next time getView binds them, for example after
     * notifyDataSetChanged.
     */
    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    @Override
    public int getCount() {
        if (resourceMaterials == null)
            return 0;

        return resourceMaterials.size();
    }

    @Override
    public Object getItem(int i) {
        return resourceMaterials.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across a data change.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ResourceViewHolder viewHolder;
        // A null view means there is nothing to recycle: inflate the row and cache its child views
        // in a holder stored as the view's tag, so later binds skip findViewById.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_resources, viewGroup, false);

            viewHolder = new ResourceViewHolder();
            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.resource_imageview_thumbnail);
            viewHolder.thumbnailText = (TextView) view.findViewById(R.id.resource_item_thumbnail_text);
            viewHolder.title = (TextView) view.findViewById(R.id.resource_text_title);
            viewHolder.subTitle = (TextView) view.findViewById(R.id.resource_text_subtitle);
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.resource_relative_layout);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.adapter_resource_list_check_box);
            viewHolder.disableView = view.findViewById(R.id.disable_view);


            view.setTag(viewHolder);
        } else {
            viewHolder = (ResourceViewHolder) view.getTag();
        }

        final ResourceMaterial resourceMaterial = (ResourceMaterial) getItem(position);

        setData(viewHolder, resourceMaterial);
        setThumbnail(viewHolder, resourceMaterial);
        setThumbnailText(viewHolder, resourceMaterial);
        // Recycled rows may carry an overlay or a check from another item, so the overlay is reset
        // here and every state below is set explicitly for this item.
        viewHolder.disableView.setVisibility(View.GONE);

        if (isInEditMode()) {
            // The overlay covers rows created by another therapist, which can't be selected for
            // deletion.
            if (!TherapistManager.getSharedInstance().getCurrentTherapistId().equals(resourceMaterial.getTherapistId())) {
                viewHolder.disableView.setVisibility(View.VISIBLE);
            }
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // The check state comes from the item's own mark, so it survives scrolling and row reuse.
        if (resourceMaterial.isMarkedForDeletion()) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }


        // A new listener is attached on each bind because the row may now show a different item;
        // it captures this item and this position.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInEditMode()) {
                    // Only the current therapist's items toggle, and a tap on anyone else's does
                    // nothing. The check box is flipped by hand and its new state passed on.
                    if (resourceMaterial.getTherapistId().equals(TherapistManager.getSharedInstance().getCurrentTherapistId())) {
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        markResource(viewHolder.checkBox.isChecked(), position);
                    }
                } else {
                    resourceTapListener.onResourceTapped(resourceMaterial);
                }
            }
        });

        Fonts.getSharedFontsManager();
        Fonts.setFont(context, viewHolder.title, 1);

        Fonts.getSharedFontsManager();
        Fonts.setFont(context, viewHolder.subTitle, 2);

        Fonts.setFont(context, viewHolder.thumbnailText, 1);

        return view;
    }

    /**
     * Records the deletion mark on the item and tells the delete listener; with no listener set,
     * nothing is marked at all.
     */
    private void markResource(boolean isChecked, int position) {

        if (deleteResourceListener != null) {
            // Guards against a position captured by an older bind that no longer exists after the
            // list shrank.
            if (position >= resourceMaterials.size()) {
                return;
            }

            ResourceMaterial resourceMaterial = (ResourceMaterial) getItem(position);
            resourceMaterial.setMarkedForDeletion(isChecked);

            if (isChecked) {
                deleteResourceListener.onResourceMarkedForDeletion(resourceMaterial);
            } else {
                deleteResourceListener.onResourceUnmarkedForDeletion(resourceMaterial);
            }
        }
    }

    private void setThumbnail(ResourceViewHolder viewHolder, ResourceMaterial resourceMaterial) {

        // A null or empty URL falls through to a placeholder icon chosen by media type.
        if (resourceMaterial.getThumbnailUrl() != null && !resourceMaterial.getThumbnailUrl().isEmpty()) {
            String url = "https:" + ThumbnailUrlGenerator.generateUrlForPicasso(resourceMaterial.getThumbnailUrl());

            // fit() resizes the image to the ImageView's measured size, so Picasso waits for
            // layout before decoding.
            picasso.load(url).fit().into(viewHolder.thumbnail);

        } else {
            // Cancels any load still pending for this recycled ImageView so it can't land on top
            // of the placeholder icon.
            picasso.cancelRequest(viewHolder.thumbnail);
            ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);

            switch (mediaType) {
                case PDF:
                    viewHolder.thumbnail.setImageResource(R.drawable.resource_pdf_icon);
                    break;

                case VIDEO:
                    viewHolder.thumbnail.setImageResource(R.drawable.resource_video_icon);
                    break;

                case WEBPAGE:
                    viewHolder.thumbnail.setImageResource(R.drawable.resource_webpage_icon);
                    break;


            }
        }

    }

    private void setData(ResourceViewHolder viewHolder, ResourceMaterial resourceMaterial) {

        viewHolder.title.setText(resourceMaterial.getName());
        viewHolder.subTitle.setText(resourceMaterial.getTitle());
    }

    /**
     * The label under the thumbnail names the media type, taken from string resources.
     */
    private void setThumbnailText(ResourceViewHolder viewHolder, ResourceMaterial resourceMaterial) {
        ResourceManager.MediaType mediaType = ResourceManager.getSharedInstance().getMediaType(resourceMaterial);

        switch (mediaType) {
            case PDF:
                viewHolder.thumbnailText.setText(context.getResources().getString(R.string.label_pdf));
                break;

            case VIDEO:
                viewHolder.thumbnailText.setText(context.getResources().getString(R.string.label_video));
                break;

            case WEBPAGE:
                viewHolder.thumbnailText.setText(context.getResources().getString(R.string.label_link));
                break;

        }
    }

    /**
     * Caches a row's child views; there is one instance per inflated row, stored in that row's
     * tag.
     */
    private class ResourceViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView subTitle;
        private TextView thumbnailText;
        private LinearLayout layout;
        private CheckBox checkBox;
        private View disableView;
    }

    public interface ResourceTapListener {
        void onResourceTapped(ResourceMaterial resourceMaterial);
    }

    public interface DeleteResourceListener {
        void onResourceMarkedForDeletion(ResourceMaterial resourceMaterial);

        void onResourceUnmarkedForDeletion(ResourceMaterial resourceMaterial);
    }

}
