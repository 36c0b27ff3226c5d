/*
 * Binds audio message rows. Each bind inflates or reuses the row view, then sets the edit-mode
 * checkbox, sender name, time, avatar, referenced patient and mark-as-read button. The audio icon
 * gets a touch listener that separates swipes from taps using a density-scaled distance. A long
 * horizontal move reports a swipe outside edit mode. A short one either reports an edit-mode click
 * or opens AudioActivity with the message's first audio URL. One delegate instance serves every
 * row, so context, message, REL_SWIPE_MIN_DISTANCE and the touch coordinates hold values from the
 * latest bind or touch. For that reason the tapped message is read from the view's tag, not from a
 * field.
 */
package com.talsadex.therapist.ui.adapters.delegate;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.MessageManager;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.ui.activity.AudioActivity;
import com.talsadex.therapist.ui.adapters.MessageListAdapter;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

public class MessageAudioAdapterDelegate extends ListViewAdapterDelegate {

    private MessageListAdapter.MessageReadListener messageReadListener;
    private AnnouncementImageViewSwipeListener announcementImageViewSwipeListener;
    private AnnouncementImageViewClickListener announcementImageViewClickListener;
    /**
     * Set from outside with setInEditMode and read both during binding and inside the touch
     * listener.
     */
    private boolean inEditMode;
    private Picasso picasso;
    private TextView referencePatientNameTextView;

    public MessageAudioAdapterDelegate(Context context, int viewType, LayoutInflater inflater, MessageListAdapter.MessageReadListener messageReadListener, AnnouncementImageViewSwipeListener announcementImageViewSwipeListener,
            AnnouncementImageViewClickListener announcementImageViewClickListener) {
        super(viewType, inflater);
       this.messageReadListener = messageReadListener;
        this.announcementImageViewSwipeListener = announcementImageViewSwipeListener;
        this.announcementImageViewClickListener = announcementImageViewClickListener;
        this.picasso = Common.getImageLoader(context);
    }

    public void setInEditMode(boolean inEditMode){
        this.inEditMode = inEditMode;
    }

    /**
     * Shared by all rows: written on ACTION_DOWN and read on the following ACTION_UP to measure
     * horizontal movement.
     */
    float mDownX;
    float mUpX;
    /**
     * Swipe threshold in pixels, recalculated on every bind from the screen density.
     */
    private int REL_SWIPE_MIN_DISTANCE;
    /**
     * Written on every bind.
     */
    private Message message;
    /**
     * Context from the most recent bind; the touch listener uses it to start AudioActivity.
     */
    private Context context;

    @Override
    public View getView(Context context, View convertView, ViewGroup parent, final Message messageItem, int position) {


        View messageView;
        this.context = context;
        this.message = messageItem;
        // densityDpi is dots per inch, 160 being the baseline density.
        float dPcm = context.getResources().getDisplayMetrics().densityDpi;
        // Converts 50 dp to pixels with rounding. At 320 dpi, 50 * 320 / 160 + 0.5 = 100.5, which
        // becomes 100 px; at 480 dpi the threshold is 150 px.
        REL_SWIPE_MIN_DISTANCE = (int) (50.0f * dPcm / 160.0f + 0.5);

        // Reuses a recycled row when one is given, so every view state below is set on each bind
        // rather than once.
        if(convertView == null){
            messageView = layoutInflater.inflate(R.layout.adapter_new_message_audio, parent, false);
        }else {
            messageView = convertView;
        }

        CheckBox checkBox = (CheckBox) messageView.findViewById(R.id.message_list_check_box);
        // Checkbox visibility follows edit mode, and its checked state follows isMarkedForReading.
        // Both are written on every bind so a recycled row doesn't keep the old values.
        if(this.inEditMode == true){

            checkBox.setVisibility(View.VISIBLE);
        } else{

            checkBox.setVisibility(View.GONE);
        }

        if(messageItem.isMarkedForReading()){

            checkBox.setChecked(true);
        } else {

            checkBox.setChecked(false);
        }

        ImageView senderImageView = (ImageView) messageView.findViewById(R.id.adapterMessageSenderImage);
        TextView senderNameTextView = (TextView) messageView.findViewById(R.id.adapterMessageSenderName);
        Fonts.setFont(context, senderNameTextView, 1);
        // This field is rebound on each call so that setRefrencePatientName, called further down,
        // writes into this row's view.
        referencePatientNameTextView = (TextView) messageView.findViewById(R.id.adapterMessageReferencePatientName);
        Fonts.setFont(context, referencePatientNameTextView, 1);
        TextView timeTextView = (TextView) messageView.findViewById(R.id.adapterMessageTime);
        ImageView attachmentAudioImageView = (ImageView) messageView.findViewById(R.id.adapterMessageListAttachmentAudio);

        // "%2s" pads the last name to at least two characters. First name "Ann" with last name
        // "Li" gives "Ann Li"; with last name "X" it gives "Ann  X".
        senderNameTextView.setText(String.format("%s %2s", this.getFirstName(messageItem), this.getLastName(messageItem)));
        timeTextView.setText(this.formatTimeForMessage(messageItem.getTimestamp()));

        View nonPatientMessageView = messageView.findViewById(R.id.adapter_view_non_patient_message);
        if(messageItem.isFromPatient()){
            // INVISIBLE keeps the block's space in the layout, so patient and therapist rows stay
            // the same height.
            nonPatientMessageView.setVisibility(View.INVISIBLE);
        } else {
            nonPatientMessageView.setVisibility(View.VISIBLE);
            setRefrencePatientName(messageItem);
        }

        String senderThumbnailUrl = getThumbnailUrl(messageItem);

        // The placeholder shows while the avatar loads, and the circular transformation is applied
        // to the loaded image.
        picasso.load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(senderThumbnailUrl))
                .transform(circularImageTransformation).fit().placeholder(R.drawable.ic_user_placeholder).into(senderImageView);

