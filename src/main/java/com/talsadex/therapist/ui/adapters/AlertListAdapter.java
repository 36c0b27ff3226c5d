/*
 * Binds a list of alerts to rows and turns raw touches on each row into swipes and taps. A
 * horizontal move beyond a density-scaled threshold sets or clears the alert's swiped-for-deletion
 * flag, which reveals or hides a delete button that reports to the acknowledge listener. A shorter
 * touch either toggles the row's checkbox in edit mode, reporting the change to the delete
 * listener, or passes the alert to the tap listener. Row state lives on the Alert objects and each
 * bind redraws from them. Each row's view id holds its position so the touch listener can find its
 * alert.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.manager.PushNotificationManager;
import com.talsadex.therapist.manager.UsageDataManager;
import com.talsadex.therapist.model.Alert;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.utility.Fonts;

import java.util.List;

public class AlertListAdapter extends BaseAdapter {

    private Context adapterContext;

    private List<Alert> alerts;
    private AlertTapListener alertTapListener;
    private DeleteAlertListener deleteAlertListener;
    private AlertAcknowledgeListener alertAcknowledgeListener;
    private boolean inEditMode;

    public AlertListAdapter(Context context, List<Alert> alertList, AlertTapListener tapListener,
                            DeleteAlertListener deleteAlertListener, AlertAcknowledgeListener acknowledgeListener) {

        adapterContext = context;
        alerts = alertList;
        this.alertTapListener = tapListener;
        this.deleteAlertListener = deleteAlertListener;
        alertAcknowledgeListener = acknowledgeListener;

        // Converts 50 dp to pixels using densityDpi/160 and rounds by adding 0.5. At densityDpi
        // 480 this is 50 * 3 + 0.5, which truncates to 150 px.
        REL_SWIPE_MIN_DISTANCE = (int)(50.0f * context.getResources().getDisplayMetrics().densityDpi / 160.0f + 0.5);
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Redraws every row so the checkboxes appear or disappear at once.
     */
    public void setInEditMode(boolean isInEditMode) {
        this.inEditMode = isInEditMode;
        notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying, so the caller must call notifyDataSetChanged for the rows
     * to refresh.
     */
    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return alerts == null ? 0 : alerts.size();
    }

    @Override
    public Object getItem(int position) {
        return alerts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Alert alert = (Alert) getItem(position);
        final AlertViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.listview_row_alerts, parent, false);

            //Doing this for performance gain
            holder = new AlertViewHolder();
            holder.alertHeading = (TextView) convertView.findViewById(R.id.alerts_heading_textView);
            holder.alertMessage = (TextView) convertView.findViewById(R.id.alerts_message_textView);
            holder.alertTime = (TextView) convertView.findViewById(R.id.alerts_time_textView);
            holder.alertMoreInfo = (TextView) convertView.findViewById(R.id.alerts_more_info_textView);
            holder.alertStatusImage = convertView.findViewById(R.id.alerts_message_unread_view);
            holder.deleteButton = (Button) convertView.findViewById(R.id.alert_delete_Button);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.alerts_list_check_box);

            convertView.setTag(holder);
        }else {
            holder = (AlertViewHolder) convertView.getTag();
        }

        // A recycled view gets the current position on each bind, and the touch listener reads it
        // back to find its alert.
        convertView.setId(position);

        convertView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                int id = v.getId();

                switch (event.getAction()) {
                    // Consuming ACTION_DOWN is needed to receive the matching ACTION_UP of the
                    // same gesture.
                    case MotionEvent.ACTION_DOWN: {
                        mDownX = event.getX();
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        mUpX = event.getX();
                        // mDownX and mUpX are fields shared by all rows and hold the gesture
                        // currently in progress.
                        float deltaX = mDownX - mUpX;
                        // Example with a 150 px threshold: down at 400 and up at 200 gives deltaX
                        // 200, a left swipe that shows the delete button. An up at 300 gives 100,
                        // which is treated as a tap.
                        if (Math.abs(deltaX) > REL_SWIPE_MIN_DISTANCE) {

                            if (mUpX - mDownX < 0) {
                                onSwipeItem(false, id); // swipe left
                            } else if (mUpX - mDownX > 0) {
                                onSwipeItem(true, id); // swipe right
                            }
                        } else {
                            // Taps toggle the checkbox by hand here because this listener consumes
                            // the event.
                            if(isInEditMode())
                            {
                                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                                markAlert(holder.checkBox.isChecked(), id);
                            }
                            else {
                                alertTapListener.onAlertClicked(alerts.get(id));
                            }

                        }
                        return true;
                    }
                }
                return false;
            }
        });

            holder.alertHeading.setText(alert.getHeading());
            holder.alertMessage.setText(alert.getMessage());

            // issued must parse as a long, or NumberFormatException is thrown. Alerts issued at or
            // after the last viewed time keep the unread marker, and only strictly older ones hide
            // it.
            long alertCreationTime = Long.parseLong(alert.getIssued());
            long lastUpdate = UsageDataManager.getSharedInstance().getAlertsLastViewedTime();

            holder.alertTime.setText(Common.formatTimeStamp(alertCreationTime));

            if(lastUpdate > alertCreationTime){
                holder.alertStatusImage.setVisibility(View.GONE);
            }else{
                holder.alertStatusImage.setVisibility(View.VISIBLE);
            }

            // Visibility is set in both directions because a recycled row still carries the
            // previous alert's state.
            if(alert.isSwipedForDeletion()){
                holder.deleteButton.setVisibility(View.VISIBLE);
            }else{
                holder.deleteButton.setVisibility(View.GONE);
            }

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The delete button reports through the acknowledge listener, not the delete
                    // listener.
                    acknowledgeAlert(alert);
                }
            });

        if(inEditMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // The checkbox follows the alert's own flag, so a recycled row does not keep another
        // alert's check.
        if(alert.isMarkedForDeletion())
        {
            holder.checkBox.setChecked(true);
        }
        else {
            holder.checkBox.setChecked(false);
        }

        // The more-info label shows only when the alert's data map holds the external or the
        // resource action value among its values.
        if(alert.getData()!=null)
        {
            if(alert.getData().containsValue(PushNotificationManager.NotificationAction.ACTION.getExternal()) ||
                alert.getData().containsValue(PushNotificationManager.NotificationAction.ACTION.getResource()))
            {
                holder.alertMoreInfo.setVisibility(View.VISIBLE);
            }
            else {
                holder.alertMoreInfo.setVisibility(View.GONE);
            }
        }
        else {
            holder.alertMoreInfo.setVisibility(View.GONE);
        }

        // Fonts are applied on every bind, recycled rows included.
        Fonts.setFont(adapterContext, holder.alertHeading, 1);
        Fonts.setFont(adapterContext, holder.alertMessage, 1);
        Fonts.setFont(adapterContext, holder.alertTime, 2);
        Fonts.setFont(adapterContext, holder.alertMoreInfo, 2);


        return convertView;
    }


    float mDownX;
    float mUpX;
    private int REL_SWIPE_MIN_DISTANCE;

    public void onSwipeItem(boolean isRightSwipe, int position) {

        // A left swipe marks the alert so its delete button shows, and a right swipe hides the
        // button again. The whole list then redraws.
        Alert alert = (Alert) getItem(position);

        if(isRightSwipe) {
            alert.setSwipedForDeletion(false);
        }else{
            alert.setSwipedForDeletion(true);
        }

        notifyDataSetChanged();
    }

    private void acknowledgeAlert(Alert alert){
        alertAcknowledgeListener.onAlertAcknowledgeClicked(alert);
    }


    /**
     * Does nothing without a delete listener and leaves the alert's flag as it was, so the next
     * bind resets the checkbox from that flag.
     */
    private void markAlert(boolean isChecked, int position){

        if(deleteAlertListener != null){
            if(position >= alerts.size()){
                //There might be no data if an alert was just deleted, so return.
                return;
            }
            Alert alert = (Alert) getItem(position);
            alert.setMarkedForDeletion(isChecked);
            if(isChecked){
                deleteAlertListener.onAlertMarkedForDeletion(alert);
            }else{
                deleteAlertListener.onAlertUnmarkedForDeletion(alert);
            }
        }
    }

    public interface AlertTapListener {
        void onAlertClicked(Alert alert);
    }

    public interface DeleteAlertListener{
        void onAlertMarkedForDeletion(Alert alert);
        void onAlertUnmarkedForDeletion(Alert alert);
    }

    public interface AlertAcknowledgeListener{
        void onAlertAcknowledgeClicked(Alert alert);
    }

    /**
     * Kept in each row's tag, so the lookups happen once per inflated row.
     */
    private class AlertViewHolder{
        TextView alertHeading;
        TextView alertMessage;
        TextView alertTime;
        private Button deleteButton;
        TextView alertMoreInfo;
        View alertStatusImage;
        private CheckBox checkBox;

    }
}
