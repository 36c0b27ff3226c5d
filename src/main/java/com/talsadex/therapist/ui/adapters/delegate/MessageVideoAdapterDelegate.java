/*
 * Builds and binds one list row for a video message. It inflates or reuses a row view, fills in
 * the sender's name, the time and a circular avatar, and wires two click actions. Tapping the
 * video thumbnail opens ViewVideoActivity with the first video URL and the message id. Tapping the
 * read button acknowledges the message through MessageManager and, on success, reports it to the
 * MessageReadListener given at construction. The reference patient name view is kept in a field
 * that getView assigns before setRefrencePatientName writes to it.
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
import com.talsadex.therapist.ui.activity.ViewVideoActivity;
import com.talsadex.therapist.ui.adapters.MessageListAdapter;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.squareup.picasso.Picasso;

public class MessageVideoAdapterDelegate extends ListViewAdapterDelegate {
    /**
     * Read on each getView call, so changing it only affects rows bound afterwards; the list must
     * be redrawn for existing checkboxes to appear or disappear.
     */
    private boolean inEditMode;
    private Picasso picasso;
    /**
     * Shared across rows: it holds the view of the most recently bound row, so
     * setRefrencePatientName must only run after getView has set it for that same row.
     */
    private TextView referencePatientNameTextView;
    private MessageListAdapter.MessageReadListener messageReadListener;


    public MessageVideoAdapterDelegate(Context context, int viewType, LayoutInflater layoutInflater, MessageListAdapter.MessageReadListener messageReadListener) {
        super(viewType, layoutInflater);
        this.messageReadListener = messageReadListener;
        // The image loader is fetched once here and reused for every row's avatar.
        picasso = Common.getImageLoader(context);
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    @Override
    public View getView(final Context context, View convertView, ViewGroup parent, final Message message, int position) {
        // Reuses a recycled row when the list supplies one; otherwise it inflates without
        // attaching, leaving attachment to the list.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_new_message_video, parent, false);
        }

        CheckBox checkBoxOnMessage = (CheckBox) convertView.findViewById(R.id.message_list_check_box);
        // Visibility and checked state are both set explicitly in each branch because a recycled
        // row still carries the values of the message it showed before.
        if (inEditMode) {
            checkBoxOnMessage.setVisibility(View.VISIBLE);
        } else {
            checkBoxOnMessage.setVisibility(View.GONE);
        }

        if (message.isMarkedForReading()) {
            checkBoxOnMessage.setChecked(true);
        } else {
            checkBoxOnMessage.setChecked(false);
        }

        ImageView senderImageView = (ImageView) convertView.findViewById(R.id.adapterMessageSenderImage);
        TextView senderNameTextView = (TextView) convertView.findViewById(R.id.adapterMessageSenderName);
        Fonts.setFont(context, senderNameTextView, 1);

        referencePatientNameTextView = (TextView) convertView.findViewById(R.id.adapterMessageReferencePatientName);
        Fonts.getSharedFontsManager();
        Fonts.setFont(context, referencePatientNameTextView, 1);

        TextView messageTimeTextView = (TextView) convertView.findViewById(R.id.adapterMessageTime);
        ImageView attachedVideoThumbnailImageView = (ImageView) convertView.findViewById(R.id.adapterMessageListAttachmentVideo);

        // %2s pads the last name to at least two characters, so first name "Ann" and last name "A"
        // give "Ann  A".
        senderNameTextView.setText(String.format("%s %2s", getFirstName(message), getLastName(message)));
        messageTimeTextView.setText(formatTimeForMessage(message.getTimestamp()));

        String profilePhotoUrl = getThumbnailUrl(message);
        // Prefixes the scheme to the generated thumbnail address, shows the placeholder while
        // loading and crops the result with the inherited circularImageTransformation.
        picasso.load("https:" + ThumbnailUrlGenerator.generateUrlForPicasso(profilePhotoUrl))
                .transform(circularImageTransformation)
                .fit()
                .placeholder(R.drawable.ic_user_placeholder)
                .into(senderImageView);


        // Only the first video URL is used, and the message must carry at least one or the
        // indexing throws before the row is returned. It is computed outside the listener so a
        // click uses the value bound to this row.
        final String videoUrl = "https:" + ThumbnailUrlGenerator.generateUrl(message.getVideoUrls()[0]);

        // A new listener replaces the previous one on each bind, so a recycled row never opens the
        // prior message's video.
        attachedVideoThumbnailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewVideoActivityIntent = new Intent(context, ViewVideoActivity.class);
                viewVideoActivityIntent.putExtra("video", videoUrl);
                viewVideoActivityIntent.putExtra("messageId", message.getMessageId());
                context.startActivity(viewVideoActivityIntent);
            }
        });


        View linearLayout = convertView.findViewById(R.id.adapter_view_non_patient_message);
        // INVISIBLE, unlike GONE, keeps the block's space in the layout. Only non-patient messages
        // get the reference patient line.
        if (message.isFromPatient()) {
            linearLayout.setVisibility(View.INVISIBLE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            setRefrencePatientName(message);
        }

        Button readButton = (Button) convertView.findViewById(R.id.readVideoMsgButton);
        // The read button shows only while the message reports isReading, but its listener is
        // replaced on every bind either way.
        if (message.isReading()) {
            readButton.setVisibility(View.VISIBLE);
        } else {
            readButton.setVisibility(View.GONE);
        }
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markMsgRead(message);
            }
        });
        return convertView;
    }

    private void setRefrencePatientName(Message message) {
        String patientReferencedName = "";
        // A null or empty patient id hides the line; otherwise it reads, for example, "(re: Ann
        // A)", with the same two-character padding on the last name.
        if (message.getPatientId() != null && !message.getPatientId().isEmpty()) {
            patientReferencedName = String.format("(re: %s %2s)", getReferencePatientFirstName(message), getReferencePatientLastName(message));
            referencePatientNameTextView.setVisibility(View.VISIBLE);
            referencePatientNameTextView.setText(patientReferencedName);
        } else {
            referencePatientNameTextView.setVisibility(View.GONE);
        }
    }

    private void markMsgRead(final Message message) {
        MessageManager.getSharedInstance().acknowlegeMsgWithId(message.getEpisodeOfCareId(), message.getMessageId(), new MessageManager.MessageManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                // Only error code 0 counts as success; any other code leaves the message
                // unreported, and nothing retries here.
                if (error.getErrorCode() == 0) {
                    messageReadListener.onMessageRead(message);
                }
            }
        });

    }

    /**
     * These overrides only forward to the parent, so name, avatar and reference-patient lookups
     * behave exactly as in ListViewAdapterDelegate.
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
