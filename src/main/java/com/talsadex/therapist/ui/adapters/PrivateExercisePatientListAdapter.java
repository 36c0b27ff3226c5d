/*
 * Turns a list of Episode objects into list rows showing the patient's name, description and
 * thumbnail on a card tinted by a measure value. setEpisodes replaces the backing list and asks
 * the attached view to refresh. getView then inflates a row, or reuses a recycled one through its
 * EpisodeViewHolder tag, and fills it. An episode with a "progress" measure gets
 * populateProgressBar; otherwise it gets either a printed-prescriptions label or up to three
 * numeric badges from populateSymbolsLayout. The card colour comes from a red-yellow-green
 * RainbowManager spectrum built once in the constructor, and row taps are passed to the
 * EpisodeClickListener supplied at construction.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.PatientsManager;
import com.talsadex.therapist.manager.RainbowManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.EpisodeWorkflow;
import com.talsadex.therapist.model.MeasureSummaryValue;
import com.talsadex.therapist.transformation.RoundedCornerTransformation;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rainbowvis.HomogeneousRainbowException;
import rainbowvis.InvalidColourException;

public class PrivateExercisePatientListAdapter extends BaseAdapter {
    /**
     * Owned by the adapter. setEpisodes copies the caller's elements into it, so later changes to
     * the caller's list show up only after another setEpisodes call.
     */
    private List<Episode> episodes = new ArrayList<>();
    private Context context;
    private EpisodeClickListener episodeClickListener;
    /**
     * One transformation instance is shared by every thumbnail load in getView.
     */
    private RoundedCornerTransformation roundedCornerTransformation;
    /**
     * Converts a scaled measure value into a colour string that tints each row's card.
     */
    private RainbowManager rainbowManager;
    private Picasso picasso;

    /**
     * Receives the Episode bound to the row the user tapped.
     */
    public interface EpisodeClickListener {
        void onEpisodeClicked(Episode episode);
    }

    /**
     * Builds the per-adapter helpers once. The listener may be null, because onClick checks it
     * before calling.
     */
    public PrivateExercisePatientListAdapter(Context context, EpisodeClickListener listener) {
        this.context = context;
        this.episodeClickListener = listener;
        this.roundedCornerTransformation = new RoundedCornerTransformation();
        initRainbowManager();
        this.picasso = Common.getImageLoader(context);
    }

    /**
     * The spectrum is ordered red, yellow, green, so card colours move from red toward green as
     * the value rises. Exceptions from setSpectrum are only printed, so construction still
     * completes.
     */
    private void initRainbowManager() {
        this.rainbowManager = new RainbowManager();
        try {
            this.rainbowManager.setSpectrum("red", "yellow", "green");
        } catch (HomogeneousRainbowException e) {
            e.printStackTrace();
        } catch (InvalidColourException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing and refilling keeps the same list object. The argument must not be null, since
     * addAll would throw. notifyDataSetChanged makes the view call getCount and getView again.
     */
    public void setEpisodes(List<Episode> episodes) {
        this.episodes.clear();
        this.episodes.addAll(episodes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return episodes == null ? 0 : episodes.size();
    }

    @Override
    public Object getItem(int position) {
        return episodes.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable across setEpisodes calls.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EpisodeViewHolder viewHolder;

        // Lookups run only when no recycled row is available. The holder is stored as the view's
        // tag so that later reuse skips findViewById.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_home_patients, parent, false);

            viewHolder = new EpisodeViewHolder();

            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.homepatients_image_thumbnail);
            viewHolder.cardlayout = (ConstraintLayout) convertView.findViewById(R.id.patients_layout_card);
            viewHolder.title = (TextView) convertView.findViewById(R.id.homepatients_text_title);
            viewHolder.subTitle = (TextView) convertView.findViewById(R.id.homepatients_text_subtitle);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.homepatients_relativelayout);
            viewHolder.symbolsLayout = (LinearLayout) convertView.findViewById(R.id.homepatients_layout_symbols);
            viewHolder.textPrintedPrescriptions = (TextView) convertView.findViewById(R.id.homepatients_text_printed);
            viewHolder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.home_patients_layout_progress);
            viewHolder.progressText = (TextView) convertView.findViewById(R.id.home_patients_text_progress);
            viewHolder.progressScaleText = (TextView) convertView.findViewById(R.id.home_patients_text_scale);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.home_patients_progress_bar);
            viewHolder.progressBackgroundLayout = (RelativeLayout) convertView.findViewById(R.id.homePatientProgressLayout);

            // Fonts are set only at inflation because recycled rows keep them.
            Fonts.getSharedFontsManager().setFont(context, viewHolder.title, Typeface.BOLD);
            Fonts.getSharedFontsManager().setFont(context, viewHolder.subTitle, Typeface.BOLD);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (EpisodeViewHolder) convertView.getTag();
        }

        final Episode episode = (Episode) getItem(position);

        // A null option becomes "" so the equals checks below can't throw. Either last-name sort
        // shows "Last, First"; any other option shows "First Last".
        String sortOption = UsageDataManager.getSharedInstance().getEpisodeChooserSortOption();
        sortOption = sortOption==null?"":sortOption;

        if (sortOption.equals(context.getResources().getString(R.string.last_name_ascending)) || sortOption.equals(context.getResources().getString(R.string.last_name_descending))) {

            // When the patient is null the title is left untouched, so a recycled row keeps the
            // previous episode's name.
            if (episode.getPatient() != null)
                viewHolder.title.setText(episode.getPatient().getLastName() + ", " + episode.getPatient().getFirstName());

        } else {

            if (episode.getPatient() != null)
                viewHolder.title.setText(episode.getPatient().getFirstName() + " " + episode.getPatient().getLastName());

        }

        // The subtitle is hidden rather than blanked when there is no description, and shown again
        // for rows that have one.
        if (episode.getDescription() == null) {
            viewHolder.subTitle.setVisibility(View.GONE);
        } else {
            viewHolder.subTitle.setVisibility(View.VISIBLE);
            viewHolder.subTitle.setText(episode.getDescription());
        }

        // The generated thumbnail URL is given the "https:" prefix before loading. In the else
        // branch, cancelRequest stops a pending load from an earlier episode on this recycled view
        // from replacing the placeholder.
        if (episode.getPatient() != null && episode.getPatient().getThumbnailUrl() != null) {
            picasso.load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(episode.getPatient().getThumbnailUrl())).fit().placeholder(R.drawable.ic_user_placeholder).transform(roundedCornerTransformation).into(viewHolder.thumbnail);
        } else {
            picasso.cancelRequest(viewHolder.thumbnail);
            viewHolder.thumbnail.setImageResource(R.drawable.ic_user_placeholder);
        }

        // Picks the summary value whose composite id matches the episode type's composite measure
        // id; this value drives the card colour.
        MeasureSummaryValue measureSummaryValue = null;
        if (episode.getMeasureSummary() != null && episode.getMeasureSummary().getMeasureSummaryValues() != null) {
            measureSummaryValue = PatientsManager.getSharedInstance().getMeasureSummaryValueWithCompositeId(episode.getMeasureSummary().getMeasureSummaryValues(), episode.getType().getCompositeMeasureId());
        }

        // mutate() gives this row its own drawable state, so recolouring one card does not change
        // others sharing the same background. The cast requires the card background to be a
        // GradientDrawable.
        GradientDrawable drawable = (GradientDrawable)viewHolder.cardlayout.getBackground().mutate();
        String color = null;

        if (measureSummaryValue != null && measureSummaryValue.getMeasureValue() != null) {
            // The measure value is multiplied by 100 before lookup; for example, 0.75 is looked up
            // as 75.
            color = rainbowManager.colorAt(100 * measureSummaryValue.getMeasureValue());
        }

        // Gray is the fallback whenever there is no matching value, no measure value, or no colour
        // string.
        int backgroundColor;

        if (color != null) {
            backgroundColor = Color.parseColor(color);
        } else {
            backgroundColor = context.getResources().getColor(R.color.episode_background_gray);
        }

        drawable.setColor(backgroundColor);
        // 204 out of 255 is 80% opacity, so the row behind shows through slightly.
        drawable.setAlpha(204);
        viewHolder.cardlayout.setBackground(drawable);
        // Three display modes: a progress bar when a "progress" value exists; otherwise a printed
        // label for paper-only patients, or the numeric badges.
        MeasureSummaryValue summaryValue = getMeasureSummaryValueWithProgressSummaryFormat(episode);  //returns specific value for progress summary
        if (summaryValue != null) {
            viewHolder.progressLayout.setVisibility(View.VISIBLE);
            viewHolder.symbolsLayout.setVisibility(View.GONE);
            viewHolder.textPrintedPrescriptions.setVisibility(View.GONE);
            populateProgressBar(viewHolder, summaryValue, backgroundColor, episode);

        } else {
            viewHolder.progressLayout.setVisibility(View.GONE);
            // In paper-only mode the background is set transparent. In the badge mode below it is
            // cleared to null, so a recycled row never keeps the other mode's background.
            if (isPaperOnlyPatient(episode)) {
                viewHolder.progressBackgroundLayout.setBackground(ContextCompat.getDrawable(context , R.drawable.home_transparent_bg));
                viewHolder.symbolsLayout.setVisibility(View.GONE);
                viewHolder.textPrintedPrescriptions.setVisibility(View.VISIBLE);
            } else {
                viewHolder.progressBackgroundLayout.setBackground(null);
                viewHolder.symbolsLayout.setVisibility(View.VISIBLE);
                viewHolder.textPrintedPrescriptions.setVisibility(View.GONE);
                populateSymbolsLayout(viewHolder, episode);
            }
        }

        // The listener is replaced on every bind so that it captures this position's episode
        // instead of one from a recycled row.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (episodeClickListener != null) {
                    episodeClickListener.onEpisodeClicked(episode);
                }

            }
        });

        return convertView;
    }

    /**
     * Removes the badges left by a previous bind, then adds one badge per "numeric" measure in
     * list order, stopping at three. The current child count is passed in, so the badges get
     * weights 1, 2 and 3.
     */
    private void populateSymbolsLayout(EpisodeViewHolder holder, Episode episode) {

        holder.symbolsLayout.removeAllViews();
        if(episode.getMeasureSummary() != null && episode.getMeasureSummary().getMeasureSummaryValues() != null && !episode.getMeasureSummary().getMeasureSummaryValues().isEmpty()) {
            for (MeasureSummaryValue value : episode.getMeasureSummary().getMeasureSummaryValues()) {
                if (value.getMeasure() != null && value.getMeasure().getSummaryFormat() != null && value.getMeasure().getSummaryFormat().equals("numeric")) {
                    if (holder.symbolsLayout.getChildCount() < 3)
                        holder.symbolsLayout.addView(getAttributedView(value,holder.symbolsLayout.getChildCount()));
                }
            }
        }

    }

    /**
     * Inflates with a null parent, so the layout params are set here explicitly. The weight is
     * index + 1 and the left margin is 16 raw pixels. Callers have already checked that the
     * measure is non-null.
     */
    private View getAttributedView(MeasureSummaryValue value, int weight){
        // Get a reference for the root layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View myLayout = inflater.inflate(R.layout.custom_flavor_view, null);

        // Get references for the child elements of the root layout
        ImageView myImageView = (ImageView) myLayout.findViewById(R.id.measureImageView);
        TextView myTextView = (TextView) myLayout.findViewById(R.id.measureTV);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = weight + 1;
        params.setMargins(16, 0, 0, 0);
        myLayout.setLayoutParams(params);

        // Shows the value times its scale with no decimals; for example, 0.42 with a scale of 100
        // shows "42". Rescalable measures use the per-value scale, others use the measure's own
        // scale.
        if(value.getMeasureValue() != null) {
            if(value.getMeasure().isRescalable())
                myTextView.setText(String.format("%.0f", value.getMeasureValue() * value.getMeasureScale()));
            else
                myTextView.setText(String.format("%.0f", value.getMeasureValue() * value.getMeasure().getScale()));
        }else
            myTextView.setText(context.getResources().getString(R.string.empty_data));

        // Flash is the default, and any unmatched flavor keeps it. "user" and "thumbs-up" both map
        // to the question-mark drawable.
        int imageResourceId = R.drawable.ic_flash;
        if(value.getMeasure().getFlavor() != null){
            if (value.getMeasure().getFlavor().equals("user")) imageResourceId = R.drawable.settings_button_questionmark;
            if (value.getMeasure().getFlavor().equals("ok-circle")) imageResourceId = R.drawable.ic_ok_circle;
            if (value.getMeasure().getFlavor().equals("thumbs-up")) imageResourceId = R.drawable.settings_button_questionmark;
            if (value.getMeasure().getFlavor().equals("heart")) imageResourceId = R.drawable.ic_heart;
            if (value.getMeasure().getFlavor().equals("flash")) imageResourceId =R.drawable.ic_flash;
        }
        myImageView.setImageResource(imageResourceId);

        // "%" is added only when a value exists, so the empty-data text never gets a percent sign.
        if(value.getMeasure() != null && value.getMeasure().getUnits() != null && value.getMeasureValue() != null && value.getMeasure().getUnits().equals("percent")){
            myTextView.setText(myTextView.getText() + "%");
        }

        return myLayout;
    }

    /**
     * Builds a badge as a single TextView with the icon as a left compound drawable. Width 0 with
     * weight 1 splits the row width equally among siblings.
     */
    private TextView getAttributedTextView(MeasureSummaryValue value) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        params.gravity = Gravity.CENTER_VERTICAL;

        TextView textView = new TextView(context);
        textView.setLayoutParams(params);

        if(value.getMeasureValue() != null) {
            if(value.getMeasure().isRescalable())
                textView.setText(String.format("%.0f", value.getMeasureValue() * value.getMeasureScale()));
            else
                textView.setText(String.format("%.0f", value.getMeasureValue() * value.getMeasure().getScale()));
        }else
            textView.setText(context.getResources().getString(R.string.empty_data));

        textView.setTypeface(null, Typeface.ITALIC);
        textView.setTextColor(context.getResources().getColor(R.color.black));

        // The 2 dp gap between icon and text is converted to pixels for this screen.
        textView.setCompoundDrawablePadding(Common.convertDpToPixels(context, 2));

        int imageResourceId = R.drawable.ic_flash;
        if(value.getMeasure().getFlavor() != null){
            if (value.getMeasure().getFlavor().equals("user")) imageResourceId = R.drawable.settings_button_questionmark;
            if (value.getMeasure().getFlavor().equals("ok-circle")) imageResourceId = R.drawable.ic_ok_circle;
            if (value.getMeasure().getFlavor().equals("thumbs-up")) imageResourceId = R.drawable.settings_button_questionmark;
            if (value.getMeasure().getFlavor().equals("heart")) imageResourceId = R.drawable.ic_heart;
            if (value.getMeasure().getFlavor().equals("flash")) imageResourceId =R.drawable.ic_flash;
        }

        textView.setCompoundDrawablesWithIntrinsicBounds(imageResourceId,0,0,0);

        // Unlike getAttributedView, this appends "%" whenever the units are percent, including
        // after the empty-data text.
        if(value.getMeasure() != null && value.getMeasure().getUnits() != null && value.getMeasure().getUnits().equals("percent")){
            textView.setText(textView.getText() + "%");
        }
        return textView;
    }

    /**
     * Tints layer 1 of the progress drawable with the card colour using SRC_IN, so the bar fill
     * matches the card. The bar's progress drawable must be a LayerDrawable with at least two
     * layers.
     */
    private void populateProgressBar(EpisodeViewHolder holder, MeasureSummaryValue value, int color, Episode episode) {

        // set color of bar
        LayerDrawable progressLayer= (LayerDrawable) holder.progressBar.getProgressDrawable();
        Drawable progress=progressLayer.getDrawable(1);
        progress.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Set text of bar
        Integer episodeScale = null;
        EpisodeWorkflow workflow;
        if (episode.getType() != null && (workflow = episode.getType().getWorkflow()) != null) {
            String scaleIdentifier = workflow.getScaleAttributeId();

            if (scaleIdentifier != null && episode.getCustomValues() != null &&
                    episode.getCustomValues().get(scaleIdentifier) != null) {
                episodeScale = Integer.parseInt(episode.getCustomValues().get(scaleIdentifier));
            }
        }

        if (value.getMeasureValue() != null && episodeScale != null) {
            // Example: a measure value of 0.6 with a scale of 10 rounds to 6; against an episode
            // scale of 8 the bar shows 75 and the text shows "6". Clamping to the episode scale
            // keeps the bar at or below 100.
            int progressValue = Math.round(value.getMeasureValue() * value.getMeasureScale());

            if (progressValue > episodeScale) {
                progressValue = episodeScale;
            }

            holder.progressBar.setProgress((int) ((double) progressValue / (double) episodeScale * 100));

            holder.progressText.setText(progressValue + "");

        } else {
            // If no progress value, clear out progress, reset progress bar
            holder.progressBar.setProgress(0);
            holder.progressText.setText("-");
        }

        // The scale label is filled only when a scale was found; otherwise it shows the
        // placeholder string.
        if (episodeScale != null) {
            holder.progressScaleText.setText(context.getResources().getString(R.string.home_patients_progress_scale, episodeScale));
        } else {
            holder.progressScaleText.setText(R.string.placeholder);
        }
    }

    /**
     * A patient without a linked person counts as paper-only. A null patient returns false and
     * leads to the badge mode.
     */
    private boolean isPaperOnlyPatient(Episode episode) {
        return (episode.getPatient() != null && episode.getPatient().getPerson() == null);
    }

    /**
     * Returns the first value, in list order, whose measure has the "progress" summary format.
     * Returns null when the summary or its values are missing, or when nothing matches.
     */
    public MeasureSummaryValue getMeasureSummaryValueWithProgressSummaryFormat(Episode episode){
        if (episode.getMeasureSummary() != null && episode.getMeasureSummary().getMeasureSummaryValues() != null) {
            for (MeasureSummaryValue value : episode.getMeasureSummary().getMeasureSummaryValues()) {
                if (value.getMeasure() != null && value.getMeasure().getSummaryFormat() != null && value.getMeasure().getSummaryFormat().equals("progress"))
                    return value;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Caches a row's child views; it is attached as the row view's tag in getView.
     */
    private class EpisodeViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView subTitle;
        TextView textPrintedPrescriptions;
        ConstraintLayout cardlayout;
        LinearLayout symbolsLayout;
        LinearLayout layout;
        TextView progressText;
        TextView progressScaleText;
        RelativeLayout progressLayout;
        RelativeLayout progressBackgroundLayout;
        ProgressBar progressBar;
    }


}
