/*
 * Binds image message rows. Each bind sets the same checkbox, sender, time, avatar, referenced
 * patient and read button as the other delegates. It also loads the first image attachment with
 * Picasso, and a click on that image opens ViewImageActivity with the image's URL. Unlike the
 * audio delegate there is no swipe handling. The referencePatientNameTextView field is rebound on
 * every bind because one delegate serves all image rows.
 */
package com.talsadex.therapist.ui.adapters.delegate;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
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
import com.talsadex.therapist.ui.activity.ViewImageActivity;
import com.talsadex.therapist.ui.adapters.MessageListAdapter;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

public class MessageImageAdapterDelegate extends ListViewAdapterDelegate {

    private MessageListAdapter.MessageReadListener messageReadListener;
    private Picasso picasso;
    private boolean inEditMode;
    private TextView referencePatientNameTextView;

    /**
     * Takes only a read listener: image rows report no swipes or edit-mode clicks.
     */
    public MessageImageAdapterDelegate(Context context, int viewType, LayoutInflater inflater, MessageListAdapter.MessageReadListener messageReadListener) {
        super(viewType, inflater);
        this.messageReadListener = messageReadListener;
        this.picasso = Common.getImageLoader(context);
    }

    public void setInEditMode(boolean inEditMode){
        this.inEditMode = inEditMode;
    }

    @Override
    public View getView(final Context context, View convertView, ViewGroup parent, final Message messageItem, int position) {
        View messageView;
        // Reuses a recycled row when one is given, so every state below is set on each bind.
        if (convertView == null) {
            messageView = layoutInflater.inflate(R.layout.adapter_new_message_image, parent, false);
        } else {
            messageView = convertView;
        }

        CheckBox checkBox = (CheckBox) messageView.findViewById(R.id.message_list_check_box);
        // Visibility follows edit mode and the checked state follows isMarkedForReading, both
        // rewritten for recycled rows.
        if (this.inEditMode == true) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (messageItem.isMarkedForReading()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        ImageView senderImageView = (ImageView) messageView.findViewById(R.id.adapterMessageSenderImage);
        TextView senderNameTextView = (TextView) messageView.findViewById(R.id.adapterMessageSenderName);
        Fonts.setFont(context, senderNameTextView, 1);
        // Rebound each bind so setRefrencePatientName writes into this row's label.
        referencePatientNameTextView = (TextView) messageView.findViewById(R.id.adapterMessageReferencePatientName);
        Fonts.getSharedFontsManager();
        Fonts.setFont(context, referencePatientNameTextView, 1);
        TextView timeTextView = (TextView) messageView.findViewById(R.id.adapterMessageTime);
        ImageView attachmentImageImageView = (ImageView) messageView.findViewById(R.id.adapterMessageListAttachmentImage);

        // "%2s" pads the last name to two characters, so last name "X" after "Ann" renders as "Ann
        // X".
        senderNameTextView.setText(String.format("%s %2s", this.getFirstName(messageItem), this.getLastName(messageItem)));

        View nonPatientMessageView = messageView.findViewById(R.id.adapter_view_non_patient_message);
        if (messageItem.isFromPatient()) {
            // INVISIBLE keeps the block's space, so patient rows keep the same layout height as
            // therapist rows.
            nonPatientMessageView.setVisibility(View.INVISIBLE);
        } else {
            nonPatientMessageView.setVisibility(View.VISIBLE);
            setRefrencePatientName(messageItem);
        }


        timeTextView.setText(this.formatTimeForMessage(messageItem.getTimestamp()));

        String senderThumbnailUrl = getThumbnailUrl(messageItem);
        picasso.load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(senderThumbnailUrl))
                .transform(circularImageTransformation).fit().placeholder(R.drawable.ic_user_placeholder).into(senderImageView);

        // Only the first image is shown, so getImageUrls needs at least one entry. The variable is
        // final so the click listener below can capture it.
        final String imageUrl = "https:" + ThumbnailUrlGenerator.generateUrlForPicasso(messageItem.getImageUrls()[0]);
        // If loading fails, the view shows the error drawable instead of the image.
        picasso.load(imageUrl).error(R.drawable.running_man_gray).into(attachmentImageImageView);
        // A new listener is attached on every bind so that a recycled view opens its current
        // message's image.
        attachmentImageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent imageIntent = new Intent(context, ViewImageActivity.class);
                imageIntent.putExtra("image", imageUrl);
                context.startActivity(imageIntent);
            }
        });

        // Shown only while the message is in its reading state; the listener is rebound on each
        // bind so it captures this row's message.
        final Button markAsReadButton = (Button) messageView.findViewById(R.id.readImageMsgButton);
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
     * With a non-empty patient id, shows "(re: First  Last)"; with no id, hides the label. The
     * patient lookup happens only when the id is present.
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
     * Acknowledges the message by episode-of-care and message id. Only a completion with error
     * code 0 notifies messageReadListener.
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
     * This override and the four after it only forward to the base class.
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