        // The plain tag holds the row position, which the touch listener reads as
        // messageIdentifier. The keyed tag holds the bound Message, used when the icon is tapped.
        attachmentAudioImageView.setTag(position);
        attachmentAudioImageView.setTag(R.id.adapterMessageListAttachmentAudio, messageItem);
        attachmentAudioImageView.setOnTouchListener(onTouchListener);

        final Button markAsReadButton = (Button) messageView.findViewById(R.id.readAudioMsgButton);
        // The read button is shown only while the message is in its reading state. Its click
        // listener is replaced on every bind so it captures this row's message.
        if(messageItem.isReading()){
            markAsReadButton.setVisibility(View.VISIBLE);
        } else {
            markAsReadButton.setVisibility(View.GONE);
        }

        markAsReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markMsgRead(messageItem);
            }
        });

        return messageView;
    }

    /**
     * With a non-empty patient id, shows "(re: First  Last)" using the same padding as the sender
     * name; with no id, hides the label. It writes into the text view stored by the current bind.
     */
    private void setRefrencePatientName(Message message) {
        if(message.getPatientId() != null && !message.getPatientId().isEmpty()) {
            String patientName = String.format("(re: %s %2s)", this.getReferencePatientFirstName(message), this.getReferencePatientLastName(message));
            referencePatientNameTextView.setVisibility(View.VISIBLE);
            referencePatientNameTextView.setText(patientName);
        } else {
            referencePatientNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an acknowledgement keyed by episode-of-care id and message id. The listener is told
     * about the read only when the completion reports error code 0; any other code is ignored.
     */
    private void markMsgRead(final Message message) {
        MessageManager.MessageManagerListener messageManagerListener = new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                if(error.getErrorCode() == 0) {
                    messageReadListener.onMessageRead(message);
                }
            }
        };

        MessageManager.getSharedInstance().acknowlegeMsgWithId(message.getEpisodeOfCareId(), message.getMessageId(), messageManagerListener);
    }

    /**
     * The flag is true when the finger moved right (positive deltaX) and false when it moved left.
     * messageIdentifier is the row position taken from the view's tag.
     */
    public interface AnnouncementImageViewSwipeListener{

        public void onAnnouncementImageViewSwiped(boolean swipeLeft, int messageIdentifier);
    }

    public interface AnnouncementImageViewClickListener{

        public void onAnnouncementImageViewClickedInEditMode(int messageIdentifier);
    }



    /**
     * Returns true for ACTION_DOWN so the view goes on to receive the matching ACTION_UP. Other
     * actions are not consumed.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            boolean consumed = false;

            // Unboxes the position tag set in getView; the tag must hold an Integer.
            final int messageIdentifier = (int) view.getTag();

            switch (motionEvent.getAction()){

                case MotionEvent.ACTION_DOWN:{

                    mDownX = motionEvent.getX();
                    consumed = true;
                    break;
                }

                case MotionEvent.ACTION_UP: {

                    mUpX = motionEvent.getX();

                    float deltaX = mUpX - mDownX;

                    // With a 100 px threshold, a down at x=300 and an up at x=150 gives deltaX =
                    // -150, a left swipe reported with false. An up at x=250 gives -50, which is
                    // treated as a tap.
                    if (Math.abs(deltaX) > REL_SWIPE_MIN_DISTANCE) {

                        // A long move made in edit mode reports nothing, but the event is still
                        // consumed.
                        if(inEditMode == false) {

                            if (deltaX < 0) {

                                announcementImageViewSwipeListener.onAnnouncementImageViewSwiped(false, messageIdentifier);
                            }
                            if (deltaX > 0) {

                                announcementImageViewSwipeListener.onAnnouncementImageViewSwiped(true, messageIdentifier);
                            }
                        }

                    } else {

                        if(inEditMode){

                            announcementImageViewClickListener.onAnnouncementImageViewClickedInEditMode(messageIdentifier);

                        } else {
                            // Uses the first audio URL of the message bound to the tapped view.
                            final Message tappedMessage = (Message) view.getTag(R.id.adapterMessageListAttachmentAudio);
                            // getAudioUrls must contain at least one entry.
                            String audioUrl = "https:" + ThumbnailUrlGenerator.generateUrl(tappedMessage.getAudioUrls()[0]);

                            // Uses the context stored by the latest bind, not the context of the
                            // tapped row's own bind.
                            Intent intent = new Intent(MessageAudioAdapterDelegate.this.context, AudioActivity.class);
                            intent.putExtra("audio", audioUrl);
                            intent.putExtra("messageId", tappedMessage.getMessageId());
                            context.startActivity(intent);

                        }
                    }

                    consumed = true;
                    break;
                }

                default:
                    break;
            }

            return consumed;
        }
    };

    /**
     * This override and the four after it only forward to the base class and do not change its
     * behaviour.
     */
    @Override
    public String getFirstName(Message message) {
        return super.getFirstName(message);
    }

    @Override
    public String getLastName(Message message) {
        return super.getLastName(message);
    }

    @Override
    public String getThumbnailUrl(Message message) {
        return super.getThumbnailUrl(message);
    }

    @Override
    public String getReferencePatientFirstName(Message message) {
        return super.getReferencePatientFirstName(message);
    }

    @Override
    public String getReferencePatientLastName(Message message) {
        return super.getReferencePatientLastName(message);
    }
}
