/*
 * Runs the therapist's conversation screen for one episode, on top of a generic messenger base
 * class whose widgets, list callbacks and refresh hooks it fills in. Messages come from the shared
 * MessageManager cache: the screen draws what is cached, asks the manager to reload or poll, and
 * redraws when a listener reports back. Drawing groups messages into hour-long sections and
 * renders text, image, video, audio and PDF rows. Outgoing content is either typed text or media
 * picked through the registered result launchers; the media is copied or resized into app storage
 * before it goes to the manager. A patient/clinical tab flag, the optional associate's permissions
 * and any ongoing video room decide which buttons and actions are live.
 */
package com.talsadex.therapist.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsadex.custommessenger.MessageListSectionObject;
import com.talsadex.custommessenger.MessageObject;
import com.talsadex.custommessenger.MessageObject.MessageType;
import com.talsadex.custommessenger.customeview.HeaderBar;
import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.RuntimePermissionManager;
import com.talsadex.therapist.manager.SoundEffectsManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.manager.UserSessionManager;
import com.talsadex.therapist.manager.VideoChatManager;
import com.talsadex.therapist.model.Associate;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.model.UsageData;
import com.talsadex.therapist.transformation.CircularImageTransformation;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;
import com.talsadex.therapist.ui.customview.MovableFloatingActionButton;
import com.talsadex.therapist.ui.fragment.ImageOrVideoOptionFragment;
import com.talsadex.therapist.utility.AssociateUtil;
import com.talsadex.therapist.utility.AudioRecorder;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.utility.FileContentProvider;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.utility.VideoCompressionHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessageViewActivity extends com.talsadex.custommessenger.MessageViewActivity implements ImageOrVideoOptionFragment.ImageOrVideoSelectionDelegate,
        MediaPlayer.OnPreparedListener, HeaderBar.HeaderBarClickListener {

    public static final String DEBUG_TAG = "MessageViewActivity";
    private static final int REQUEST_CODE_EDIT_PATIENT = 0;
    /**
     * Delay in milliseconds between amplitude samples while the recording visualizer runs.
     */
    public static final int REPEAT_INTERVAL = 10;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 200;
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 201;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 201;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 202;
    private static final int SELECT_VIDEO_ACTIVITY_REQUEST_CODE = 203;
    private static final int SELECT_PDF_ACTIVITY_REQUEST_CODE = 204;
    private static final int VIEW_PDF_ACTIVITY_REQUEST_CODE = 205;
    /**
     * Intent extra keys read in onCreate. EPISODE_ONGOING_VIRTUAL_VISIT is also forwarded to the
     * image, video and statistics screens so they receive the same flag.
     */
    public static String EPISODE_ID_INTENT = "EpisodeSetId";
    public static String EPISODE_NAME_INTENT = "EpisodeSetName";
    public static String EPISODE_ONGOING_VIRTUAL_VISIT = "EpisodeOngoingVirtualVisit";
    /**
     * Holds the current tab's messages as last read from MessageManager. Every reload replaces the
     * reference rather than merging into it, so nothing from an earlier read survives a refresh.
     */
    public List<Message> messageArrayList = new ArrayList<>();
    private Therapist therapistSender;
    private ProgressDialog progressDialog;
    private ProgressDialog progressSpinner;
    /**
     * Built by getListObjects and indexed by section and row in every row callback, so those
     * callbacks only work after a list build has run.
     */
    private ArrayList<MessageListSectionObject> messageListSectionObjects;
    private Handler handler;
    private AudioRecorder audioRecorder;
    private MediaPlayer recordedAudioPlayer;
    /**
     * True while the edit field holds text or a preset was inserted. It decides whether the right
     * button sends text on tap or records audio on long press.
     */
    private boolean shouldSendTextMessage;
    private static final String screenTitle = "Messages View";
    /**
     * Set from the clinic's tags in onCreate and handed to the attachment option sheet.
     */
    private boolean isPDFFlagEnabled = false;
    /**
     * Assigned in onCreate. The result launchers and compression callbacks read it, which works
     * because they only fire after creation.
     */
    private MessageViewActivity context = null;
    /**
     * Type labels prepended to copied file names; getFileName picks one by media type.
     */
    private String VIDEO_FILE_NAME = "Video";
    private String IMAGE_FILE_NAME = "Image";
    private String AUDIO_FILE_NAME = "Audio";
    private String PDF_FILE_NAME = "PDF";
    /**
     * URI of the media being picked or previewed. A launcher callback stores it, and the steps
     * that follow read it back, such as the PDF preview, the confirmation and the copy.
     */
    private Uri fileUri;
    private Picasso picasso;
    private Menu menu;
    /**
     * Comes from the update_last_view extra. While false, updateLastViewForEpisode records
     * nothing.
     */
    private boolean shouldUpdateLastView;
    /**
     * Read from the ongoing-virtual-visit extra. While true, onResume and onPause neither add nor
     * remove the floating return-to-call button.
     */
    private boolean shouldShowChatIcon = false;
    private Episode episode;
    private MovableFloatingActionButton virtualCallButton;
    private BroadcastReceiver virtualVisitBroadcastReceiver;
    /**
     * List size at the last read. The download listener compares against it to skip a redraw when
     * nothing new arrived.
     */
    private int messageCount;
    /**
     * Null when the episode extra is absent. Every manager call and every result path is keyed by
     * it.
     */
    private String episodeId;

    /**
     * Shared by the initial load, tab switches, polling and pull-to-refresh. It clears the
     * initial-fetch flag, hides the loading views and rereads the cached list. It redraws only
     * when the count changed; with an unchanged count it merely stops the swipe spinner. For
     * example, 12 cached and 12 after the reload means no redraw, while 12 then 13 sets
     * messageCount to 13 and rebuilds the list.
     */
    private MessageManager.MessageManagerListener downloadMessageManagerListener = new MessageManager.MessageManagerListener() {
        @Override
        public void onCompletion(AppError error) {
            MessageManager.getSharedInstance().setFetchingInitialMessages(false);
            messageLoader.setVisibility(View.GONE);
            messageLoadingText.setVisibility(View.GONE);
            messageArrayList.clear();
            messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
            if (messageCount == messageArrayList.size()) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                messageCount = messageArrayList.size();
                refreshMesages();
            }
        }
    };

    /**
     * The launchers are created as field initializers because result registration has to happen
     * before the activity starts; creating one later, such as in a click handler, would fail. The
     * video capture result is compressed when the compression binary is loaded: status 0 swaps
     * fileUri for the compressed file, and any other status sends the original URI. Without the
     * binary, the recording is sent unchanged.
     */
    ActivityResultLauncher<Intent> videoCaptureActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    fileUri = result.getData().getData();
                    final String compressedVideoPath = getCompressedVideoFilePath();
                    if (canCompressVideo()) {
                        showProgressDialog(context, getResources().getString(R.string.sending_message));
                        // Compression works on a file path, so the returned content URI is first
                        // resolved through the media data column.
                        VideoCompressionHelper.compressVideo(MessageViewActivity.this, getRealPathFromURI(context, fileUri), compressedVideoPath, new VideoCompressionHelper.VideoCompressedInteface() {
                            @Override
                            public void videoCompressionDone(int status) {
                                if (status == 0) {
                                    fileUri = Uri.parse(compressedVideoPath);
                                }
                                sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                            }
                        });
                    } else {
                        sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                    }
                }
            });

    /**
     * Resolves the picked image to a file path through the media data column, because the resize
     * step decodes from a path. A result without data sends nothing.
     */
    ActivityResultLauncher<Intent> selectImageGalleryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        Uri selectedImage = result.getData().getData();
                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        String picturePath = c.getString(columnIndex);
                        c.close();
                        fileUri = Uri.parse(picturePath);
                        sendMediaMessage(fileUri, Constants.MEDIA_TYPE_IMAGE);
                    } else {
                        File imgPath = new File(getFilesDir(), "newImage.png");
                        if (!imgPath.exists()) {
                            return;
                        }
                    }
                }
            });

    /**
     * A camera that returns a data URI has it sent directly. Otherwise the image is read from
     * newImage.png in the app files directory, and nothing is sent when that file is absent.
     */
    ActivityResultLauncher<Intent> captureImageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null && result.getData().getData() != null) {
                        fileUri = result.getData().getData();
                        sendMediaMessage(fileUri, Constants.MEDIA_TYPE_IMAGE);
                    } else {
                        File imgPath = new File(getFilesDir(), "newImage.png");
                        if (!imgPath.exists()) {
                            return;
                        }
                        fileUri = Uri.parse(imgPath.getAbsolutePath());
                        sendMediaMessage(fileUri, Constants.MEDIA_TYPE_IMAGE);
                    }
                }
            });
    /**
     * Follows the same compression rule as video capture: status 0 sends the compressed file, and
     * anything else sends the picked URI.
     */
    ActivityResultLauncher<Intent> selectVideoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        fileUri = result.getData().getData();
                        final String compressedVideoPath = getCompressedVideoFilePath();
                        if (canCompressVideo()) {
                            showProgressDialog(context,
                                    getResources().getString(
                                            R.string.sending_message));
                            VideoCompressionHelper.compressVideo(MessageViewActivity.this, getRealPathFromURI(context, fileUri), compressedVideoPath, new VideoCompressionHelper.VideoCompressedInteface() {
                                @Override
                                public void videoCompressionDone(int status) {
                                    if (status == 0) {
                                        fileUri = Uri.parse(compressedVideoPath);
                                    }
                                    sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                                }
                            });
                        } else {
                            sendMediaMessage(fileUri, Constants.MEDIA_TYPE_VIDEO);
                        }
                    } else {
                        File imgPath = new File(getFilesDir(), "newImage.png");
                        if (!imgPath.exists()) {
                            return;
                        }
                    }
                }
            });
    /**
     * Picking a PDF only opens a preview. Sending happens later, after the preview returns and the
     * user confirms.
     */
    ActivityResultLauncher<Intent> selectPdfActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() != null && result.getData().getData() != null) {
                        fileUri = result.getData().getData();
                        viewSelectedPDFFile(fileUri);
                    }
                }
            });
    /**
     * Runs whatever result code the viewer returns. fileUri still holds the picked PDF, and only
     * names containing ".pdf" lead to the send confirmation.
     */
    ActivityResultLauncher<Intent> viewPdfActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (getFileNameFromUri(fileUri).contains(".pdf")) {
                    showConfirmationAlert(fileUri);
                }
            });
    /**
     * A successful edit reloads the episode from the local database, so the header shows the
     * updated patient name and description.
     */
    ActivityResultLauncher<Intent> editPatientActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    EpisodeManager episodeManager = new EpisodeManager(this);
                    updateHeaderBar(episodeManager.getEpisodeFromDatabaseById(episodeId));
                }
            });
    /**
     * Result code 38 from the video chat screen closes this screen as well.
     */
    ActivityResultLauncher<Intent> virtualVisitActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == 38) {
                    finish();
                }
            });
    /**
     * Result code 55 carries the chosen preset text under the "result" extra. The text goes into
     * the edit field, and send mode is switched on directly with the send icon.
     */
    ActivityResultLauncher<Intent> presetMsgActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == 55) {
                    Intent data = result.getData();
                    if (data != null) {
                        String msg = data.getStringExtra("result");
                        rightButton.setImageResource(R.drawable.chat_main_button_send);
                        shouldSendTextMessage = true;
                        messageEdittext.setText(msg);
                    }
                }
            });

    /**
     * Samples the recorder's peak amplitude, feeds it to the visualizer and redraws, reposting
     * itself on the main handler every REPEAT_INTERVAL ms. The loop ends by itself once
     * isRecording is false, and rightButtonLongTapReleased also removes any pending post.
     */
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            if (audioRecorder.isRecording()) {
                int x = audioRecorder.getMaxAmplitude();
                audioVisualizer.addAmplitude(x);
                audioVisualizer.invalidate();
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    /**
     * Builds the screen in a fixed order: base setup, intent extras, episode and sender lookup,
     * header, cached messages, input widgets, tab listeners, then the broadcast receiver.
     * getTherapistSender reads episodeId and setupHeaderBar reads episode, so both must run after
     * the extras and the database lookup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These base-class settings are assigned before super.onCreate, so they are already in
        // place while the base class builds its views.
        listHeaderHeight = 45;
        shouldSetCustomWidgetBackgrounds = true;
        super.onCreate(savedInstanceState);
        // The tips screen appears at most once. showMessageTipsScreen stores the shown flag right
        // after starting it.
        if (!UsageDataManager.getSharedInstance().isMessageTipsShown()) {
            showMessageTipsScreen();
        }

        // Loads profile images.
        picasso = Common.getImageLoader(this);

        if (getIntent().getExtras() != null) {
            shouldUpdateLastView = getIntent().getExtras().getBoolean("update_last_view", false);
            // The tab flag from the intent picks which list, which polling and which usage section
            // apply from the start.
            isClinical = getIntent().getBooleanExtra("clinical", false);
            toggleMessageTabs();
            // Storing the associate in the manager drives every can* check below. With no
            // associate, all actions are allowed.
            if (getIntent().getExtras().containsKey("associate")) {
                MessageManager.getSharedInstance().setAssociate((Associate) getIntent().getSerializableExtra("associate"));
            }
        }

        // Records the opening section only when shouldUpdateLastView is set.
        updateLastViewForEpisode(isClinical ? UsageData.PatientEpisodeDetailSection.CLINICAL_MESSAGES
                : UsageData.PatientEpisodeDetailSection.PATIENT_MESSAGES);

        // Set up the action bar
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_title_bar_color)));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        context = this;
        handler = new Handler(Looper.getMainLooper());

        // Initialize progress spinner
        progressSpinner = CustomProgressDialog.init(this);

        // Get Episode set ID to load message
        String episodeName = getIntent().getStringExtra(EPISODE_NAME_INTENT);
        // A missing or empty episode name falls back to the generic messages title.
        if (episodeName == null || episodeName.equals("")) {
            episodeName = getResources().getString(R.string.title_activity_message_list);
        }
        if (getIntent().getStringExtra(EPISODE_ID_INTENT) != null) {
            episodeId = getIntent().getStringExtra(EPISODE_ID_INTENT);
            // The ongoing-visit flag is read only when an episode id came with the intent.
            shouldShowChatIcon = getIntent().getBooleanExtra(EPISODE_ONGOING_VIRTUAL_VISIT, false);
            supportActionBar.setTitle(episodeName);
            Log.i("Episode id", episodeId);

            EpisodeManager episodeManager = new EpisodeManager(this);
            episode = episodeManager.getEpisodeFromDatabaseById(episodeId);
            // Besides returning the flag, this sets the left button image.
            isPDFFlagEnabled = isPdfAttachmentsEnabled();
        }

        therapistSender = getTherapistSender();

        setupHeaderBar();

        // Draws the cached list at once, marks an initial fetch as in progress and starts a
        // reload; the download listener clears that mark. An empty cache shows the loading views
        // and hides the pull-to-refresh hint until data arrives.
        if (canReadMessages()) {
            messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
            messageCount = messageArrayList.size();
            if (messageArrayList.isEmpty()) {
                messageLoader.setVisibility(View.VISIBLE);
                messageLoadingText.setVisibility(View.VISIBLE);
            } else {
                messageLoader.setVisibility(View.GONE);
                messageLoadingText.setVisibility(View.GONE);
            }
            MessageManager.getSharedInstance().setFetchingInitialMessages(true);
            refreshMesages();
            if (messageArrayList.isEmpty()) {
                linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
            }
            MessageManager.getSharedInstance().reloadMessages(episodeId, isClinical, downloadMessageManagerListener);
        }

        messengerContentLayout.setBackgroundColor(Color.parseColor("#e9e9e9"));

        // Modify message edit text layout
        messageEdittext.setEnabled(canCreateMessage());
        messageEdittext.setHint(R.string.activity_messages_new_messsage_hint);
        messageEdittext.setBackgroundColor(Color.TRANSPARENT);
        messageEdittext.setBackground(getResources().getDrawable(R.drawable.edit_text_border));
        messageEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any text puts the right button in send mode. With the field empty, the button
                // shows the send icon while a video room is ongoing and the audio icon otherwise.
                // Send mode is off in both empty cases, so a tap on an empty field does nothing.
                if (charSequence.length() > 0) {
                    rightButton.setImageResource(R.drawable.chat_main_button_send);
                    shouldSendTextMessage = true;
                } else {
                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                        rightButton.setImageResource(R.drawable.chat_main_button_send);
                    } else {
                        rightButton.setImageResource(getRightbuttonImage());
                    }
                    shouldSendTextMessage = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Intialize audio recorder and player
        audioRecorder = new AudioRecorder(context, 0, null, false);
        recordedAudioPlayer = new MediaPlayer();
        recordedAudioPlayer.setOnPreparedListener(this);
        // Resets the play/pause state when the preview reaches its end, so the next tap plays
        // again.
        recordedAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setAudioRecorderPlaying(false);
            }
        });

        // Set listeners for pateint/Clinical tab
        patientTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClinical = false;
                if (episode.isVirtualVisitsAllowed()) {
                    showRequestVirtualVisitButton();
                }
                toggleMessageTabs();
                messageArrayList.clear();
                if (canReadMessages()) {
                    messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                    messageCount = messageArrayList.size();
                    if (messageArrayList.isEmpty()) {
                        messageLoader.setVisibility(View.VISIBLE);
                        messageLoadingText.setVisibility(View.VISIBLE);
                        linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
                    } else {
                        messageLoader.setVisibility(View.GONE);
                        messageLoadingText.setVisibility(View.GONE);
                    }
                    MessageManager.getSharedInstance().setFetchingInitialMessages(true);
                    MessageManager.getSharedInstance().reloadMessages(episodeId, isClinical, downloadMessageManagerListener);
                }
                refreshMesages();
                togglePolling();
                if (messageArrayList.isEmpty()) {
                    linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
                }
                updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.PATIENT_MESSAGES);
            }
        });

        // Mirrors the patient tab for clinical messages, except that the virtual visit button is
        // always hidden here.
        clinicalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClinical = true;
                hideRequestVirtualVisitButton();
                toggleMessageTabs();
                messageArrayList.clear();
                if (canReadMessages()) {
                    messageArrayList.clear();
                    messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                    messageCount = messageArrayList.size();
                    if (messageArrayList.isEmpty()) {
                        messageLoader.setVisibility(View.VISIBLE);
                        messageLoadingText.setVisibility(View.VISIBLE);
                        linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
                    } else {
                        messageLoader.setVisibility(View.GONE);
                        messageLoadingText.setVisibility(View.GONE);
                    }
                    MessageManager.getSharedInstance().setFetchingInitialMessages(true);
                    MessageManager.getSharedInstance().reloadMessages(episodeId, isClinical, downloadMessageManagerListener);
                }
                refreshMesages();
                togglePolling();
                if (messageArrayList.isEmpty()) {
                    linearLayoutMessagePullToRefresh.setVisibility(View.GONE);
                }
                updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.CLINICAL_MESSAGES);
            }
        });
        updateRightButtonImage();
        // Handles the end of a virtual visit. It clears the chat-icon flag so onResume manages the
        // floating button again, refreshes the right button and brings back the request button on
        // the patient tab. It removes the floating button once no room remains. The receiver is
        // registered only between onResume and onPause.
        virtualVisitBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("refreshVirtualVisitCall")) {
                    if (shouldShowChatIcon) {
                        shouldShowChatIcon = false;
                    }
                    Toast.makeText(MessageViewActivity.this, getString(R.string.virtual_visit_end_message), Toast.LENGTH_LONG).show();
                    updateChatView();
                    if (!isClinical && episode.isVirtualVisitsAllowed()) {
                        showRequestVirtualVisitButton();
                    }
                    if (VideoChatManager.getSharedInstance().getOnGoingRoom() == null && virtualCallButton != null) {
                        virtualCallButton.removeView();
                    }
                }
            }
        };
    }

    /**
     * Starts polling for the current tab and passes the opposite tab flag to stopPolling, so only
     * the visible tab is polled. Does nothing without read permission.
     */
    private void togglePolling() {
        if (canReadMessages()) {
            MessageManager.getSharedInstance().startPolling(episodeId, isClinical, downloadMessageManagerListener);
            MessageManager.getSharedInstance().stopPolling(!isClinical);
        }
    }

    /**
     * The shown flag is stored as soon as the tips screen starts, so closing it early still
     * prevents a second showing.
     */
    private void showMessageTipsScreen() {
        Intent intent = new Intent(this, TipsActivity.class);
        intent.putExtra("tipType", 4);
        startActivity(intent);
        UsageDataManager.getSharedInstance().setIsMessageTipsShown(true);
    }

    /**
     * Header icons depend on the episode. The aligner settings icon shows when the episode type
     * has a workflow or when no type is set, and the progress icon only when a tracked measure
     * exists. Without both first and last name extras, the whole bar is hidden and no click
     * listener is attached.
     */
    private void setupHeaderBar() {
        EpisodeManager episodeManager = new EpisodeManager(this);
        messagesHeaderBar = (HeaderBar) findViewById(R.id.messages_header_bar);
        if (episode.getType() != null) {
            messagesHeaderBar.setAlignerSettingsIconVisibility(episode.getType().getWorkflow() != null);
        } else {
            messagesHeaderBar.setAlignerSettingsIconVisibility(true);
        }
        messagesHeaderBar.setProgressIconVisibility(episodeManager.getWorkFlowTrackedMeasureId(episode) != null);
        messagesHeaderBar.setMessageIconState(true);
        messagesHeaderBar.setStatsIconState(false);
        messagesHeaderBar.setAlignerSettingsIconState(false);
        messagesHeaderBar.setProgressIconState(false);

        String patientFirstName = getIntent().getExtras().getString("firstName");
        String patientLastName = getIntent().getExtras().getString("lastName");

        if (patientFirstName != null && patientLastName != null) {
            messagesHeaderBar.setPatientName(patientFirstName + " " + patientLastName);
            String episodeDescription = getIntent().getExtras().getString("description");
            if (episodeDescription != null) {
                messagesHeaderBar.setEpisodeDescription(episodeDescription);
            }
            messagesHeaderBar.setHeaderBarClickListener(this);
        } else {
            messagesHeaderBar.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts polling and sets the request button for the current tab. Unless the chat-icon flag
     * is set, it adds a floating button that reopens the ongoing video room for the episode that
     * room belongs to, which may not be this one. The receiver registered at the end is removed
     * again in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        togglePolling();
        if (!isClinical && episode.isVirtualVisitsAllowed()) {
            showRequestVirtualVisitButton();
        } else {
            hideRequestVirtualVisitButton();
        }

        if (!shouldShowChatIcon) {
            if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                virtualCallButton = new MovableFloatingActionButton(this);
                virtualCallButton.addView(new MovableFloatingActionButton.OnClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(MessageViewActivity.this, NewVideoChatActivity.class);
                        intent.putExtra("episode_id", VideoChatManager.getSharedInstance().getCurrentRoomEpisodeId());
                        virtualVisitActivityResultLauncher.launch(intent);
                    }
                });
            } else if (virtualCallButton != null) {
                virtualCallButton.removeView();
            }
        }

        updateChatView();
        LocalBroadcastManager.getInstance(this).registerReceiver(virtualVisitBroadcastReceiver, new IntentFilter("refreshVirtualVisitCall"));
    }

    /**
     * Acknowledges every message of the current tab, then rereads the cache and redraws so read
     * markers update. Skipped without update permission.
     */
    private void acknowledgeAllMessageIfRequired() {
        if (canUpdateMessage()) {
            MessageManager.getSharedInstance().acknowledgeMessages(episodeId, isClinical, new MessageManager.MessageManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    Log.d(DEBUG_TAG, "messages acknowledged");
                    messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                    messageCount = messageArrayList.size();
                    refreshMesages();
                }
            });
        }
    }

    /**
     * Undoes what onResume set up: it stops polling for the current tab, pauses preview playback,
     * removes the floating call button and unregisters the receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MessageManager.getSharedInstance().stopPolling(isClinical);
        if (recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.pause();
            setAudioRecorderPlaying(false);
        }
        if (!shouldShowChatIcon) {
            if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
                if (virtualCallButton != null) {
                    virtualCallButton.removeView();
                }
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(virtualVisitBroadcastReceiver);
    }

    /**
     * Returns RESULT_OK to the launching screen on back navigation.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /**
     * The patient edit item is enabled only when no associate is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patient_details_menu, menu);
        this.menu = menu;
        MenuItem menuItem = menu.findItem(R.id.menu_patient_details_edit);
        menuItem.setEnabled(canReadPatient());
        return true;
    }

    /**
     * Builds the header view for one section, labelled with the formatted timestamp of the message
     * that opened it.
     */
    @Override
    public View getListViewHeader(int section) {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.messages_list_header_view, null);
        TextView headerText = (TextView) layout.findViewById(R.id.teat_header_textview_title);
        headerText.setText(messageListSectionObjects.get(section).getSectionHeader());
        return layout;
    }

    /**
     * Rebuilds messageListSectionObjects from messageArrayList in list order. Messages with no
     * text and no attachments are skipped. The row type follows a fixed precedence of image,
     * video, audio, then PDF, and only the first entry of that attachment array becomes the media
     * URL.
     */
    @Override
    public ArrayList<MessageListSectionObject> getListObjects() {

        messageListSectionObjects = new ArrayList<MessageListSectionObject>();

        if (messageArrayList != null) {
            MessageListSectionObject sectionObject = null;

            for (Message message : messageArrayList) {
                if ((message.getText() != null && message.getText().length() > 0) ||
                        (message.getImages() != null && message.getImages().length > 0) ||
                        (message.getVideo() != null && message.getVideo().length > 0) ||
                        (message.getAudio() != null && message.getAudio().length > 0) ||
                        (message.getPdf() != null && message.getPdf().length > 0)) {
                    String profileImageUrl = getProfileImageUrl(message);
                    if (profileImageUrl == null) {
                        profileImageUrl = "";
                    }
                    // The profile path gets an "https:" prefix, so it is expected to start with
                    // "//".
                    String picUrl = "https:" + profileImageUrl;
                    MessageType messageType = MessageType.MessageTypeString;
                    String messageMediaUrl = message.getText();
                    if (message.getImages() != null && message.getImages().length > 0) {
                        messageType = MessageType.MessageTypeImage;
                        messageMediaUrl = ThumbnailUrlGenerator.generateMessageContentUrl(this, message.getMessageId(), message.getEpisodeOfCareId(), message.getImages()[0]);
                    } else if (message.getVideo() != null && message.getVideo().length > 0) {
                        messageType = MessageType.MessageTypeVideo;
                        messageMediaUrl = ThumbnailUrlGenerator.generateMessageContentUrl(this, message.getMessageId(), message.getEpisodeOfCareId(), message.getVideo()[0]);
                    } else if (message.getAudio() != null && message.getAudio().length > 0) {
                        messageType = MessageType.MessageTypeAudio;
                        messageMediaUrl = ThumbnailUrlGenerator.generateMessageContentUrl(this, message.getMessageId(), message.getEpisodeOfCareId(), message.getAudio()[0]);
                    } else if (message.getPdf() != null && message.getPdf().length > 0) {
                        messageType = MessageType.MessageTypePDF;
                        messageMediaUrl = ThumbnailUrlGenerator.generateMessageContentUrl(this, message.getMessageId(), message.getEpisodeOfCareId(), message.getPdf()[0]);
                    }

                    MessageObject obj = null;
                    String senderId = "";
                    // On the clinical tab the sender is always the therapist sender. On the
                    // patient tab it is the patient or the therapist, depending on isFromPatient.
                    // The id stays empty when that sender is missing.
                    if (isClinical) {
                        if (message.getTherapistSender() != null) {
                            senderId = message.getTherapistSender().getTherapistId();
                        }
                    } else {
                        if (message.isFromPatient()) {
                            if (message.getPatientSender() != null)
                                senderId = message.getPatientSender().getId();
                        } else {
                            if (message.getTherapistSender() != null)
                                senderId = message.getTherapistSender().getTherapistId();
                        }
                    }
                    // A row goes on the left whenever its sender id differs from the current
                    // therapist's id, so the therapist's own messages appear on the right. The
                    // displayed name is the patient's for patient messages and the therapist's
                    // otherwise.
                    if (therapistSender != null) {
                        String therapistName = "";
                        if (message.getTherapistSender() != null) {
                            therapistName = message.getTherapistSender().getFirstName() + " " + message.getTherapistSender().getLastName();
                        }
                        String patientName = "";
                        if (message.getPatientSender() != null) {
                            patientName = message.getPatientSender().getFirstName() + " " + message.getPatientSender().getLastName();
                        }
                        obj = new MessageObject(
                                senderId,
                                messageType,
                                message.getText(),
                                messageMediaUrl,
                                !therapistSender.getTherapistId().equals(senderId),
                                picUrl,
                                message.getMessageId(),
                                message.isRead(),
                                new Date(message.getTimestamp()),
                                message.isFromPatient() ? patientName
                                        : therapistName,
                                message.isSystem(),
                                message.getSystemType()
                        );
                    }

                    String currentDate = Common.formatTimeStamp(message.getTimestamp());
                    String currentDateString = Common.formatTimeStamp(message.getTimestamp());

                    // A new section starts for the first message, for any message more than an
                    // hour after the section's opening message, and for every system message even
                    // within the hour. For example, messages at 9:00, 9:40 and 9:55 share one
                    // section. A message at 10:05 opens a new one, because it is compared with
                    // 9:00, not with 9:55.
                    if (sectionObject == null || !doesMessageBelongToGroup(sectionObject.getSectionDate(), new Date(message.getTimestamp()))) {
                        sectionObject = new MessageListSectionObject(currentDate, currentDateString, new ArrayList<>(), new Date(message.getTimestamp()));
                        sectionObject.setSectionHeader(currentDateString);
                        sectionObject.getMessageObjectArrayList().add(obj);
                        messageListSectionObjects.add(sectionObject);
                    } else {
                        if (message.isSystem()) {
                            sectionObject = new MessageListSectionObject(currentDate, currentDateString, new ArrayList<>(), new Date(message.getTimestamp()));
                            sectionObject.setSectionHeader(currentDateString);
                            sectionObject.getMessageObjectArrayList().add(obj);
                            messageListSectionObjects.add(sectionObject);
                        } else {
                            sectionObject.getMessageObjectArrayList().add(obj);
                        }
                    }
                }
            }
        }
        return messageListSectionObjects;
    }

    /**
     * Returns true when the current message is at most one hour, 3,600,000 ms, after the given
     * date. A current message earlier than that date gives a negative difference and also counts
     * as belonging.
     */
    private boolean doesMessageBelongToGroup(Date previousMessageDate, Date currentMessageDate) {
        Calendar previousCal = Calendar.getInstance();
        previousCal.setTime(previousMessageDate);

        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentMessageDate);

        long timeDiff = currentCal.getTimeInMillis() - previousCal.getTimeInMillis(); // difference in milliseconds

        return timeDiff <= (1 * 60 * 60 * 1000); // 1 hour
    }

    /**
     * Takes the thumbnail of whichever sender wrote the message, patient or therapist, and passes
     * it through Common.getRedirectQueryParamUrl. Returns null when that sender is missing.
     */
    private String getProfileImageUrl(Message message) {

        String profileImageUrl = null;
        if (message.isFromPatient()) {
            if (message.getPatientSender() != null) {
                profileImageUrl = Common.getRedirectQueryParamUrl(message.getPatientSender().getThumbnailUrl());
            }
        } else {
            if (message.getTherapistSender() != null) {
                profileImageUrl = Common.getRedirectQueryParamUrl(message.getTherapistSender().getThumbnailUrl());
            }
        }
        return profileImageUrl;
    }

    /**
     * Linear search of the built sections by header key. Returns null when no section matches.
     */
    private MessageListSectionObject sectionObjectFor(String date) {

        for (MessageListSectionObject sectionObject : messageListSectionObjects) {
            if (sectionObject.getSectionHeaderKey().equals(date)) {
                return sectionObject;
            }
        }
        return null;
    }

    /**
     * checkPermissions requests whatever is missing. If everything is already granted, the sheet
     * opens at once; otherwise onRequestPermissionsResult opens it after the grant.
     */
    @Override
    public void leftButtonTapped() {
        if (canCreateMessage()) {
            // Will prompt with the option for image capture or pick existing image.
            RuntimePermissionManager.getInstance().checkPermissions(this, Constants.CAMERA_PERMISSIONS,
                    Constants.CAMERA_PERMISSION_NAMES, CAMERA_PERMISSION_REQUEST_CODE);
            if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.CAMERA_PERMISSIONS)) {
                showImageOrVideoOptionFragment();
            }
        }
    }

    @Override
    public void leftButtonLongTap() {
    }

    @Override
    public void leftButtonLongTapReleased() {
    }

    /**
     * Sends only in send mode, so a tap while the audio icon shows does nothing.
     */
    @Override
    public void rightButtonTapped() {
        if (shouldSendTextMessage) {
            sendMessage(messageEdittext.getText().toString());
        }
    }

    /**
     * Recording starts only when no video room is ongoing, the user may create messages and the
     * field is empty. The visualizer loop is posted only after the recorder reports that recording
     * actually started.
     */
    @Override
    public void rightButtonLongTap() {
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() == null) {
            System.out.println("audio recording " + audioRecorder);
            if (canCreateMessage() && !shouldSendTextMessage) {
                RuntimePermissionManager.getInstance().checkPermissions(this, Constants.AUDIO_PERMISSIONS,
                        Constants.AUDIO_PERMISSION_NAMES, AUDIO_PERMISSION_REQUEST_CODE);
                if (RuntimePermissionManager.getInstance().hasGrantedPermissions(this, Constants.AUDIO_PERMISSIONS)) {
                    showAudioVisualizer();
                    AudioRecorder.RecordingStartedListener listener = new AudioRecorder.RecordingStartedListener() {
                        @Override
                        public void onRecordingStarted(boolean recordingStarted) {
                            if (recordingStarted) {
                                handler.post(updateVisualizer);
                            }
                        }
                    };
                    SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);
                    audioRecorder.startRecording(listener);
                }
            }
        }
    }

    /**
     * Release stops the recorder. On success, the controls view appears and the preview player is
     * prepared from the recording file to show its length. The duration shows minutes and seconds
     * without zero padding: 65,000 ms gives 1 minute and 5 seconds, displayed as "1:5". When
     * stopRecording fails, the controls are hidden and the edit field returns.
     */
    @Override
    public void rightButtonLongTapReleased() {
        if (canCreateMessage() && !shouldSendTextMessage) {
            System.out.println("audio recording long tap released");
            SoundEffectsManager.getSharedManager().playSound(R.raw.audio_record_start);
            if (audioRecorder.stopRecording()) {
                hideAudioVisualizer();
                showAudioControlsView();
                // This path must match the one in audioControlSendTapped, since both refer to the
                // same recording.
                String fullPath = getFilesDir().toString() + "//IHH/Therapist/Media/messageAudio.wav";
                try {
                    recordedAudioPlayer.reset();
                    recordedAudioPlayer.setDataSource(fullPath);
                    recordedAudioPlayer.prepare();

                    int ms = recordedAudioPlayer.getDuration();
                    int seconds = (ms / 1000) % 60;
                    int minutes = (ms / 1000) / 60;
                    audioLengthTextView.setText(String.valueOf(minutes) + ":" + String.valueOf(seconds));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(updateVisualizer);
            } else {
                hideAudioControlsView();
                showMessageEditText();
            }
        }
    }

    /**
     * Sends the WAV at the fixed recording path as MEDIA_TYPE_AUDIO_WAV and stops any preview playback.
     */
    @Override
    public void audioControlSendTapped() {
        hideAudioControlsView();
        showMessageEditText();

        String fullAudioPath = getFilesDir().toString() + "//IHH/Therapist/Media/messageAudio.wav";
        sendMediaMessage(Uri.parse(fullAudioPath), Constants.MEDIA_TYPE_AUDIO_WAV);
        if (recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.pause();
        }
    }

    /**
     * Cancelling only stops preview playback and restores the edit field; the recording file stays
     * where it is.
     */
    @Override
    public void audioControlCancelTapped() {
        if (recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.pause();
            setAudioRecorderPlaying(false);
        }
        hideAudioControlsView();
        showMessageEditText();
    }

    /**
     * Play always seeks to the start first, so playing after a pause starts over rather than
     * resuming.
     */
    @Override
    public void audioControlPlayPauseTapped() {
        if (!recordedAudioPlayer.isPlaying()) {
            recordedAudioPlayer.seekTo(0);
            recordedAudioPlayer.start();
            setAudioRecorderPlaying(true);
        } else {
            recordedAudioPlayer.pause();
            setAudioRecorderPlaying(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    @Override
    public int getLeftbuttonImage() {
        return R.drawable.ic_add;
    }

    @Override
    public int getRightbuttonImage() {
        return R.drawable.ic_message_audio;
    }

    /**
     * Shows the send icon during a video room or when the field has text, and the audio icon
     * otherwise.
     */
    @Override
    public int getUpdatedRightButtonImageForVirtualVisit() {
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
            return R.drawable.chat_main_button_send;
        } else if (messageEdittext.getText().toString().isEmpty()) {
            return R.drawable.ic_message_audio;
        }
        return R.drawable.chat_main_button_send;
    }

    @Override
    public void getProfileImageForUserAt(final int section, final int row, final ProfilePicListener imageLoadedListener) {
        MessageObject messageObject = (MessageObject) messageListSectionObjects.get(section).getMessageObjectArrayList().get(row);
        if (messageObject.getThumbnailUrl() != null && messageObject.getThumbnailUrl().length() > 0) {

        }
    }

    /**
     * Loads the sender's thumbnail as a circle with a placeholder. Messages without a thumbnail
     * URL leave the view as it was.
     */
    @Override
    public void setProfileImageForMessage(ImageView imageView, int section, int row) {
        MessageObject messageObject = (MessageObject) messageListSectionObjects.get(section).getMessageObjectArrayList().get(row);
        if (messageObject.getThumbnailUrl() != null && messageObject.getThumbnailUrl().length() > 0) {
            String picUrl = ThumbnailUrlGenerator.generateUrlForPicasso(messageObject.getThumbnailUrl());
            picasso.load(picUrl)
                    .fit()
                    .placeholder(R.drawable.ic_user_placeholder)
                    .transform(new CircularImageTransformation())
                    .into(imageView);
        }
    }

    /**
     * Fills the cell with the layout for the message type. A cell with no children gets a freshly
     * inflated layout, with a holder saved in its tag. A cell that already has children is reused
     * through that tag, which must hold a holder of the same type or the cast fails. Click
     * listeners are set again on every bind, so they always point at the current message.
     */
    @Override
    public View getCustomRowSubviewFor(final int section, final int row, View cellView) {
        final MessageObject message = (MessageObject) messageListSectionObjects.get(section).getMessageObjectArrayList().get(row);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout) cellView;

        if (message.getMessageType() == MessageType.MessageTypeImage) {
            MessageImageHolder messageImageHolder;
            if (linearLayout.getChildCount() <= 0) {
                Log.d(DEBUG_TAG, "Creating new Image cell.");
                View view = inflater.inflate(R.layout.listview_image_row, null, false);
                linearLayout.addView(view);
                messageImageHolder = new MessageImageHolder();
                messageImageHolder.messageImageView = (ImageView) view.findViewById(R.id.listview_row_imageview);
                messageImageHolder.messageImageProgressBar = (ProgressBar) view.findViewById(R.id.listview_row_image_progressbar);
                messageImageHolder.messageTextView = (TextView) view.findViewById(R.id.listview_row_image_text);
                cellView.setTag(messageImageHolder);
            } else {
                Log.d(DEBUG_TAG, "Reusing Image cell.");
                messageImageHolder = (MessageImageHolder) cellView.getTag();
            }

            // Set onClickListener.
            messageImageHolder.messageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch Image view activity
                    Intent imageViewIntent = new Intent(MessageViewActivity.this, ViewImageActivity.class);
                    imageViewIntent.putExtra("image", message.getMessageMediaUri());
                    imageViewIntent.putExtra(EPISODE_ONGOING_VIRTUAL_VISIT, shouldShowChatIcon);
                    startActivity(imageViewIntent);
                }
            });

            // Set the image to view.
            Log.d(DEBUG_TAG, "Image URL:" + message.getMessageMediaUri());
            // The progress bar stays up until Picasso reports back. Both success and failure
            // reveal the image view, which shows the placeholder after a failure.
            messageImageHolder.messageImageProgressBar.setVisibility(View.VISIBLE);
            messageImageHolder.messageImageView.setVisibility(View.INVISIBLE);
            // The query string is cut off before loading, so ".../photo.png?token=x" loads
            // ".../photo.png". The URL is required to contain a '?'.
            String urlString = message.getMessageMediaUri();
            int index = urlString.indexOf("?");
            urlString = urlString.substring(0, index);
            picasso.load(urlString).placeholder(R.drawable.running_man_gray).into(messageImageHolder.messageImageView, new Callback() {
                @Override
                public void onSuccess() {
                    messageImageHolder.messageImageProgressBar.setVisibility(View.INVISIBLE);
                    messageImageHolder.messageImageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    messageImageHolder.messageImageProgressBar.setVisibility(View.INVISIBLE);
                    messageImageHolder.messageImageView.setVisibility(View.VISIBLE);
                }
            });

            // Set the accompanying text if available, otherwise hide the text view.
            if (message.getMessageText() != null && !message.getMessageText().equals("")) {
                messageImageHolder.messageTextView.setVisibility(View.VISIBLE);
                messageImageHolder.messageTextView.setText(message.getMessageText());
            } else {
                messageImageHolder.messageTextView.setVisibility(View.GONE);
            }
        } else if (message.getMessageType() == MessageType.MessageTypeVideo) {
            MessageVideoHolder messageVideoHolder;
            if (linearLayout.getChildCount() <= 0) {
                Log.d(DEBUG_TAG, "Creating new Video cell.");
                View view = inflater.inflate(R.layout.listview_message_video_row, null, false);
                linearLayout.addView(view);
                messageVideoHolder = new MessageVideoHolder();
                messageVideoHolder.messageVideoView = (ImageView) view.findViewById(R.id.listview_row_videoview);
                messageVideoHolder.messageTextView = (TextView) view.findViewById(R.id.listview_row_video_text);
                cellView.setTag(messageVideoHolder);
            } else {
                Log.d(DEBUG_TAG, "Reusing Video cell.");
                messageVideoHolder = (MessageVideoHolder) cellView.getTag();
            }

            // Set onClickListener.
            messageVideoHolder.messageVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch video view activity
                    Intent videoViewIntent = new Intent(MessageViewActivity.this, ViewVideoActivity.class);
                    // The video screen receives the media URI, the message id and the
                    // ongoing-visit flag.
                    videoViewIntent.putExtra("video", message.getMessageMediaUri());
                    videoViewIntent.putExtra("messageId", message.getMessageId());
                    videoViewIntent.putExtra(EPISODE_ONGOING_VIRTUAL_VISIT, shouldShowChatIcon);
                    startActivity(videoViewIntent);
                }
            });

            // Set the accompanying text if available, otherwise hide the text view.
            if (message.getMessageText() != null && !message.getMessageText().equals("")) {
                messageVideoHolder.messageTextView.setVisibility(View.VISIBLE);
                messageVideoHolder.messageTextView.setText(message.getMessageText());
            } else {
                messageVideoHolder.messageTextView.setVisibility(View.GONE);
            }
        } else if (message.getMessageType() == MessageType.MessageTypeAudio) {
            MessageAudioHolder messageAudioHolder;
            if (linearLayout.getChildCount() <= 0) {
                Log.d(DEBUG_TAG, "Creating new Audio cell.");
                View view = inflater.inflate(R.layout.listview_message_audio_row, null, false);
                linearLayout.addView(view);
                messageAudioHolder = new MessageAudioHolder();
                messageAudioHolder.messageAudioView = (ImageView) view.findViewById(R.id.listview_row_audioview);
                messageAudioHolder.messageTextView = (TextView) view.findViewById(R.id.listview_row_audio_text);
                cellView.setTag(messageAudioHolder);
            } else {
                Log.d(DEBUG_TAG, "Reusing Audio cell.");
                messageAudioHolder = (MessageAudioHolder) cellView.getTag();
            }

            // Set onClickListener.
            messageAudioHolder.messageAudioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch audio activity
                    Intent AudioViewIntent = new Intent(MessageViewActivity.this, AudioActivity.class);
                    // The audio screen receives the media URI and the message id, but not the
                    // ongoing-visit flag.
                    AudioViewIntent.putExtra("audio", message.getMessageMediaUri());
                    AudioViewIntent.putExtra("messageId", message.getMessageId());
                    startActivity(AudioViewIntent);

                }
            });

            // Set the accompanying text if available, otherwise hide the text view.
            if (message.getMessageText() != null && !message.getMessageText().equals("")) {
                messageAudioHolder.messageTextView.setVisibility(View.VISIBLE);
                messageAudioHolder.messageTextView.setText(message.getMessageText());
            } else {
                messageAudioHolder.messageTextView.setVisibility(View.GONE);
            }
        } else if (message.getMessageType() == MessageType.MessageTypeString) {
            MessageTextHolder messageTextHolder;

            if (linearLayout.getChildCount() <= 0) {
                Log.d(DEBUG_TAG, "Creating new Text cell.");
                View view = inflater.inflate(R.layout.listview_message_type_text, null, false);
                linearLayout.addView(view);
                messageTextHolder = new MessageTextHolder();
                messageTextHolder.messageTextView = (TextView) view.findViewById(R.id.listview_row_message_textview);
                cellView.setTag(messageTextHolder);
            } else {
                Log.d(DEBUG_TAG, "Reusing Text cell.");
                messageTextHolder = (MessageTextHolder) cellView.getTag();
            }

            messageTextHolder.messageTextView.setText(message.getMessageText());
            messageTextHolder.messageTextView.setSingleLine(false);
            messageTextHolder.messageTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            messageTextHolder.messageTextView.setText(message.getMessageText());

            Fonts.setFont(context, messageTextHolder.messageTextView, 2);
            // Text color follows the side: grey on the left and white on the right. System
            // messages are white on either side.
            if (message.getIsLeftUser()) {
                messageTextHolder.messageTextView.setTextColor(context.getResources().getColor(R.color.message_receiver_text_grey));
            } else {
                messageTextHolder.messageTextView.setTextColor(Color.WHITE);
            }
            if (message.isSystem()) {
                messageTextHolder.messageTextView.setTextColor(Color.WHITE);
            }
        } else if (message.getMessageType() == MessageType.MessageTypePDF) {
            MessagePDFHolder messagePDFHolder;

            if (linearLayout.getChildCount() <= 0) {
                Log.d(DEBUG_TAG, "Creating new PDF cell.");
                View view = inflater.inflate(R.layout.listview_message_pdf_row, null, false);
                linearLayout.addView(view);
                messagePDFHolder = new MessagePDFHolder();
                messagePDFHolder.messagePDFButton = (Button) view.findViewById(R.id.listview_row_pdf_button);
                messagePDFHolder.messageTextView = (TextView) view.findViewById(R.id.listview_row_pdf_text);
                cellView.setTag(messagePDFHolder);
            } else {
                Log.d(DEBUG_TAG, "Reusing PDF cell.");
                messagePDFHolder = (MessagePDFHolder) cellView.getTag();
            }

            // Set onClickListener.
            messagePDFHolder.messagePDFButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPdfClicked(message);
                }
            });

            // Set the accompanying text if available, otherwise hide the text view.
            if (message.getMessageText() != null && !message.getMessageText().equals("")) {
                messagePDFHolder.messageTextView.setVisibility(View.VISIBLE);
                messagePDFHolder.messageTextView.setText(message.getMessageText());
            } else {
                messagePDFHolder.messageTextView.setVisibility(View.GONE);
            }

            // Left-side PDF rows keep the layout's button colors. Right-side rows switch the
            // button to a grey background with grey text.
            if (message.getIsLeftUser()) {
                messagePDFHolder.messageTextView.setTextColor(context.getResources().getColor(R.color.message_receiver_text_grey));
            } else {
                messagePDFHolder.messageTextView.setTextColor(Color.WHITE);
                messagePDFHolder.messagePDFButton.setBackgroundColor(context.getResources().getColor(R.color.messages_audio_video_grey_bg));
                messagePDFHolder.messagePDFButton.setTextColor(context.getResources().getColor(R.color.message_receiver_text_grey));
            }
        }
        return cellView;
    }

    /**
     * Shows the spinner and asks the manager for a local copy of the PDF, then opens that copy
     * through FileProvider with a read grant. When no installed app handles PDFs, the remote URL
     * opens in a web viewer instead.
     */
    private void viewPdfClicked(final MessageObject message) {
        if (progressSpinner != null && !progressSpinner.isShowing()) {
            progressSpinner.show();
        }
        MessageManager.getSharedInstance().fetchPDFFileUrl(message.getMessageMediaUri(), message.getMessageId(), new MessageManager.MessageManagerFileDownloadListener() {
            @Override
            public void onCompletion(String path) {
                if (progressSpinner != null && progressSpinner.isShowing()) {
                    progressSpinner.dismiss();
                }

                if (isPDFSupported(MessageViewActivity.this, path)) {
                    File pdfFile = new File(path);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setDataAndType(FileProvider.getUriForFile(MessageViewActivity.this,
                            "com.talsadex.alignessentials.provider", pdfFile), "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Complete action using"));
                } else {
                    openPDFInBrowser(message.getMessageMediaUri());
                }
            }
        });
    }

    /**
     * Only asks whether any activity would handle a PDF view intent. The file URI is used for the
     * query and is never launched.
     */
    private boolean isPDFSupported(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/pdf");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Passes the media URL to an online document viewer as its url parameter and opens the result
     * in a browser.
     */
    private void openPDFInBrowser(String url) {
        String googleDocsUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
        Uri uri = Uri.parse(googleDocsUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * View holders kept in a cell's tag, so rebinding reuses the found views instead of searching
     * the layout again.
     */
    public class MessageImageHolder {

        ImageView messageImageView;
        ProgressBar messageImageProgressBar;
        TextView messageTextView;
    }

    public class MessageVideoHolder {

        ImageView messageVideoView;
        TextView messageTextView;
    }

    public class MessageAudioHolder {

        ImageView messageAudioView;
        TextView messageTextView;
    }

    public class MessageTextHolder {

        TextView messageTextView;
    }

    public class MessagePDFHolder {
        Button messagePDFButton;
        TextView messageTextView;
    }

    /**
     * Without read permission the refresh spinner is stopped at once, since no listener would
     * otherwise end it.
     */
    @Override
    public void pullToRefreshPerformed() {

        if (canReadMessages()) {
            MessageManager.getSharedInstance().reloadMessages(episodeId, isClinical, downloadMessageManagerListener);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Either call rereads the cache and redraws on completion, whatever the error value. Nothing
     * happens without update permission.
     */
    @Override
    public void setMessageReadOrUnread(boolean isRead, String messageId) {

        if (canUpdateMessage()) {
            if (isRead) {
                MessageManager.getSharedInstance().acknowlegeMsgWithId(episodeId, messageId, new MessageManager.MessageManagerListener() {
                    @Override
                    public void onCompletion(AppError error) {
                        messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                        messageCount = messageArrayList.size();
                        refreshMesages();
                    }
                });
            } else {
                MessageManager.getSharedInstance().markMessageUnread(episodeId, messageId, new MessageManager.MessageManagerListener() {
                    @Override
                    public void onCompletion(AppError error) {
                        messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                        messageCount = messageArrayList.size();
                        refreshMesages();
                    }
                });
            }
        }
    }

    /**
     * Choices the option sheet delivers to setSelection.
     */
    public enum ImageOrVideoSelection {
        AddPreset,
        ImageCapture,
        ImageFromGallery,
        VideoCapture,
        VideoFromGallery,
        PdfFromFiles
    }

    @Override
    public void onMessagesClicked() {

    }

    /**
     * Starts a new video chat for this episode. Result code 38 from that screen closes this one
     * too.
     */
    @Override
    public void virtualVisitButtonTapped() {
        Intent intent = new Intent(this, NewVideoChatActivity.class);
        intent.putExtra("episode_id", episodeId);
        virtualVisitActivityResultLauncher.launch(intent);
    }

    /**
     * Builds an outgoing text message from the therapist for the current tab. On error code 0 the
     * list is reread and the field cleared; clearing also turns send mode off through the text
     * watcher. Any other code keeps the text so it can be sent again.
     */
    private void sendMessage(String messageText) {
        Message message = new Message();
        message.setEpisodeOfCareId(episodeId);
        message.setText(messageText);
        message.setFromPatient(false);
        message.setTherapistSender(therapistSender);
        message.setClinical(isClinical);

        showProgressDialog(this, getResources().getString(R.string.sending_message));
        MessageManager.getSharedInstance().sendMessage(message, new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                hideProgressDialog();
                if (error.getErrorCode() == 0) {
                    messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                    messageEdittext.getText().clear();
                    refreshMesages();
                } else {
                    showErrorMessageAlert();
                }
            }
        });
    }

    /**
     * Each choice launches its own result launcher, so its outcome arrives in the matching
     * callback registered among the fields.
     */
    @Override
    public void setSelection(ImageOrVideoSelection selection) {
        switch (selection) {
            case AddPreset: {
                Intent intent = new Intent(getApplicationContext(), PresetMessageActivity.class);
                presetMsgActivityLauncher.launch(intent);
            }
            break;
            case ImageCapture: {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to the provider's URI. When it returns no data URI, the
                // capture callback falls back to newImage.png in the files directory.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileContentProvider.CONTENT_URI);
                captureImageActivityResultLauncher.launch(intent);
            }
            break;

            case ImageFromGallery: {
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                selectImageGalleryActivityResultLauncher.launch(intent);
            }
            break;

            case VideoCapture: {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The capture callback replaces this prepared URI with the one the camera returns.
                fileUri = getOutputMediaFileUri(1);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                videoCaptureActivityResultLauncher.launch(intent);
            }
            break;
            case VideoFromGallery: {
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                selectVideoActivityResultLauncher.launch(intent);
            }
            break;
            case PdfFromFiles: {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("application/pdf");
                selectPdfActivityResultLauncher.launch(photoPickerIntent);
            }
            break;
        }
    }

    /**
     * Create a file Uri for saving a video
     */
    private Uri getOutputMediaFileUri(int type) {
        // Passes the File from getOutputMediaFile straight to Uri.fromFile, so it depends on that
        // method returning a file.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving a video
     */
    private File getOutputMediaFile(int type) {
        // The MyCameraVideo directory sits under the app files directory and is created on first
        // use; a failed mkdirs returns null.
        File mediaStorageDir = new File(getFilesDir().toString() + "/IHH/Therapist/", "MyCameraVideo");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");
                return null;
            }
        }
        // Create a media file name
        Date date = new Date();
        // Names the file VID_ plus a yyyyMMdd_HHmmss timestamp and .mp4, so two captures within
        // the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
        File mediaFile;

        // Only type 1 yields a file; every other type returns null.
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Opens the picked PDF in a chooser for preview. When no viewer exists, a toast is shown and
     * nothing is sent.
     */
    private void viewSelectedPDFFile(Uri URI) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(URI, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Open File");
            viewPdfActivityResultLauncher.launch(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "There is no any PDF Viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes sends the PDF as a media message; No only closes the dialog.
     */
    private void showConfirmationAlert(final Uri URI) {
        Common.createAlertDialog(this,
                "", getResources().getString(R.string.save_pdf_confirmation),
                "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMediaMessage(URI, Constants.MEDIA_TYPE_PDF);
                        dialog.dismiss();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null).show();
    }

    /**
     * Generic failure alert shared by text and media sending.
     */
    private void showErrorMessageAlert() {
        Common.createAlertDialog(this,
                "", getResources().getString(R.string.message_failure_text),
                "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, "", null, null, null).show();
    }

    /**
     * Copies the PDF into the PDF download directory under "PDF" plus its display name. Content
     * URIs are read through the resolver; other URIs are read as plain files from the path of the
     * fileUri field. Returns the absolute path, or an empty string after an IOException.
     */
    private String saveAndGetPDFLocalPath(Uri uri) {

        String filePath = getFileName(Constants.MEDIA_TYPE_PDF, getFileNameFromUri(uri));
        String fullFilePath = getFilesDir().toString() + Common.getDownloadPath(Constants.MEDIA_TYPE_PDF);
        File file = new File(fullFilePath, filePath);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            InputStream in;
            if (uri.getScheme() != null && uri.getScheme().contentEquals("content")) {
                in = getContentResolver().openInputStream(uri);
            } else {
                File dataFile = new File(fileUri.getPath());
                in = new FileInputStream(dataFile);
            }

            OutputStream out = new FileOutputStream(file);
            Common.CopyStream(in, out);

            return file.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Content URIs use the display name column. Other URIs use the text after the last '/', so
     * "/docs/report.pdf" gives "report.pdf". The result is an empty string when the cursor has no
     * row or the path has no '/'.
     */
    private String getFileNameFromUri(Uri cr) {
        String filename = "";
        if (cr.toString().startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(cr, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    filename = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            String path = cr.getPath();
            int cut = path.lastIndexOf('/');
            if (cut != -1) {
                filename = path.substring(cut + 1);
            }
        }
        return filename;
    }

    /**
     * Called after a successful patient edit with the episode reloaded from the database.
     */
    private void updateHeaderBar(Episode episode) {
        messagesHeaderBar.setPatientName(episode.getPatient().getFirstName() + " " + episode.getPatient().getLastName());
        messagesHeaderBar.setEpisodeDescription(episode.getDescription());
    }

    /**
     * Resolves a media URI to its file path through the media data column. The cursor is closed
     * even when the lookup throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a fresh path under Media/CompressedVideo named Compressed_ plus the current time in
     * milliseconds and .mp4. mkdir creates only the last directory, so its parent has to exist
     * already.
     */
    private String getCompressedVideoFilePath() {
        Date date = new Date();
        String fullFilePath = getFilesDir().toString() + "/IHH/Therapist/Media/CompressedVideo/";
        File dir = new File(fullFilePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String filePath = "Compressed_" + date.getTime();
        String returnURLPath = fullFilePath + filePath + ".mp4";
        return returnURLPath;
    }

    /**
     * True only when the compression helper has its binary loaded.
     */
    private boolean canCompressVideo() {
        if (VideoCompressionHelper.isBinaryLoaded(MessageViewActivity.this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends one attachment. A random UUID serves both as the media GUID and as the single entry of
     * the matching attachment array. The file is first copied into app storage, so the manager
     * uploads from a local path. Images are resized and re-encoded as PNG, PDFs carry their file
     * name as text, and video and audio are copied unchanged. Any IOException hides the progress
     * dialog and shows the error alert.
     */
    private void sendMediaMessage(Uri fileUri, int type) {
        Message message = new Message();
        String tempMediaID = UUID.randomUUID().toString();
        message.setMediaGUID(tempMediaID);
        message.setEpisodeOfCareId(episodeId);
        message.setClinical(isClinical);
        Person senderPerson = new Person();
        senderPerson.setPersonId(UserSessionManager.getSharedUserSessionManager().getPersonId());
        message.setFromPatient(false);
        message.setTherapistSender(therapistSender);

        showProgressDialog(context, getResources().getString(R.string.sending_message));
        String contentType = "";
        String copiedfilePath = "";

        try {
            switch (type) {
                case Constants.MEDIA_TYPE_IMAGE: {
                    message.setImages(new String[]{tempMediaID});
                    contentType = "image/png";
                    copiedfilePath = copyResizedImageToLocalDirectory(fileUri);
                    // A failed resize becomes an IOException, so it reaches the same error
                    // handling as a failed copy.
                    if (copiedfilePath == null) {
                        throw new IOException("Image could not be prepared");
                    }
                }
                break;
                case Constants.MEDIA_TYPE_VIDEO: {
                    message.setVideo(new String[]{tempMediaID});
                    contentType = "video/mp4";
                    copiedfilePath = copyToLocalDirectory(fileUri, type);
                }
                break;
                case Constants.MEDIA_TYPE_AUDIO_WAV: {
                    message.setAudio(new String[]{tempMediaID});
                    contentType = "audio/x-wav";
                    copiedfilePath = copyToLocalDirectory(fileUri, type);
                }
                break;
                case Constants.MEDIA_TYPE_PDF: {
                    message.setPdf(new String[]{tempMediaID});
                    contentType = "application/pdf";
                    String filename = getFileNameFromUri(fileUri);
                    if (!filename.isEmpty()) {
                        message.setText(filename);
                    }
                    copiedfilePath = saveAndGetPDFLocalPath(fileUri);
                }
                break;
            }
            // The local copy's path travels with the message as its local media URL.
            message.setLocalMediaUrl(copiedfilePath);
            MessageManager.getSharedInstance().sendMediaMessage(message, contentType, new MessageManager.MessageManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    hideProgressDialog();
                    if (error.getErrorCode() == 0) {
                        messageArrayList = MessageManager.getSharedInstance().getMessageArrayList(episodeId, isClinical);
                        refreshMesages();
                    } else {
                        showErrorMessageAlert();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            hideProgressDialog();
            showErrorMessageAlert();
        }
    }

    /**
     * Copies into the download directory for the type. The file name is the type label, the source
     * name and the type's extension. The source is read directly when the URI's path is an
     * existing file, and through the content resolver otherwise. Returns the destination's
     * absolute path.
     */
    private String copyToLocalDirectory(Uri uri, int type) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        File srcFile = new File(uri.getPath());

        String filePath = getFileName(type, srcFile.getName()) + Common.getFileExtension(type);
        String fullFilePath = getFilesDir().toString() + Common.getDownloadPath(type);
        File dstFile = new File(fullFilePath, filePath);
        if (!dstFile.exists()) {
            dstFile.getParentFile().mkdirs();
            dstFile.createNewFile();
        }
        if (srcFile.exists()) {
            in = new FileInputStream(srcFile);
        } else {
            in = getContentResolver().openInputStream(uri);
        }
        // If the output cannot be opened, the input is closed before the exception is rethrown.
        try {
            out = new FileOutputStream(dstFile);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        Common.copy(in, out);

        return dstFile.getAbsolutePath();
    }

    /**
     * Decodes a subsampled bitmap from the URI's path, then rotates it to match the EXIF
     * orientation so the upload is upright. Returns null when decoding fails. An EXIF read error
     * leaves the decoded bitmap unrotated.
     */
    private Bitmap getBitmapAtPath(Uri uri) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Subsampling keeps full-size camera photos from taking too much memory while
            // decoding.
            options.inSampleSize = 6;
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(uri.getPath(), options);

            Matrix matrix = new Matrix();
            ExifInterface ei = new ExifInterface(uri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
            // Applies the rotation matrix while copying; with normal orientation the matrix is
            // identity and the copy keeps the same size.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG. Errors are only printed, so the caller still returns the
     * destination path.
     */
    private void writeBitmapToFile(Bitmap sourceBitmap, File destFile) {
        try {
            FileOutputStream out = new FileOutputStream(destFile);
            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rescales to a fixed width: 640 for landscape, 480 for portrait or square, keeping the aspect
     * ratio. For example, 1000x750 gives a ratio of 0.64 and a size of 640x480, and 750x1000 gives
     * 480x640. Images narrower than the target are scaled up, not left as they are. It returns the
     * absolute path of the written PNG, or null when decoding the image or creating the file fails.
     */
    private String copyResizedImageToLocalDirectory(Uri uri) {

        Bitmap sourceBitmap = getBitmapAtPath(uri);
        if (sourceBitmap == null) {
            return null;
        }

        double width = sourceBitmap.getWidth();
        double height = sourceBitmap.getHeight();

        /**
         * Scale the image down to 640px width max.
         */
        double desiredWidth;
        if (width > height) {
            desiredWidth = 640;
        } else {
            desiredWidth = 480;
        }

        double scaleRatio = desiredWidth / width;
        double desiredHeight = height * scaleRatio;

        Bitmap scaledSourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (width * scaleRatio), (int) desiredHeight, true);

        File srcFile = new File(uri.getPath());

        try {
            String filePath = getFileName(Constants.MEDIA_TYPE_IMAGE, srcFile.getName()) + Common.getFileExtension(Constants.MEDIA_TYPE_IMAGE);
            String fullFilePath = getFilesDir().toString() + Common.getDownloadPath(Constants.MEDIA_TYPE_IMAGE);
            File dstFile = new File(fullFilePath, filePath);
            if (!dstFile.exists()) {
                dstFile.getParentFile().mkdirs();
                dstFile.createNewFile();
            }
            writeBitmapToFile(scaledSourceBitmap, dstFile);

            return dstFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Prefixes the source name with the type's label. An unrecognized type gives an empty string.
     */
    private String getFileName(int type, String fileName) {
        switch (type) {
            case Constants.MEDIA_TYPE_IMAGE:
                return IMAGE_FILE_NAME + fileName;
            case Constants.MEDIA_TYPE_VIDEO:
                return VIDEO_FILE_NAME + fileName;
            case Constants.MEDIA_TYPE_AUDIO_WAV:
                return AUDIO_FILE_NAME + fileName;
            case Constants.MEDIA_TYPE_PDF:
                return PDF_FILE_NAME + fileName;
        }
        return "";
    }

    /**
     * Home closes the screen. The edit item opens the patient editor for this episode and consumes
     * the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_patient_details_edit) {
            startEditPatientActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAudioControlsView() {
        messengerAudioControls.setVisibility(View.VISIBLE);
    }

    private void hideAudioControlsView() {
        messengerAudioControls.setVisibility(View.GONE);
    }

    /**
     * Records the section, opens the sibling screen with a fade and finishes this one, so the
     * header screens replace one another rather than stacking.
     */
    @Override
    public void onAlignerSettingsClicked() {
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.ALIGNER_SETTINGS);
        Intent intent = new Intent(this, AlignerSettingsActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onStatsClicked() {
        // Unlike the aligner and progress screens, statistics also receives the ongoing-visit
        // flag.
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.STATISTICS);
        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        intent.putExtra(EPISODE_ONGOING_VIRTUAL_VISIT, shouldShowChatIcon);
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onProgressClicked() {
        updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection.PROGRESS);
        Intent intent = new Intent(this, ProgressActivity.class);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("update_last_view", shouldUpdateLastView);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * The sender is looked up per episode, so episodeId must already be set.
     */
    private Therapist getTherapistSender() {
        return MessageManager.getSharedInstance().getTherapistSender(episodeId);
    }

    @Override
    protected void onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * A single dialog instance is reused for every send. It cannot be cancelled, so the screen
     * stays blocked until a send callback calls hideProgressDialog.
     */
    private void showProgressDialog(final Context context, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Clears earlier samples and swaps the edit field for the visualizer during recording.
     */
    private void showAudioVisualizer() {
        audioVisualizer.clear();
        audioVisualizer.setVisibility(View.VISIBLE);
        messageEdittext.setVisibility(View.INVISIBLE);
    }

    private void hideAudioVisualizer() {
        audioVisualizer.setVisibility(View.GONE);
    }

    /**
     * Restores the edit field and hides the visualizer after recording ends or is cancelled.
     */
    private void showMessageEditText() {
        messageEdittext.setVisibility(View.VISIBLE);
        audioVisualizer.setVisibility(View.GONE);
    }

    /**
     * Opens the patient editor in edit mode. A successful result refreshes the header.
     */
    private void startEditPatientActivity() {
        Intent intent = new Intent(this, CreatePatientActivity.class);
        intent.putExtra("in_edit_mode", true);
        intent.putExtra("episode_id", episodeId);
        editPatientActivityResultLauncher.launch(intent);
    }

    /**
     * Only the camera request reopens the option sheet after a grant. The audio request does
     * nothing here, so recording begins on the next long press.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case AUDIO_PERMISSION_REQUEST_CODE: {
                break;
            }

            case CAMERA_PERMISSION_REQUEST_CODE: {
                boolean allPermisionsGranted = RuntimePermissionManager.getInstance().hasGrantedAllPermissions(grantResults);
                if (allPermisionsGranted) {
                    Log.d(DEBUG_TAG, "ALL PERMISSIONS GRANTED");
                    if (canCreateMessage()) {
                        // Will prompt with the option for image capture or pick existing image.
                        showImageOrVideoOptionFragment();
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The sheet receives the PDF flag under the isPDFFlagEnabled key.
     */
    private void showImageOrVideoOptionFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPDFFlagEnabled", isPDFFlagEnabled);
        ImageOrVideoOptionFragment imageOrVideoOptionFragment = new ImageOrVideoOptionFragment();
        imageOrVideoOptionFragment.setArguments(bundle);
        imageOrVideoOptionFragment.show(getSupportFragmentManager(), "imageOrVideoOptionFragment");
    }

    /**
     * Without an associate every permission check passes. With one, the named permission string
     * must be present.
     */
    private boolean canCreateMessage() {
        return MessageManager.getSharedInstance().getAssociate() == null || AssociateUtil.isPermissionPresent(MessageManager.getSharedInstance().getAssociate(), "create.therapy-message");
    }

    private boolean canUpdateMessage() {
        return MessageManager.getSharedInstance().getAssociate() == null || AssociateUtil.isPermissionPresent(MessageManager.getSharedInstance().getAssociate(), "update.therapy-message");
    }

    private boolean canReadMessages() {
        return MessageManager.getSharedInstance().getAssociate() == null || AssociateUtil.isPermissionPresent(MessageManager.getSharedInstance().getAssociate(), "read.therapy-messages");
    }

    /**
     * Patient details are open only to users without an associate.
     */
    private boolean canReadPatient() {
        return MessageManager.getSharedInstance().getAssociate() == null;
    }

    private void updateLastViewForEpisode(UsageData.PatientEpisodeDetailSection section) {
        if (shouldUpdateLastView) {
            UsageDataManager.getSharedInstance().setLastViewForEpisode(section);
        }
    }

    /**
     * While a video room is ongoing, the request button stays hidden even on the patient tab.
     */
    private void showRequestVirtualVisitButton() {
        if (VideoChatManager.getSharedInstance().getOnGoingRoom() != null) {
            virtualVisitButton.setVisibility(View.GONE);
        } else {
            virtualVisitButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideRequestVirtualVisitButton() {
        virtualVisitButton.setVisibility(View.GONE);
    }

    /**
     * Returns true when any clinic tag is named "Feature Flag" with the value "PDF Messages". It
     * also sets the left button image when such a tag is found or when the clinic has no tags. A
     * null episode or clinic returns false and changes nothing.
     */
    private Boolean isPdfAttachmentsEnabled() {
        Boolean isFlagEnabled = false;
        if (episode != null && episode.getClinic() != null) {
            if (episode.getClinic().getTags() != null && episode.getClinic().getTags().size() > 0) {
                for (TagResource tagResource : episode.getClinic().getTags()) {
                    if (tagResource.getName() != null && tagResource.getValue() != null) {
                        if (tagResource.getName().equals("Feature Flag") &&
                                tagResource.getValue().equals("PDF Messages")) {
                            isFlagEnabled = true;
                            leftButton.setImageResource(getLeftbuttonImage());
                            break;
                        }
                    }
                }
            } else {
                leftButton.setImageResource(getLeftbuttonImage());
            }
        }
        return isFlagEnabled;
    }

    /**
     * Only refreshes the right button image.
     */
    private void updateChatView() {
        updateRightButtonImage();
    }

    @Override
    public int getMessageContainerImageForLeftUser(boolean isSystem) {
        if (isSystem) {
            return R.drawable.sys_msg_convo_image_chat_bubble_left;
        }
        return R.drawable.msg_convo_image_chat_bubble_grey_left;
    }

    /**
     * The invalid flag takes precedence, so an invalid system message still uses the grey bubble.
     */
    @Override
    public int getMessageContainerImageForRightUser(boolean invalid, boolean isSystem) {
        if (invalid) {
            return R.drawable.msg_convo_image_chat_bubble_grey_right;
        } else {
            if (isSystem) {
                return R.drawable.sys_msg_convo_image_chat_bubble_blue;
            }
            return R.drawable.msg_convo_image_chat_bubble_blue;
        }
    }

    @Override
    public int getBackgroundImageForLeftUserRow() {
        return 0;
    }

    @Override
    public int getBackgroundImageForRightUserRow() {
        return 0;
    }

    @Override
    public Bitmap getMessageImageBitmap(String message) {
        return null;
    }

}
