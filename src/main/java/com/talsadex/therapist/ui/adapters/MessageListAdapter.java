/*
 * Shows a list of messages by handing each row to one of four type-specific delegates registered
 * with an AdapterDelegateManager. The manager picks the view type from the message and builds the
 * row. A shared touch listener turns a horizontal drag past about 50 dp into a read-state change.
 * A shorter touch becomes a tap callback, or in edit mode a toggle of the message's mark through
 * MessageMarkReadListener. When a delegate reports a message read, it is removed from the list,
 * its stored copy is updated through MessageRepository, and the badge and empty-list listeners are
 * told.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.repository.MessageRepository;
import com.talsadex.therapist.ui.activity.HomeActivity;
import com.talsadex.therapist.ui.adapters.delegate.AdapterDelegateManager;
import com.talsadex.therapist.ui.adapters.delegate.MessageAudioAdapterDelegate;
import com.talsadex.therapist.ui.adapters.delegate.MessageImageAdapterDelegate;
import com.talsadex.therapist.ui.adapters.delegate.MessageTextAdapterDelegate;
import com.talsadex.therapist.ui.adapters.delegate.MessageVideoAdapterDelegate;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_TEXT_MESSAGE = 0;
    private static final int VIEW_TYPE_IMAGE_MESSAGE = 1;
    private static final int VIEW_TYPE_VIDEO_MESSAGE = 2;
    private static final int VIEW_TYPE_AUDIO_MESSAGE = 3;


    /**
     * Must cover every view type the delegates return, 0 to 3 here.
     */
    private static final int VIEW_TYPE_COUNT = 4;

    private LayoutInflater layoutInflater;
    private List<Message> messages;

    private MessageTextAdapterDelegate messageTextAdapterDelegate;
    private MessageImageAdapterDelegate messageImageAdapterDelegate;
    private MessageVideoAdapterDelegate messageVideoAdapterDelegate;
    private MessageAudioAdapterDelegate messageAudioAdapterDelegate;

    private AdapterDelegateManager adapterDelegateManager = null;
    private Context context;

    private MessageTapListener messageTapListener; // Delegate.
    private HomeActivity.BadgeListener badgeListener; //delegate

    public interface MessageReadListener {
        public void onMessageRead(Message message);
    }

    public MessageListAdapter(Context context, LayoutInflater inflater, List<Message> messages, MessageTapListener messageTapListener, HomeActivity.BadgeListener badgeListener,
                              MessageMarkReadListener messageMarkReadListener, MessagesListSizeListener  messagesListSizeListener) {
        this.context = context;
        this.layoutInflater = inflater;
        this.messages = messages;
        adapterDelegateManager = new AdapterDelegateManager(context);
        // The delegates capture messageReadListener and the two announcement listeners; these are
        // field initializers, which run before the constructor body, so they are already set here.
        addDelegatesToManager();

        this.messageTapListener = messageTapListener;
        this.badgeListener = badgeListener;

        this.messageMarkReadListener = messageMarkReadListener;
        this.messagesListSizeListener = messagesListSizeListener;
    }

    private void addDelegatesToManager() {
        messageTextAdapterDelegate = new MessageTextAdapterDelegate(context, VIEW_TYPE_TEXT_MESSAGE, layoutInflater, messageReadListener);
        messageImageAdapterDelegate = new MessageImageAdapterDelegate(context, VIEW_TYPE_IMAGE_MESSAGE, layoutInflater, messageReadListener);
        messageVideoAdapterDelegate = new MessageVideoAdapterDelegate(context, VIEW_TYPE_VIDEO_MESSAGE, layoutInflater, messageReadListener);
        messageAudioAdapterDelegate = new MessageAudioAdapterDelegate(context, VIEW_TYPE_AUDIO_MESSAGE, layoutInflater, messageReadListener, announcementImageViewSwipeListener, announcementImageViewClickListener);

        adapterDelegateManager.addDelegate(messageTextAdapterDelegate);
        adapterDelegateManager.addDelegate(messageImageAdapterDelegate);
        adapterDelegateManager.addDelegate(messageVideoAdapterDelegate);
        adapterDelegateManager.addDelegate(messageAudioAdapterDelegate);
    }

    /**
     * Edit mode is pushed into each delegate and also read by the touch listener, where it turns
     * short touches into mark toggles and turns off swipes.
     */
    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;

        messageTextAdapterDelegate.setInEditMode(inEditMode);
        messageImageAdapterDelegate.setInEditMode(inEditMode);
        messageVideoAdapterDelegate.setInEditMode(inEditMode);
        messageAudioAdapterDelegate.setInEditMode(inEditMode);

        notifyDataSetChanged();
    }


    public void updateDataSet(List<Message> messages) {
        // Clears and refills the list given to the constructor instead of replacing it, so the
        // caller's list object changes too.
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = (Message) getItem(position);
        return adapterDelegateManager.getViewType(message);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private int REL_SWIPE_MIN_DISTANCE;

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int viewType = getItemViewType(i);
        View listItem = adapterDelegateManager.getView(viewType, context, view, viewGroup, messages.get(i), i);
        // Converts 50 dp to pixels: at densityDpi 320 this is 50 * 320 / 160 + 0.5 = 100.5, cast
        // down to 100.
        REL_SWIPE_MIN_DISTANCE = (int) (50.0f * context.getResources().getDisplayMetrics().densityDpi / 160.0f + 0.5);
        // The touch listener reads this tag to find the touched message, so it is reset on each
        // bind of a recycled row.
        listItem.setTag(i);
        listItem.setOnTouchListener(onTouchListener);
        return listItem;
    }

    public void onSwipeItem(boolean isMarkAsUnread, int position) {
        Message message = (Message) getItem(position);
        // A left swipe arrives as false and sets reading true; a right swipe sets it false. Only
        // the in-memory message changes here.
        if (isMarkAsUnread) {
            message.setReading(false);
        } else {
            message.setReading(true);
        }
        notifyDataSetChanged();
    }

    private boolean inEditMode;
    /**
     * These are shared by all rows, so a down on one row is compared with an up on whichever row
     * reports it.
     */
    float mDownX;
    float mUpX;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only DOWN and UP are consumed; any other action, such as MOVE or CANCEL, returns
            // false.
            int position = (Integer) v.getTag();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mDownX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mUpX = event.getX();

                    float deltaX = mUpX - mDownX;
                    // A distance equal to the threshold counts as a tap. Outside edit mode, deltaX
                    // = -150 with a threshold of 100 calls onSwipeItem(false, position); in edit
                    // mode a swipe does nothing.
                    if (Math.abs(deltaX) > REL_SWIPE_MIN_DISTANCE) {
                        if ((!inEditMode)) {
                            if (deltaX < 0) {
                                onSwipeItem(false, position);
                            } else if (deltaX > 0) {
                                onSwipeItem(true, position);
                            }
                        }
                    } else {
                        if (inEditMode) {
                            markMessage(position);
                        } else {
                            messageTapListener.onMessageTapped(position);
                        }
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    };


    private void markMessage(int position) {
        // Without a MessageMarkReadListener nothing toggles; positions at or past the list size
        // also return without any change.
        if (messageMarkReadListener != null) {
            if (position >= messages.size()) {
                return;
            }
            Message message = (Message) getItem(position);
            if (message.isMarkedForReading()) {
                message.setMarkedForReading(false);
                messageMarkReadListener.onMessageUnmarked(message);
            } else {
                message.setMarkedForReading(true);
                messageMarkReadListener.onMessageMarked(message);
            }
            notifyDataSetChanged();
        }
    }

    private MessageReadListener messageReadListener = new MessageReadListener() {
        @Override
        public void onMessageRead(Message message) {
            // Removal uses Message equality. The stored copy is then fetched by id, its reading
            // flag is cleared, and it is saved.
            messages.remove(message);
            // Find actual message object in database
            Message databaseMsgObject = MessageRepository.getMessage(message.getMessageId());
            // Set reading to false and save in the database
            databaseMsgObject.setReading(false);
            MessageRepository.save(databaseMsgObject);
            if (badgeListener != null) {
                // The badge count is set to the number of messages left after the removal.
                MessageManager.getSharedInstance().setNewMessageCount(messages.size());
                badgeListener.onMessageBadgeUpdate();
            }
            if (messages.size() == 0) {
                messagesListSizeListener.onMessageListEmpty();
            }
            notifyDataSetChanged();
        }
    };

    private MessageMarkReadListener messageMarkReadListener; // Delegate.
    public interface MessageMarkReadListener {
        void    onMessageMarked(Message message);
        void    onMessageUnmarked(Message message);
    }
    // Delegate.
    private MessagesListSizeListener messagesListSizeListener;
    public interface MessagesListSizeListener {
        void    onMessageListEmpty();
    }

    /**
     * Lets the audio delegate send swipes and edit-mode taps on its image view into the same read
     * and mark handling that the row touch listener uses.
     */
    private MessageAudioAdapterDelegate.AnnouncementImageViewSwipeListener announcementImageViewSwipeListener = new MessageAudioAdapterDelegate.AnnouncementImageViewSwipeListener() {
        @Override
        public void onAnnouncementImageViewSwiped(boolean isMarkAsUnread, int position) {
            onSwipeItem(isMarkAsUnread, position);
        }
    };

    MessageAudioAdapterDelegate.AnnouncementImageViewClickListener announcementImageViewClickListener = new MessageAudioAdapterDelegate.AnnouncementImageViewClickListener() {
        @Override
        public void onAnnouncementImageViewClickedInEditMode(int position) {
            markMessage(position);
        }
    };

    /**
     * The listener interface to track tap on the message
     */
    public interface MessageTapListener {
        /**
         * Gets called when the message is tapped on.
         *
         * @param which:zero-based index of item selected.
         */
        public void onMessageTapped(int which);
    }
}
