package com.talsadex.therapist.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.ClinicManager;
import com.talsadex.therapist.manager.EpisodeManager;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.manager.TherapistManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Episode;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.repository.EpisodeRepository;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.ui.activity.MessageViewActivity;
import com.talsadex.therapist.ui.adapters.MessageListAdapter;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class NewMessagesFragment extends BaseFragment implements MessageListAdapter.MessageTapListener, View.OnClickListener {
    private List<Message> messages = new ArrayList<>();
    private List<Message> archivedList;
    private ListView newMessageListView;
    private MessageListAdapter messageListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HomeActivity.BadgeListener badgeListener;
    private MessageManager messageManager;
    private ClinicManager clinicManager;
    private LinearLayout noContentView;
    private SelectButtonState currentSelectButtonState;
    private EditButtonState currentEditButtonState;
    private TextView textViewSelectAll;
    private TextView textViewEdit;
    private Button buttonMarkRead;
    private LinearLayout loadingDataView;
    private ImageView loadingIndicatorImage;
    private AnimationDrawable loadingAnimation;
    private ProgressDialog progressDialog;

    public static NewMessagesFragment newInstance(Bundle bundle) {
        NewMessagesFragment fragment = new NewMessagesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_messages, container, false);
        setupViews(view);
        setSwipeToRefreshListener();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setListViewAdapter();
        messageManager = MessageManager.getSharedInstance();
        clinicManager = new ClinicManager(getActivity());
        fetchMessagesFromDatabase();
    }

    private void fetchMessagesFromDatabase() {
        showLoadingNewMsgsScreen();
        messageManager.getUnreadMessagesFromDB(new MessageManager.MessageFetchListener() {
            @Override
            public void onComplete(List<Message> messages) {
                if (messages != null) {
                    if (!messages.isEmpty()) {
                        hideLoadingNewMsgsScreen();
                    }
                    if (badgeListener != null) {
                        MessageManager.getSharedInstance().setNewMessageCount(messages.size());
                        badgeListener.onMessageBadgeUpdate();
                    }
                    messageListAdapter.updateDataSet(messages);
                }
                fetchMessagesFromCloud();
            }

            @Override
            public void onError(AppError error) {
            }
        });
    }

    private void fetchMessagesFromCloud() {
        final Runnable fetchUnreadMessages = () -> messageManager.getUnreadMessagesFromCloud(clinicManager.getCurrentClinicId(), TherapistManager.getSharedInstance().getCurrentTherapistId(), messageManagerListener);
        // Unread messages are listed only for stored episodes. On a first start straight to this
        // tab (a tapped push) none are stored yet, so they are fetched first.
        if (new EpisodeRepository(getActivity()).isEpisodeTableEmpty()) {
            new EpisodeManager(getActivity()).getEpisodesFromCloud(clinicManager.getCurrentClinicId(), false, false, new PatientsFragment.EpisodeFetchListener() {
                @Override
                public void onComplete(List<Episode> episodes) {
                    fetchUnreadMessages.run();
                }

                @Override
                public void onError(AppError error) {
                    fetchUnreadMessages.run();
                }
            });
        } else {
            fetchUnreadMessages.run();
        }
    }

    private void setEmptyMessagesState() {
        textViewEdit.setVisibility(View.INVISIBLE);
        textViewSelectAll.setVisibility(View.INVISIBLE);
        buttonMarkRead.setVisibility(View.GONE);
    }

    public void getActivityResult() {
        fetchMessagesFromDatabase();
    }

    private void setupViews(View view) {
        newMessageListView = (ListView) view.findViewById(R.id.fragmentNewMessagesListView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragmentNewMessagesSwipeRefresh);
        noContentView = (LinearLayout) view.findViewById(R.id.fragmentMessageNoContentView);
        loadingDataView = (LinearLayout) view.findViewById(R.id.fragmentNewMessagesLoadingIndicatorView);
        loadingIndicatorImage = (ImageView) view.findViewById(R.id.new_msgs_loading_indicator);
        textViewSelectAll = (TextView) view.findViewById(R.id.new_messages_textView_select);
        textViewSelectAll.setOnClickListener(this);
        textViewEdit = (TextView) view.findViewById(R.id.new_messages_textView_edit);
        textViewEdit.setOnClickListener(this);
        buttonMarkRead = (Button) view.findViewById(R.id.new_messages_button_mark_read);
        buttonMarkRead.setOnClickListener(this);
        currentSelectButtonState = SelectButtonState.SELECT_ALL;
        currentEditButtonState = EditButtonState.EDIT;
        progressDialog = CustomProgressDialog.init(getActivity());
    }

    private void setSwipeToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchMessagesFromCloud();
            }
        });
    }

    private void setListViewAdapter() {
        messageListAdapter = new MessageListAdapter(getActivity(), getActivity().getLayoutInflater(), messages, NewMessagesFragment.this, badgeListener,
                messageMarkReadListener, messagesListSizeListener);
        newMessageListView.setAdapter(messageListAdapter);
    }

    private void enableMarkReadButton() {
        if (!buttonMarkRead.isEnabled()) {
            buttonMarkRead.setEnabled(true);
            buttonMarkRead.setBackgroundColor(getResources().getColor(R.color.colorBlue));
        }
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void showLoadingNewMsgsScreen() {
        if (loadingDataView.getVisibility() == View.INVISIBLE || loadingDataView.getVisibility() == View.GONE) {
            loadingDataView.setVisibility(View.VISIBLE);
            loadingAnimation = (AnimationDrawable) loadingIndicatorImage.getBackground();
            loadingAnimation.start();
        }
    }

    private void hideLoadingNewMsgsScreen() {
        if (loadingAnimation != null && loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        loadingDataView.setVisibility(View.INVISIBLE);
    }

    public void setBadgeListener(HomeActivity.BadgeListener badgeListener) {
        this.badgeListener = badgeListener;
    }

    @Override
    public void onMessageTapped(int pos) {
        Message message = (Message) messageListAdapter.getItem(pos);
        Intent intent = new Intent(getActivity(), MessageViewActivity.class);
        intent.putExtra(MessageViewActivity.EPISODE_ID_INTENT, ((Message) messageListAdapter.getItem(pos)).getEpisodeOfCareId());
        EpisodeManager episodeManager = new EpisodeManager(getActivity());
        Episode episode = episodeManager.getEpisodeFromDatabaseById(((Message) messageListAdapter.getItem(pos)).getEpisodeOfCareId());
        intent.putExtra("firstName", episode.getPatient().getFirstName());
        intent.putExtra("lastName", episode.getPatient().getLastName());
        intent.putExtra("description", episode.getDescription());
        intent.putExtra("clinical", message.isClinical());
        if(getActivity() instanceof HomeActivity){
            HomeActivity homeActivity = (HomeActivity) getActivity();
            homeActivity.onMessageTapped(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_messages_button_mark_read:
                onMarkReadClicked();
                break;
            case R.id.new_messages_textView_edit:
                onEditClicked();
                break;
            case R.id.new_messages_textView_select:
                onSelectClicked();
                break;
        }
    }

    private void onSelectClicked() {
        if (currentSelectButtonState == SelectButtonState.SELECT_ALL) {
            selectAllMessages();
            setCurrentUnSelectAllState();
        } else if (currentSelectButtonState == SelectButtonState.UN_SELECT_ALL) {
            unArchiveAllMessages();
            setCurrentSelectAllState();
        }
    }

    private void onEditClicked() {
        if (currentEditButtonState == EditButtonState.EDIT) {
            buttonMarkRead.setVisibility(View.VISIBLE);
            putListViewInEditMode();
            textViewSelectAll.setVisibility(View.VISIBLE);
            setCurrentSelectAllState();
            setCurrentDoneState();
        } else if (currentEditButtonState == EditButtonState.DONE) {
            buttonMarkRead.setVisibility(View.GONE);
            removedListViewFromEditMode();
            textViewSelectAll.setVisibility(View.INVISIBLE);
            setCurrentEditState();
            resetMessageState();
            resetMessagesMarkedForReading();
            clearArchivedList();
            disableMarkReadButton();
        }
    }

    private void clearArchivedList() {
        if (archivedList != null) {
            archivedList.clear();
        }
    }

    private void resetMessagesMarkedForReading() {
        for (Message message : messages) {
            message.setMarkedForReading(false);
        }
    }

    private void resetMessageState() {
        if (archivedList != null) {
            for (Message message : archivedList) {
                message.setMarkedForReading(false);
            }
        }
    }

    private void setCurrentEditState() {
        textViewEdit.setText(getResources().getString(R.string.edit));
        currentEditButtonState = EditButtonState.EDIT;
    }

    private void setCurrentDoneState() {
        textViewEdit.setText(getResources().getString(R.string.done));
        currentEditButtonState = EditButtonState.DONE;
    }

    private void setCurrentSelectAllState() {
        textViewSelectAll.setText(getResources().getString(R.string.select_all));
        currentSelectButtonState = SelectButtonState.SELECT_ALL;
    }

    private void setCurrentUnSelectAllState() {
        textViewSelectAll.setText(getResources().getString(R.string.un_select_all));
        currentSelectButtonState = SelectButtonState.UN_SELECT_ALL;
    }

    private void onMarkReadClicked() {
        String episodeOfCareId = archivedList.get(0).getEpisodeOfCareId();
        final ArrayList<Message> messages = getGroupMessages(episodeOfCareId);
        showLoadingScreen();
        MessageManager.getSharedInstance().putMessageReceipt(episodeOfCareId, messages, new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                for (Message message : messages) {
                    archivedList.remove(message);
                }
                if (archivedList.size() > 0) {
                    onMarkReadClicked();
                } else {
                    fetchMessagesFromCloud();
                    refreshView();
                }
            }
        });
    }

    private void showLoadingScreen() {
        progressDialog.show();
    }

    private void hideLoadingScreen() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private ArrayList<Message> getGroupMessages(String episodeOfCareId) {
        ArrayList<Message> messages = new ArrayList<Message>();
        for (Message message : archivedList) {
            if (message.getEpisodeOfCareId().equals(episodeOfCareId)) {
                messages.add(message);
            }
        }
        return messages;
    }

    private void putListViewInEditMode() {
        messageListAdapter.setInEditMode(true);
    }

    private void removedListViewFromEditMode() {
        messageListAdapter.setInEditMode(false);
    }

    private void selectAllMessages() {
        for (Message message : messages) {
            message.setMarkedForReading(true);
            if (archivedList == null) {
                archivedList = new ArrayList<>();
            }
            archivedList.add(message);
        }
        messageListAdapter.notifyDataSetChanged();
        enableMarkReadButton();
    }

    private void unArchiveAllMessages() {
        for (Message message : messages) {
            message.setMarkedForReading(false);
        }
        messageListAdapter.notifyDataSetChanged();
        clearArchivedList();
        disableMarkReadButton();
    }

    private void refreshView() {
        resetMessageState();
        clearArchivedList();
        disableMarkReadButton();
    }

    private void disableMarkReadButton() {
        buttonMarkRead.setBackgroundColor(Color.GRAY);
        buttonMarkRead.setEnabled(false);
        buttonMarkRead.setTextColor(getResources().getColor(R.color.white_background_color));
    }

    private enum SelectButtonState {
        SELECT_ALL,
        UN_SELECT_ALL
    }

    private enum EditButtonState {
        EDIT,
        DONE
    }

    MessageListAdapter.MessagesListSizeListener messagesListSizeListener = new MessageListAdapter.MessagesListSizeListener() {
        @Override
        public void onMessageListEmpty() {
            setEmptyMessagesState();
            showView(noContentView);
        }
    };

    private final MessageManager.MessageFetchListener messageManagerListener = new MessageManager.MessageFetchListener() {
        @Override
        public void onComplete(List<Message> messages) {
            hideLoadingNewMsgsScreen();
            hideLoadingScreen();
            UsageDataManager.getSharedInstance().setNewMsgsDataFetched(true);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (messages != null) {
                if (badgeListener != null) {
                    MessageManager.getSharedInstance().setNewMessageCount(messages.size());
                    badgeListener.onMessageBadgeUpdate();
                }
                messageListAdapter.updateDataSet(messages);
                if (messages.isEmpty()) {
                    setEmptyMessagesState();
                    showView(noContentView);
                } else {
                    hideView(noContentView);
                }
            } else {
                setEmptyMessagesState();
                showView(noContentView);
            }
        }

        @Override
        public void onError(AppError appError) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    MessageListAdapter.MessageMarkReadListener messageMarkReadListener = new MessageListAdapter.MessageMarkReadListener() {
        @Override
        public void onMessageMarked(Message message) {
            if (archivedList == null) {
                archivedList = new ArrayList<>();
            }
            archivedList.add(message);
            enableMarkReadButton();
        }

        @Override
        public void onMessageUnmarked(Message message) {
            archivedList.remove(message);
            if (archivedList.isEmpty()) {
                disableMarkReadButton();
            }
        }
    };
}
