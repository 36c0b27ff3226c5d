/*
 * Lists exercises with a thumbnail, a title and a status of draft, private or published, and
 * offers an edit mode for choosing exercises to delete. The adapter keeps its own list, refilled
 * through updateDataSet, and each bind redraws a recycled row from the Exercise's fields. In edit
 * mode a tap toggles the row's checkbox and reports it through the delete listener, but only for
 * exercises whose author is the current therapist. Exercises by other authors are covered by a
 * disabling view and ignore taps. Outside edit mode a tap passes the exercise to the tap listener.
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
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExerciseListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Owned by the adapter: updateDataSet copies the caller's items in, so later changes to the
     * caller's list are not seen until the next update.
     */
    private List<Exercise> exercises = new ArrayList<>();
    private boolean inEditMode;
    private Picasso picasso;
    private DeleteExerciseListener deleteExerciseListener;
    private ExerciseTapListener exerciseTapListener;

    public ExerciseListAdapter(Context context, DeleteExerciseListener deleteExerciseListener, ExerciseTapListener exerciseTapListener){
        this.context = context;
        this.deleteExerciseListener = deleteExerciseListener;
        this.exerciseTapListener = exerciseTapListener;
        // One image loader is reused for every row's thumbnail.
        picasso = Common.getImageLoader(context);
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean isInEditMode) {
        this.inEditMode = isInEditMode;
        notifyDataSetChanged();
    }

    public void updateDataSet(List<Exercise> exerciseList){
        this.exercises.clear();
        this.exercises.addAll(exerciseList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.exercises.size();
    }

    @Override
    public Object getItem(int position) {
        return this.exercises.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Always false, even with no exercises, so an AdapterView never shows its empty view on
     * account of this adapter.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ExerciseViewHolder viewHolder;
        final Exercise exercise;


        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item_exercises, parent, false);

            viewHolder = new ExerciseViewHolder();
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.excersise_imageview_thumbnail);
            viewHolder.title = (TextView) convertView.findViewById(R.id.excersise_text_title);
            viewHolder.status = (TextView) convertView.findViewById(R.id.excersise_text_status);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.adapter_exercise_list_check_box);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.exercise_relative_layout);
            viewHolder.disableView = convertView.findViewById(R.id.disable_view);

            // Fonts are applied only at inflation, since recycled rows keep them.
            Fonts.getSharedFontsManager();
            Fonts.setFont(this.context, viewHolder.title, 2);

            Fonts.getSharedFontsManager();
            Fonts.setFont(this.context, viewHolder.status, 2);

            convertView.setTag(viewHolder);

        }else {

            viewHolder = (ExerciseViewHolder) convertView.getTag();
        }

        exercise = (Exercise) getItem(position);
        viewHolder.title.setText(exercise.getName());

        // A complete exercise shows private or published according to its private flag, and an
        // incomplete one shows draft.
        if (exercise.isComplete()){
            viewHolder.status.setText(exercise.isPrivateFlag() ? this.context.getResources().getString(R.string.adapter_exercise_private) : this.context.getResources().getString(R.string.adapter_exercise_published));
        }else {
            viewHolder.status.setText(this.context.getResources().getString(R.string.adapter_exercise_draft));
        }
        // A thumbnail URL takes precedence, and the generated path gets a "https:" prefix before
        // loading.
        if(exercise.getThumbnailUrl() != null){
            picasso.load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(exercise.getThumbnailUrl())).fit().into(viewHolder.thumbnail);
        }
        else{
            if(exercise.getThumbnail() != null){
                String baseURL = Constants.getBaseUrl();
                // Adds a separator unless the base URL already contains ".com/", then appends the
                // API suffix to form the media base.
                if(! baseURL.contains(".com/")){
                    baseURL += "/";
                }
                baseURL += Constants.getAPISuffix();
                String thumbnailUrl = ThumbnailUrlGenerator.generateMediaUrlForPicasso(baseURL,exercise.getExerciseId(),exercise.getThumbnail());
                picasso.load(thumbnailUrl).fit().into(viewHolder.thumbnail);
            }
            else{
                // Cancelling the pending load and clearing the image keeps a recycled row from
                // showing a thumbnail meant for another exercise.
                picasso.cancelRequest(viewHolder.thumbnail);
                viewHolder.thumbnail.setImageDrawable(null);
            }
        }
        // Reset first, because a recycled row may still show the disabling view from a previous
        // exercise.
        viewHolder.disableView.setVisibility(View.GONE);
        if(inEditMode) {
            // Exercises by other authors are covered in edit mode, and the click listener below
            // also refuses to toggle them.
            if(!exercise.getAuthorId().equals(TherapistManager.getSharedInstance().getCurrentTherapistId()))
                viewHolder.disableView.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        if(exercise.isMarkedForDeletion())
        {
            viewHolder.checkBox.setChecked(true);
        }
        else {

            viewHolder.checkBox.setChecked(false);
        }

        // Replaced on each bind and captures this bind's exercise and position, so a recycled row
        // acts on its current item.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(inEditMode)
                {
                    if(exercise.getAuthorId().equals(TherapistManager.getSharedInstance().getCurrentTherapistId())) {
                        viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                        markExercise(viewHolder.checkBox.isChecked(), position);
                    }
                }
                else {

                    exerciseTapListener.onExerciseTapped(exercise);
                }

            }
        });

        return convertView;
    }

    /**
     * Without a delete listener nothing is recorded, so the next bind resets the checkbox from the
     * exercise's flag.
     */
    private void markExercise(boolean isChecked, int position){

        if(deleteExerciseListener != null){
            if(position >= exercises.size()){
                //There might be no data if an exercise was just deleted or none was added, so return.
                return;
            }
            Exercise exercise = (Exercise) getItem(position);
            exercise.setMarkedForDeletion(isChecked);
            if(isChecked){
                deleteExerciseListener.onExerciseMarkedForDeletion(exercise);
            }else{
                deleteExerciseListener.onExerciseUnmarkedForDeletion(exercise);
            }
        }
    }

    private void sortExercisesByName(){
        if(exercises.size()>0) {

            Collections.sort(exercises, new Comparator<Exercise>() {
                @Override
                public int compare(final Exercise object1, final Exercise object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });
        }
    }

    /**
     * Kept in each row's tag, so views are looked up once per inflated row.
     */
    private class ExerciseViewHolder {
        public ImageView thumbnail;
        public TextView title;
        public TextView status;
        private CheckBox checkBox;
        private LinearLayout layout;
        private View disableView;
    }

    public interface DeleteExerciseListener{
        void onExerciseMarkedForDeletion(Exercise exercise);
        void onExerciseUnmarkedForDeletion(Exercise exercise);
    }

    public interface ExerciseTapListener{
        void onExerciseTapped(Exercise exercise);
    }

}
