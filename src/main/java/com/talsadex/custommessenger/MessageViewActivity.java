/*
 * Abstract chat screen that builds the message list, input area, audio-recording controls, tab
 * buttons and pull-to-refresh, and forwards each user action to abstract hooks that a subclass
 * implements. onCreate wires the views and listeners and pulls the list data and button images
 * from the subclass. Because those hooks run inside super.onCreate, a subclass must have their
 * data ready before it calls super. After that, refreshMesages re-reads getListObjects and pushes
 * the result to the adapter. Pull-to-refresh is enabled only while the list is null or empty, and
 * the view fields are public so subclasses can drive them directly.
 */
package com.talsadex.custommessenger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.custommessenger.customeview.HeaderBar;
import com.talsadex.custommessenger.customeview.MessageAudioVisualizer;
import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderListView;

import java.util.ArrayList;

public abstract class MessageViewActivity extends AppCompatActivity {
    protected HeaderBar messagesHeaderBar;
    private SectionHeaderListView messagesListView;
    private MessagesListAdapter listAdapter;
    public RelativeLayout messengerContentLayout;
    public MessageAudioVisualizer audioVisualizer;
    public ImageButton leftButton;
    public ImageButton rightButton;
    public EditText messageEdittext;
    public LinearLayout messengerAudioControls;
    public Button virtualVisitButton;
    public LinearLayout linearLayoutMessagePullToRefresh;
    public ProgressBar messageLoader;
    public TextView messageLoadingText;
    public SwipeRefreshLayout swipeRefreshLayout;
    public TextView audioLengthTextView;
    private Button audioPlayButton;
    public int listHeaderHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);
        messagesListView = (SectionHeaderListView)findViewById(R.id.message_view_sectionlistView_chats);
        // The adapter receives this activity and the list data as read at creation time; later
        // changes reach it only through refreshMesages.
        listAdapter = new MessagesListAdapter(this,this.getListObjects(), 45);
        messagesListView.setAdapter(listAdapter);

        // Set list view to bottom
        messagesListView.mListView.setStackFromBottom(true);
        // Stack-from-bottom plus always-scroll transcript mode keeps the newest rows at the bottom
        // and scrolls there whenever the data changes.
        messagesListView.mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messagesListView.setHeaderFreeze(false);

        messengerContentLayout = (RelativeLayout)findViewById(R.id.message_view_layout_message_content);
        messengerAudioControls = (LinearLayout)findViewById(R.id.message_audio_controls);
        messageEdittext = (EditText)findViewById(R.id.message_view_edittext_message);
        audioVisualizer = (MessageAudioVisualizer) findViewById(R.id.message_view_audio_visualizer);

        leftButton = (ImageButton)findViewById(R.id.message_view_button_left);
        rightButton = (ImageButton)findViewById(R.id.message_view_button_right);

        virtualVisitButton = (Button)findViewById(R.id.message_view_button_virtual_visit);

        messageLoader = (ProgressBar)findViewById(R.id.message_view_loader);
        messageLoadingText = (TextView)findViewById(R.id.message_view_loading_text);
        virtualVisitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                virtualVisitButtonTapped();
            }
        });
        // Images come from subclass hooks, which run during super.onCreate, before any field the
        // subclass assigns after that call.
        leftButton.setImageResource(getLeftbuttonImage());
        rightButton.setImageResource(getRightbuttonImage());

        // Looks up patientTab and clinicalTab before styling them, so toggleMessageTabs only works
        // once this has run.
        this.setupMessageTabs();

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButtonTapped();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightButtonTapped();
            }
        });

        linearLayoutMessagePullToRefresh = (LinearLayout)findViewById(R.id.message_view_linear_pull_to_refresh);
        // Looked up inside the audio controls layout rather than the whole window.
        audioLengthTextView = (TextView)messengerAudioControls.findViewById(R.id.audio_record_size_label);

        Button sendButton = (Button)findViewById(R.id.audio_record_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioControlSendTapped();
            }
        });

        audioPlayButton = (Button) findViewById(R.id.audio_record_play);
        audioPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioControlPlayPauseTapped();
            }
        });

        Button cancelButton = (Button)findViewById(R.id.audio_record_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioControlCancelTapped();
            }
        });


        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.message_refresh_layout);

        // This is a second call to getListObjects; the refresh state below follows what it returns
        // now, not the list handed to the adapter above.
        ArrayList<MessageListSectionObject> messageListSectionObjects = this.getListObjects();

        System.out.println("Message pull to refresh oncreate " + messageListSectionObjects);

        // Swipe-to-refresh is allowed only while there is nothing to show: null or an empty list
        // enables it, and any section disables it.
        if (messageListSectionObjects == null || messageListSectionObjects.size() == 0 ) {
            swipeRefreshLayout.setEnabled(true);
        }
        else {
            swipeRefreshLayout.setEnabled(false);
        }
        // Clears the spinner so the screen opens without the refreshing state.
        swipeRefreshLayout.setRefreshing(false);
        // A swipe only calls pullToRefreshPerformed; the spinner stops when refreshMesages later
        // calls setRefreshing(false).
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefreshPerformed();
            }
        });
        // Returning false leaves the event unconsumed, so the click listener still fires.
        // leftButtonLongTap runs on every press regardless of its length, and either ACTION_UP or
        // ACTION_CANCEL triggers the release callback.
        leftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        leftButtonLongTap();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        leftButtonLongTapReleased();
                        break;
                }
                return false;
            }
        });

        // Mirrors the left button: a press calls rightButtonLongTap, a release or cancel calls
        // rightButtonLongTapReleased, and the event stays unconsumed so the click listener also
        // fires.
        rightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rightButtonLongTap();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rightButtonLongTapReleased();
                        break;
                }
                return false;
            }
        });



        // Profile pictures are shown by default; shouldSetCustomWidgetBackgrounds is never
        // assigned in this class and stays null unless a subclass sets it.
        shouldShowProfilePicture = true;
    }

    public Button patientTab, clinicalTab;

    private void setupMessageTabs() {
        patientTab = (Button) findViewById(R.id.message_tab_patient);
        clinicalTab = (Button) findViewById(R.id.message_tab_clinical);

        toggleMessageTabs();
    }

    /**
     * Defaults to false, so the first toggleMessageTabs call from onCreate highlights the patient
     * tab.
     */
    public boolean isClinical;

    /**
     * Does not flip isClinical; it restyles both tabs from isClinical's current value, so callers
     * set that field first and then call this. The active tab gets white text on dark blue, and
     * the other gets dark blue text on the tab background drawable.
     */
    public void toggleMessageTabs() {
        if (isClinical) {
            clinicalTab.setTextColor(getResources().getColor(R.color.white_background_color));
            clinicalTab.setBackgroundColor(getResources().getColor(R.color.global_dark_blue_color));

            patientTab.setTextColor(getResources().getColor(R.color.global_dark_blue_color));
            patientTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_tab_background));
        } else {
            patientTab.setTextColor(getResources().getColor(R.color.white_background_color));
            patientTab.setBackgroundColor(getResources().getColor(R.color.global_dark_blue_color));

            clinicalTab.setTextColor(getResources().getColor(R.color.global_dark_blue_color));
            clinicalTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.message_tab_background));
        }
    }


    /**
     * Shows the pause icon while playing and the play icon otherwise, for use as playback starts
     * and stops.
     */
    public void setAudioRecorderPlaying(boolean playing) {
        if (playing) {
            audioPlayButton.setBackgroundResource(R.drawable.pause_icon);
        } else {
            audioPlayButton.setBackgroundResource(R.drawable.ic_msg_button_play);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Reloads the list objects, updates the pull-to-refresh state and hands the new data to the list adapter.
     * Call this whenever the list of messages changes.
     */
    public void refreshMesages(){
        ArrayList<MessageListSectionObject> messageListSectionObjects = this.getListObjects();
        System.out.println("Message pull to refresh refreshMesages" + messageListSectionObjects);

        // Uses the same null-or-empty rule as onCreate, and also shows the pull-to-refresh hint
        // layout only while there are no sections.
        if (messageListSectionObjects == null || messageListSectionObjects.size() == 0 ) {
            swipeRefreshLayout.setEnabled(true);
            linearLayoutMessagePullToRefresh.setVisibility(View.VISIBLE);
        }
        else {
            swipeRefreshLayout.setEnabled(false);
            linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
        }
        swipeRefreshLayout.setRefreshing(false);
        // The list is passed on even when it is null or empty.
        listAdapter.updateMessagesList(messageListSectionObjects);
        // Set list view to bottom
        messagesListView.mListView.setStackFromBottom(true);
        messagesListView.mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    public RelativeLayout getMessageInputView() {
        return messengerContentLayout;
    }


    /**
     * Swaps the right button to the image from getUpdatedRightButtonImageForVirtualVisit; onCreate
     * set it from getRightbuttonImage instead.
     */
    public void updateRightButtonImage() {
        rightButton.setImageResource(getUpdatedRightButtonImageForVirtualVisit());
    }



    /**
     * Callback passed to getProfileImageForUserAt, through which the implementation hands back the
     * profile bitmap.
     */
    public interface ProfilePicListener {
        void bitmapDownloaded(Bitmap bitmap);
    }

    /**
     * Returns the section objects the message list displays.
     */
    public abstract ArrayList<MessageListSectionObject> getListObjects();
    /**
     * Drawable resource ids for the left and right buttons, read once in onCreate.
     */
    public abstract int getLeftbuttonImage();
    public abstract int getRightbuttonImage();
    /**
     * Click hooks. Each button also has a touch listener, so a short tap runs the LongTap hook on
     * press, then the LongTapReleased hook on release, and then the Tapped hook.
     */
    public abstract void leftButtonTapped();
    public abstract void rightButtonTapped();
    public abstract void leftButtonLongTap();
    public abstract void leftButtonLongTapReleased();
    public abstract void rightButtonLongTap();
    public abstract void rightButtonLongTapReleased();
    /**
     * Hooks for the play/pause, send and cancel buttons inside the audio controls layout.
     */
    public abstract void audioControlPlayPauseTapped();
    public abstract void audioControlSendTapped();
    public abstract void audioControlCancelTapped();
    public abstract int getUpdatedRightButtonImageForVirtualVisit();
    public abstract void virtualVisitButtonTapped();
    /**
     * Called on every swipe while refresh is enabled, that is, only while the list is null or
     * empty.
     */
    public abstract void pullToRefreshPerformed();
    public abstract View getCustomRowSubviewFor(int section, int row, View convertView);
    public abstract View getListViewHeader(int section);
    public abstract void getProfileImageForUserAt(int section, int row, ProfilePicListener listener);
    public abstract void setProfileImageForMessage(ImageView imageView, int section, int row);
    public abstract int getBackgroundImageForLeftUserRow();
    public abstract int getBackgroundImageForRightUserRow();
    /**
     * Return drawable ids for message containers, chosen by whether the message was clicked and,
     * for the right user, whether it was sent.
     */
    public abstract int getMessageContainerImageForLeftUser(boolean isClicked);
    public abstract int getMessageContainerImageForRightUser(boolean isSent, boolean isClicked);
    public abstract void setMessageReadOrUnread(boolean isClicked, String objectId);
    public abstract Bitmap getMessageImageBitmap(String path);

    public Boolean shouldSetCustomWidgetBackgrounds;
    public Boolean shouldShowProfilePicture;

}
