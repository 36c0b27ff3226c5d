/*
 * Fills a grid in which each cell is either an image with a delete button or an add-image slot
 * with a numbered label. The cell count comes from the name list, and a position shows an image
 * only when the URL list also has an entry there. Local files are set directly on the view, and
 * other URLs load through the Picasso instance from Common. Tapping delete opens a confirmation
 * dialog whose confirming button hands the position to the DeleteClickListener.
 */
package com.talsadex.therapist.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talsadex.therapist.R;
import com.talsadex.therapist.ui.fragment.WizardImageFragment;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<String> imageUrls;
    private List<String> imageNames;
    /**
     * Holds the holder of the row being bound right now; getView assigns it before toggleViews
     * reads it.
     */
    private ViewHolder viewHolder;
    private Context context;
    private Picasso picasso;
    private WizardImageFragment.DeleteClickListener deleteClickListener;

    public ImageGridAdapter(Context context, List<String> imageUrls, List<String> names) {
        this.imageUrls = imageUrls;
        this.imageNames = names;
        this.context = context;
        this.picasso = Common.getImageLoader(context);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDeleteClickListener(WizardImageFragment.DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public int getCount() {
        return imageNames.size();
    }

    @Override
    public Object getItem(int i) {
        return imageNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_row, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.addImage = (ImageView) view.findViewById(R.id.add_image);
            viewHolder.imageDelete = (ImageView) view.findViewById(R.id.imageView_delete);
            viewHolder.textAddImage = (TextView) view.findViewById(R.id.add_image_text);
            Fonts.setFont(context, viewHolder.textAddImage, 1);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // With 3 URLs and 5 names, positions 0 to 2 show images and positions 3 and 4 show the add
        // slot.
        if (position <= imageUrls.size() - 1) {
            toggleViews(true);
            if (Common.checkIfLocalFile(imageUrls.get(position))) {
                // Cancelling first stops a Picasso load started for an earlier row in this
                // recycled view from later replacing the local image.
                picasso.cancelRequest(viewHolder.imageView);
                viewHolder.imageView.setImageURI(Uri.parse(imageUrls.get(position)));
            } else {
                picasso.load(imageUrls.get(position)).fit().placeholder(R.drawable.running_man_gray).into(viewHolder.imageView);
            }
        } else {
            toggleViews(false);
        }

        // The label is the name plus the 1-based position, so names.get(2) of "Still" gives "Still
        // 3"; it is visible only in add slots.
        viewHolder.textAddImage.setText(imageNames.get(position) + " " + (position + 1));
        // A new listener is attached on every bind, so the captured position follows the row this
        // recycled view now shows.
        viewHolder.imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Delete clicked");
                showConfirmationVideoToDeleteStill(position);
            }
        });

        return view;
    }

    private void showConfirmationVideoToDeleteStill(final int position) {
        String deleteText = context.getResources().getString(R.string.exercise_wizard_delete_image_still);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(deleteText);
        // "Yes" sits on the negative button and "Cancel" on the positive one; only Yes calls
        // deleteClickListener, which must be set by then.
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteClickListener.onDeleteClicked(position);
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Image and delete icon show together, and the add icon and label show together; each pair is
     * visible only when the other pair is gone.
     */
    private void toggleViews(boolean isImageUrlPresent) {
        viewHolder.imageView.setVisibility(isImageUrlPresent ? View.VISIBLE : View.GONE);
        viewHolder.imageDelete.setVisibility(isImageUrlPresent ? View.VISIBLE : View.GONE);
        viewHolder.addImage.setVisibility(isImageUrlPresent ? View.GONE : View.VISIBLE);
        viewHolder.textAddImage.setVisibility(isImageUrlPresent ? View.GONE : View.VISIBLE);
    }

    class ViewHolder {
        ImageView imageView;
        ImageView addImage;
        ImageView imageDelete;
        TextView textAddImage;
    }

}
