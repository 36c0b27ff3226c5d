/*
 * A custom header bar that inflates its layout into itself and exposes the patient name and an
 * episode description, plus four icon buttons for stats, messages, aligner settings and progress.
 * All four icons share one click listener, which looks at the clicked view's id and forwards to
 * the matching method of a HeaderBarClickListener registered through the setter. Setter methods
 * switch each icon between active and inactive drawables and show or remove the aligner-settings
 * and progress icons. Clicks made while no listener is registered are ignored.
 */
package com.talsadex.custommessenger.customeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsadex.custommessenger.R;

public class HeaderBar extends RelativeLayout {

    private TextView patientNameTextView;
    private TextView episodeDescriptionTextView;
    private ImageView patientStatsImageView;
    private ImageView patientMessagesImageView;
    private ImageView patientAlignerSettingsImageView;
    private ImageView patientProgressImageView;
    private HeaderBarClickListener headerBarClickListener;

    public HeaderBar(Context context) {
        super(context);
        initViews(context);
    }

    public HeaderBar(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor with a default style of 0, so initViews runs
        // once.
        this(context, attrs, 0);
    }

    public HeaderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Using this view as root attaches the inflated children directly to it, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.layout_header_bar, this);

        patientNameTextView = (TextView) findViewById(R.id.header_bar_patient_name);
        episodeDescriptionTextView = (TextView) findViewById(R.id.header_bar_episode_description);

        patientStatsImageView = (ImageView) findViewById(R.id.header_bar_patient_stats);
        patientMessagesImageView = (ImageView) findViewById(R.id.header_bar_patient_messages);
        patientAlignerSettingsImageView = (ImageView) findViewById(R.id.header_bar_patient_aligner_settings);
        patientProgressImageView = (ImageView) findViewById(R.id.header_bar_patient_progress);

        // The onClickListener field is already set here because instance field initializers run
        // right after super() and before initViews.
        patientStatsImageView.setOnClickListener(onClickListener);
        patientMessagesImageView.setOnClickListener(onClickListener);
        patientAlignerSettingsImageView.setOnClickListener(onClickListener);
        patientProgressImageView.setOnClickListener(onClickListener);
    }

    public void setPatientName(String patientName) {
        patientNameTextView.setText(patientName);
    }

    public void setEpisodeDescription(String episodeDescription) {
        episodeDescriptionTextView.setText(episodeDescription);
    }

    /**
     * The listener is read when a click happens, so it can be set or replaced at any time, and
     * passing null turns the callbacks off.
     */
    public void setHeaderBarClickListener(HeaderBarClickListener headerBarClickListener) {
        this.headerBarClickListener = headerBarClickListener;
    }

    public void setMessageIconState(boolean active) {
        patientMessagesImageView.setImageResource(active ? R.drawable.icon_new_message_active : R.drawable.icon_new_message_inactive);
    }

    public void setStatsIconState(boolean active) {
        patientStatsImageView.setImageResource(active ? R.drawable.icon_stats_active : R.drawable.icon_stats_inactive);
    }

    public void setAlignerSettingsIconState(boolean active) {
        patientAlignerSettingsImageView.setImageResource(active ? R.drawable.icon_aligner_settings_active : R.drawable.icon_aligner_settings_inactive);
    }

    public void setAlignerSettingsIconVisibility(boolean visible) {
        // GONE removes the icon from layout so it takes no space, unlike INVISIBLE.
        patientAlignerSettingsImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setProgressIconState(boolean active) {
        patientProgressImageView.setImageResource(active ? R.drawable.icon_progress_active : R.drawable.icon_progress_inactive);
    }

    public void setProgressIconVisibility(boolean visible) {
        patientProgressImageView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * One listener serves all four icons and dispatches by view id; any other id is ignored.
     */
    private final OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.header_bar_patient_stats) {
                if (headerBarClickListener != null) {
                    headerBarClickListener.onStatsClicked();
                }
            } else if (v.getId() == R.id.header_bar_patient_messages) {
                if (headerBarClickListener != null) {
                    headerBarClickListener.onMessagesClicked();
                }
            } else if (v.getId() == R.id.header_bar_patient_aligner_settings) {
                if (headerBarClickListener != null) {
                    headerBarClickListener.onAlignerSettingsClicked();
                }
            } else if (v.getId() == R.id.header_bar_patient_progress) {
                if (headerBarClickListener != null) {
                    headerBarClickListener.onProgressClicked();
                }
            }
        }
    };

    /**
     * Receives one callback per header icon, called only while the listener is registered.
     */
    public interface HeaderBarClickListener {

        void onStatsClicked();

        void onMessagesClicked();

        void onAlignerSettingsClicked();

        void onProgressClicked();
    }
}
