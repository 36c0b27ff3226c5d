/*
 * Shows each therapist's clinic name as a single text row and reuses recycled rows. getView treats
 * the whole inflated row as a TextView, so adapter_clinic_list must have a TextView as its root.
 */
package com.talsadex.therapist.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsadex.therapist.R;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.utility.Fonts;

import java.util.List;

public class ClinicListAdapter extends BaseAdapter {

   private List<Therapist> therapists;
    private LayoutInflater layoutInflater;
    private static final int ITEM_TYPE_TITLE = 0;
    private static final int ITEM_TYPE_CLINIC= 1;
    private Context context;

    public ClinicListAdapter(Context context,LayoutInflater layoutInflater, List<Therapist> therapists)
    {
        this.layoutInflater= layoutInflater;
        this.therapists = therapists;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The therapist list must not be null, because it is read here without a check.
        return therapists.size();
    }

    @Override
    public Object getItem(int position) {
        return therapists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {

            // A row is inflated only when none is recycled, but the font and text are set on every
            // bind.
            convertView = layoutInflater.inflate(R.layout.adapter_clinic_list, parent, false);

        }
             TextView clinicName = (TextView)convertView;
            Fonts.getSharedFontsManager();
            Fonts.setFont(context, clinicName, 2);

            Therapist therapist = (Therapist) getItem(position);
            // The name is read through the therapist's clinic, so every therapist here must have
            // one.
            clinicName.setText(therapist.getClinic().getName());

        return convertView;
    }
}
