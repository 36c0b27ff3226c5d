/*
 * Runs a clinic fetch as an AsyncTask. A progress dialog is shown on the UI thread before the
 * background step; afterwards the dialog is dismissed and the returned clinic list is handed to an
 * optional listener.
 */
package com.talsadex.therapist.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.ui.customview.CustomProgressDialog;

import java.util.List;

public class FetchClinicsTask extends AsyncTask<Void, Void, List<Clinic>> {


    private Context context;
    private FetchClinicListener fetchClinicListener;
    private ProgressDialog progressDialog;

    public FetchClinicsTask(Context context, FetchClinicListener fetchClinicListener) {

        this.context = context;
        this.fetchClinicListener = fetchClinicListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = CustomProgressDialog.init(context);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(List<Clinic> clinics) {
        // The dialog is dismissed before the callback runs. The field is always set by this point,
        // because AsyncTask runs onPreExecute first.
        progressDialog.dismiss();
        if (fetchClinicListener != null)
            fetchClinicListener.onDone(clinics);
    }

    @Override
    protected List<Clinic> doInBackground(Void... voids) {
        return null;
    }

    public interface FetchClinicListener {
        public void onDone(List<Clinic> clinicList);
    }
}
