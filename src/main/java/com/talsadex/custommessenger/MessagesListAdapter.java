/*
 * Renders a sectioned chat list of left-user and right-user message rows under per-section
 * headers, reading everything from a list of sections that each hold MessageObject rows. The
 * adapter depends on its Context being a MessageViewActivity, which supplies header views,
 * backgrounds, profile images, optional custom row subviews and the handling of read-status taps.
 * For each row, getRowView inflates or reuses a left or right row layout and caches its child
 * views in a holder. It then styles the row, decides whether to show the sender's name, and
 * finally fills the container with either the activity's custom subview or a default layout chosen
 * by message type.
 */
package com.talsadex.custommessenger;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsadex.custommessenger.customeview.SectionHeaderListView.SectionHeaderBaseAdapter;

import java.util.ArrayList;

public class MessagesListAdapter extends SectionHeaderBaseAdapter {

    private static final String DEBUG_TAG = "MessagesListAdapter";
    /**
     * Value returned unchanged by getHeightForHeaderView for every section header.
     */
    private int height;
    private Context context;
    /**
     * Outer index is the section, and each section's getMessageObjectArrayList is indexed by row;
     * all lookups below use this (section, row) pair.
     */
    private ArrayList<MessageListSectionObject> messagesObjectArrayList;

    public MessagesListAdapter(Context c, ArrayList<MessageListSectionObject> messagesObjectArrayList, int height) {
        super();
        this.context = c;
        this.messagesObjectArrayList = messagesObjectArrayList;
        this.height = height;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes the caller makes to it
     * show up after the next notifyDataSetChanged.
     */
    public void updateMessagesList(ArrayList<MessageListSectionObject> messagesObjectArrayList) {
        this.messagesObjectArrayList = messagesObjectArrayList;
        notifyDataSetChanged();
    }

    @Override
    public int numberOfRowsInSection(int sectionIndex) {
        // An empty section list yields zero rows for any index instead of failing on the get
        // below.
        if (messagesObjectArrayList.size() == 0)
            return 0;
        else
            return messagesObjectArrayList.get(sectionIndex).getMessageObjectArrayList().size();
    }

    @Override
    public int getRowViewType(int section, int row) {
        int viewType = 0;

        // Type codes run in left/right pairs per message type, for example an image message gives
        // 3 for a left user and 4 for a right user; an unmatched type keeps 0.
        MessageObject messageObject = (MessageObject) messagesObjectArrayList.get(section).getMessageObjectArrayList().get(row);
        switch (messageObject.getMessageType()) {
            case MessageTypeString:
                viewType = messageObject.getIsLeftUser() ? 1 : 2;
                break;
            case MessageTypeImage:
                viewType = messageObject.getIsLeftUser() ? 3 : 4;
                break;
            case MessageTypeAudio:
                viewType = messageObject.getIsLeftUser() ? 5 : 6;
                break;
            case MessageTypeVideo:
                viewType = messageObject.getIsLeftUser() ? 7 : 8;
                break;
            case MessageTypePDF:
                viewType = messageObject.getIsLeftUser() ? 9 : 10;
                break;
        }

        return viewType;
    }

    @Override
    public int getRowViewTypeCount() {
        return 10;
    }

    @Override
    public int getHeightForHeaderView() {
        return height;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        View dateView;

        //check if there is non zero size messagesObjectArrayList before accessing index from it
        if (messagesObjectArrayList != null && messagesObjectArrayList.size() > 0) {
            // Cast requires the context to be a MessageViewActivity; the activity builds the
            // header view for this section.
            dateView = ((MessageViewActivity) this.context).getListViewHeader(section);
        } else {
            // With no sections, an empty placeholder layout is inflated as the header instead.
            dateView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_message_empty, parent, false);
        }

        return dateView;
    }

