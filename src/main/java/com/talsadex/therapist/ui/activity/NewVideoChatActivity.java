/*
 * onCreate loads the episode and its patient from local storage, builds the screen in code with
 * Chat and End disabled, then either reattaches to a running room or starts a new one. A new call
 * goes from startCall to the server request, then to joinRoom, which stores the room state and
 * connect options on the shared VideoChatManager. The manager's callbacks to this listener then
 * drive the status text and the buttons. Every failure path shows a toast and finishes the screen.
 */
package com.talsadex.therapist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.RTCRoom;
import com.talsadex.therapist.repository.PatientRepository;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;

import java.util.Collections;

/**
 * The video visit with the patient of the episode in the "episode_id" extra. Without an ongoing
 * room it creates one on the server (POST rtc-rooms) and joins it through VideoChatManager; with
 * one it shows it again. Back leaves the call running (the floating button returns here), End
 * leaves the room and deletes it, Chat opens the episode's messages and returns 38 so that a
 * messages screen that opened this one closes.
 */
public class NewVideoChatActivity extends BaseActivity implements VideoChatManager.VideoChatMangerListener, View.OnClickListener {

    private static final int RESULT_OPEN_MESSAGES = 38;
    private String episodeId;
    private Episode episode;
    private TextView statusTextView;
    private Button chatButton, endButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the flag is already in place for anything
        // BaseActivity does there.
        hideVirtualVisitFAB = true;
        super.onCreate(savedInstanceState);
        episodeId = getIntent().getStringExtra("episode_id");
        // The result is null-checked here, in getPatientName and in startCall, so a missing
        // episode ends in the fallback title or an early finish.
        episode = new EpisodeManager(this).getEpisodeFromDatabaseById(episodeId);
        if (episode != null) {
            // The patient comes from the local patient table; startCall needs its id for the room
            // request.
            episode.setPatient(new PatientRepository(this).getPatientById(episode.getPatientId()));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getPatientName());
        }
        setupViews();

        // The shared manager outlives this screen, so a room it holds is shown again instead of a
        // second one being requested.
        VideoChatManager videoChatManager = VideoChatManager.getSharedInstance();
        if (videoChatManager.getOnGoingRoom() != null) {
            // Without this, events of the running room would not reach this new screen.
            videoChatManager.setListener(this);
            showRoom();
        } else {
            startCall();
        }
    }

    private void setupViews() {
        int padding = (int) (getResources().getDisplayMetrics().density * 16.0f);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        statusTextView = new TextView(this);
        statusTextView.setTextSize(18);
        statusTextView.setGravity(Gravity.CENTER);
        statusTextView.setPadding(0, 0, 0, padding);
        layout.addView(statusTextView);
        LinearLayout buttons = new LinearLayout(this);
        chatButton = addButton(buttons, "Chat");
        endButton = addButton(buttons, "End");
        layout.addView(buttons);
        setContentView(layout);
        // The buttons stay disabled until showRoom runs, so End cannot act before there is a room
        // to leave.
        setCallButtonsEnabled(false);
    }

    private Button addButton(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        parent.addView(button);
        return button;
    }

    private void setCallButtonsEnabled(boolean enabled) {
        chatButton.setEnabled(enabled);
        endButton.setEnabled(enabled);
    }

    private String getPatientName() {
        if (episode == null || episode.getPatient() == null) {
            return "Video visit";
        }
        // Plain concatenation with a space; a null name part prints as "null".
        return episode.getPatient().getFirstName() + " " + episode.getPatient().getLastName();
    }

    private void startCall() {
        // Without a patient there is no id for the room request, so the screen shows a message and
        // closes instead.
        if (episode == null || episode.getPatient() == null) {
            Toast.makeText(this, "This episode is not available.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        statusTextView.setText("Starting the video visit…");
        // On success the flow continues in joinRoom; on error the screen closes.
        VideoChatManager.getSharedInstance().postRTCRoom(episode.getPatient().getId(), episodeId, new VideoChatManager.RTCRoomListener() {
            @Override
            public void onComplete(RTCRoom rtcRoom) {
                joinRoom(rtcRoom);
            }

            @Override
            public void onError(AppError appError) {
                Toast.makeText(NewVideoChatActivity.this, "The video visit could not be started.", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * The room is named by its server id; the access token comes with the room.
     */
    private void joinRoom(RTCRoom rtcRoom) {
        VideoChatManager videoChatManager = VideoChatManager.getSharedInstance();
        // Episode and room ids are kept on the manager so that endCall and onConnectFailure can
        // read the room id back, even from a later instance of this screen.
        videoChatManager.saveCurrentRoomEpisodeId(episodeId);
        videoChatManager.saveCurrentRoomRTCId(rtcRoom.getId());
        // Microphone track, enabled from the start and kept on the manager with the rest of the
        // call state.
        LocalAudioTrack localAudioTrack = LocalAudioTrack.create(this, true);
        videoChatManager.saveLocalAudioTrack(localAudioTrack);
        ConnectOptions connectOptions = new ConnectOptions.Builder(rtcRoom.getToken())
                .roomName(rtcRoom.getId())
                .audioTracks(Collections.singletonList(localAudioTrack))
                .build();
        statusTextView.setText("Connecting…");
        // This activity is passed as listener, so the screen next hears onConnected or
        // onConnectFailure.
        videoChatManager.saveConnectOptions(connectOptions, this);
    }

    private void showRoom() {
        setCallButtonsEnabled(true);
        statusTextView.setText("Video visit with " + getPatientName() + " is on.");
    }

    @Override
    public void onClick(View view) {
        if (view == chatButton) {
            Intent intent = new Intent(this, MessageViewActivity.class);
            intent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, episodeId);
            intent.putExtra(MessageViewActivity.EPISODE_NAME_INTENT, getPatientName());
            intent.putExtra(MessageViewActivity.EPISODE_ONGOING_VIRTUAL_VISIT, true);
            startActivity(intent);
            // setResult comes before finish so that the code reaches the screen that started this
            // one.
            setResult(RESULT_OPEN_MESSAGES);
            finish();
        } else if (view == endButton) {
            endCall();
        }
    }

    /**
     * Leaves the room and deletes it on the server; the screen closes on onDisconnected.
     */
    private void endCall() {
        VideoChatManager videoChatManager = VideoChatManager.getSharedInstance();
        // Read from the manager rather than this screen's fields, because the room may have been
        // started by an earlier instance of this screen.
        String rtcRoomId = videoChatManager.getCurrentRoomRTCId();
        String roomEpisodeId = videoChatManager.getCurrentRoomEpisodeId();
        // Disabled at once, so a second tap cannot send a second disconnect and delete.
        setCallButtonsEnabled(false);
        statusTextView.setText("Ending the video visit…");
        videoChatManager.roomDisconnect();
        // The delete result is ignored; closing the screen is left to onDisconnected.
        videoChatManager.deleteRTCRoomWithRoomId(rtcRoomId, roomEpisodeId, new VideoChatManager.DeleteRTCRoomListener() {
            @Override
            public void onComplete(AppError appError) {
            }
        });
    }

    @Override
    public void onConnected(Room room) {
        showRoom();
    }

    @Override
    public void onConnectFailure() {
        VideoChatManager videoChatManager = VideoChatManager.getSharedInstance();
        // The server room was already created even though connecting failed, so it is deleted
        // here. This uses this screen's episodeId, and the result is ignored.
        videoChatManager.deleteRTCRoomWithRoomId(videoChatManager.getCurrentRoomRTCId(), episodeId, new VideoChatManager.DeleteRTCRoomListener() {
            @Override
            public void onComplete(AppError appError) {
            }
        });
        Toast.makeText(this, "Could not connect to the video visit.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(this, "The video visit has ended.", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onParticipantConnected(RemoteParticipant remoteParticipant) {
        // Only the status text changes; the buttons keep their state.
        statusTextView.setText(getPatientName() + " joined the video visit.");
    }

    @Override
    public void onParticipantDisconnected(RemoteParticipant remoteParticipant) {
        statusTextView.setText(getPatientName() + " left the video visit.");
    }

    @Override
    public void onReconnecting() {
        // The buttons stay as they were while reconnecting; onReconnected restores the status
        // through showRoom.
        statusTextView.setText("Reconnecting…");
    }

    @Override
    public void onReconnected() {
        showRoom();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes the screen; as with Back, the call keeps running in the manager.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The call goes on without this screen; room events are dropped until it is opened again.
     */
    @Override
    protected void onDestroy() {
        VideoChatManager.getSharedInstance().destroyView();
        super.onDestroy();
    }
}
