/*
 * Base class for the message row renderers. It stores the view type, the inflater and one circular
 * avatar transformation, and gives subclasses helpers they call while binding a row. The helpers
 * produce a relative time label, the sender's first and last name, the referenced patient's names
 * looked up through PatientsManager, and the sender's thumbnail URL. For names and thumbnails,
 * isFromPatient decides whether the patient sender or the therapist sender is read.
 */
package com.talsadex.therapist.ui.adapters.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsadex.therapist.manager.PatientsManager;
import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.transformation.CircularImageTransformation;
import com.talsadex.therapist.utility.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class
        ListViewAdapterDelegate {

    private String YESTERDAY = "Yesterday";
    private String TODAY = "Today";
    private static final String MESSAGES_HEADER_DATE_FORMAT_TIME = "hh:mm a";
    /**
     * Returned unchanged by getViewType; AdapterDelegateManager uses it as this delegate's list
     * index.
     */
    private int viewType;
    protected LayoutInflater layoutInflater;
    protected CircularImageTransformation circularImageTransformation;

    public ListViewAdapterDelegate(int viewType, LayoutInflater inflater){
        this.viewType = viewType;
        this.layoutInflater = inflater;
        // One transformation per delegate, reused for every avatar this delegate loads.
        this.circularImageTransformation = new CircularImageTransformation();

    }

    public int getViewType() {
        return viewType;
    }
    public abstract View getView(Context context, View convertView, ViewGroup parent, Message messageItem, int position);

    /**
     * The checks run in order. A day difference of 0 gives the same-day time format and 1 gives
     * "Yesterday". Otherwise, if DateUtil.weeksBetween reports 0, the same-week format is used,
     * and anything older gets the longer format. Because the one-day check comes first, a message
     * from the previous day always shows "Yesterday", even when it falls in the same week.
     */
    protected String formatTimeForMessage(long time){
        Date date = new Date(time);
        Date currentDate = new Date();
        int daysBetween = DateUtil.daysBetween(time, currentDate.getTime());
        if(daysBetween == 0){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateUtil.MESSAGE_TIME_FORMAT_SAME_DAY, Locale.getDefault());
            return simpleDateFormat.format(date);
        } else if(daysBetween == 1){
            return YESTERDAY;
        } else if (DateUtil.weeksBetween(time, currentDate.getTime()) == 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateUtil.MESSAGE_TIME_FORMAT_SAME_WEEK, Locale.getDefault());
            return simpleDateFormat.format(date);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateUtil.MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK, Locale.getDefault());
            return simpleDateFormat.format(date);
        }
    }

    /**
     * A missing sender or a null name gives "", so the row's name format never prints "null".
     * Which sender is read depends on isFromPatient.
     */
    public String getFirstName(Message message){
        if(message.isFromPatient()){
            return message.getPatientSender() == null || message.getPatientSender().getFirstName() == null ?
                    "" : message.getPatientSender().getFirstName();
        } else {
            return message.getTherapistSender() == null || message.getTherapistSender().getFirstName() == null ?
                    "" : message.getTherapistSender().getFirstName();
        }
    }

    public String getLastName(Message message){
        if(message.isFromPatient()){
            return message.getPatientSender() == null || message.getPatientSender().getLastName() == null ?
                    "" : message.getPatientSender().getLastName();
        } else {
            return message.getTherapistSender() == null || message.getTherapistSender().getLastName() == null ?
                    "" : message.getTherapistSender().getLastName();
        }
    }

    /**
     * Looks the patient up in the shared PatientsManager on every call. Callers first check that
     * the message has a non-empty patient id, as setRefrencePatientName does.
     */
    public String getReferencePatientFirstName(Message message){
        return (PatientsManager.getSharedInstance().getPatientById(message.getPatientId()).getFirstName());
    }

    public String getReferencePatientLastName(Message message){
        return (PatientsManager.getSharedInstance().getPatientById(message.getPatientId()).getLastName());
    }

    /**
     * There is no empty-string fallback here, so the chosen sender object must be present.
     */
    public String getThumbnailUrl(Message message){
        return message.isFromPatient() ? message.getPatientSender().getThumbnailUrl() : message.getTherapistSender().getThumbnailUrl();
    }

}