    @Override
    public int numberOfSections() {
        return messagesObjectArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {

        final MessageObject message = (MessageObject) messagesObjectArrayList.get(section).getMessageObjectArrayList().get(row);
        // A fresh holder is only kept for newly inflated rows; reused rows replace it with the
        // holder stored in their tag.
        MessageItemViewHolder holder = new MessageItemViewHolder();

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (message.getIsLeftUser()) {
                convertView = inflater.inflate(R.layout.message_item_left, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.message_item_right, parent, false);
            }

            holder.chatContainerView = (LinearLayout) convertView.findViewById(R.id.chat_item_container);
            holder.chatThumbnail = (CircularImageView) convertView.findViewById(R.id.chat_item_profile_image);
            holder.chatReadStatus = (ImageView) convertView.findViewById(R.id.message_tick);
            holder.chatUsername = (TextView) convertView.findViewById(R.id.chat_item_label_username);

            // Caching the holder in the tag lets later binds skip the findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (MessageItemViewHolder) convertView.getTag();
        }

        // Backgrounds are applied only when the activity's shouldSetCustomWidgetBackgrounds flag
        // is set; otherwise the layout's own backgrounds remain.
        if (((MessageViewActivity) context).shouldSetCustomWidgetBackgrounds) {
            if (message.getIsLeftUser()) {
                convertView.setBackgroundResource(((MessageViewActivity) context).getBackgroundImageForLeftUserRow());
                holder.chatContainerView.setBackgroundResource(((MessageViewActivity) context).getMessageContainerImageForLeftUser(message.isSystem()));
            } else {
                convertView.setBackgroundResource(((MessageViewActivity) context).getBackgroundImageForRightUserRow());
                //true for media messages, i.e. neither text nor PDF
                boolean isMediaMessage = !(message.getMessageType().equals(MessageObject.MessageType.MessageTypeString) || message.getMessageType().equals(MessageObject.MessageType.MessageTypePDF));
                // For example, an image, audio or video message from the right user passes true,
                // while a text or PDF message passes false.
                holder.chatContainerView.setBackgroundResource(((MessageViewActivity) context).getMessageContainerImageForRightUser(isMediaMessage, message.isSystem()));
            }
        }


        // Sender names are only managed for left-user rows, and a name is hidden when it repeats
        // the sender of the row directly above.
        if (message.getIsLeftUser()) {
            //if there is previous message from this section then check sender id, if sender id is same as current row, do not display username
            if (row > 0) {
                MessageObject previousMessage = (MessageObject) messagesObjectArrayList.get(section).getMessageObjectArrayList().get(row - 1);
                if (previousMessage.getMessageSenderId().equals(message.getMessageSenderId())) {
                    holder.chatUsername.setVisibility(View.GONE);
                } else {
                    holder.chatUsername.setVisibility(View.VISIBLE);
                    holder.chatUsername.setText(message.getMessageSenderName());
                }
            } else if (row == 0) {
                //if this is first message row for a section then either check for previous row for previous section if its system message else always display username
                if (message.isSystem()) {
                    //this is first row for this section then check username with previous row of previous section
                    if (section > 0) {
                        // Compares with the last row of the previous section, so that section must
                        // hold at least one row; in section 0 a first-row system message leaves
                        // the name's visibility and text as the inflated or reused view had them.
                        MessageObject previousMessage = (MessageObject) messagesObjectArrayList.get(section - 1).getMessageObjectArrayList().get(messagesObjectArrayList.get(section - 1).getMessageObjectArrayList().size() - 1);
                        if (previousMessage.getMessageSenderId().equals(message.getMessageSenderId())) {
                            holder.chatUsername.setVisibility(View.GONE);
                        } else {
                            holder.chatUsername.setVisibility(View.VISIBLE);
                            holder.chatUsername.setText(message.getMessageSenderName());
                        }
                    }

                } else {
                    holder.chatUsername.setVisibility(View.VISIBLE);
                    holder.chatUsername.setText(message.getMessageSenderName());
                }
            }
        }

        if (message.getIsLeftUser()) {
            // The tick image shows only while getMessageStatus is false; a true status clears the
            // image.
            holder.chatReadStatus.setImageDrawable(message.getMessageStatus().booleanValue() ? null : context.getResources().getDrawable(R.drawable.patient_messages_icon_green_tick));
        }

        //set read status of message
        holder.chatReadStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the inverted status with the message id to the activity, which performs
                // the change; the adapter does not alter the message itself.
                boolean status = !message.getMessageStatus();
                ((MessageViewActivity) context).setMessageReadOrUnread(status, message.getMessageId());
            }
        });

        ((MessageViewActivity) context).setProfileImageForMessage(holder.chatThumbnail, section, row);

        //plug custom view for RowItem from sub class here if it is set
        View mChatItemContainerView = ((MessageViewActivity) context).getCustomRowSubviewFor(section, row, holder.chatContainerView);
        //if null then use default
        if (mChatItemContainerView == null) {

            // A null custom subview from the activity means this default branch fills the
            // container; the adapter does not add a non-null result to the container itself.
            Log.d(DEBUG_TAG, "Using default chat subviews.");

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (message.getMessageType()) {
                case MessageTypeString:
                    mChatItemContainerView = inflater.inflate(R.layout.message_sub_view_string, null);
                    break;
                case MessageTypeImage:
                    mChatItemContainerView = inflater.inflate(R.layout.message_sub_view_image, null);
                    break;
                case MessageTypeAudio:
                    mChatItemContainerView = inflater.inflate(R.layout.message_sub_view_audio, null);
                    break;
                case MessageTypeVideo:
                    mChatItemContainerView = inflater.inflate(R.layout.message_sub_view_video, null);
                    break;
                case MessageTypePDF:
                    mChatItemContainerView = inflater.inflate(R.layout.message_sub_view_pdf, null);
                    break;
            }

            // Clearing first removes the subview left from a previous bind of a reused row, so
            // each row holds exactly one default subview.
            holder.chatContainerView.removeAllViews();
            holder.chatContainerView.addView(mChatItemContainerView);
        }

        return convertView;
    }

    /**
     * Holds the row's looked-up child views so they can be reached from the view's tag on reuse.
     */
    public class MessageItemViewHolder {
        LinearLayout chatContainerView;
        CircularImageView chatThumbnail;
        TextView chatUsername;
        ImageView chatReadStatus;
    }
}
