/*
 * Reads and stores the current clinic id and clinic group resource id in preferences, looks up
 * clinics in the local repository, filters therapists by subscribed clinic and refreshes the
 * current clinic from the server. getClinicDataFromServer sends the stored clinic id. On success
 * saveClinic writes the clinic's tags and group resource to their repositories before the clinic
 * itself, and only then is the listener told. Unlike the other managers this class is not a
 * singleton; each instance is built with a context and its own repositories.
 */
package com.talsadex.therapist.manager;

import android.content.Context;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.repository.ClinicGroupResourceRepository;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.webservice.GetClinicWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClinicManager
{

    /**
     * onComplete follows a successful save; onError covers both a failed request and a success
     * that returned no clinic.
     */
    public interface ClinicFetchListener
    {
        void onComplete();

        void onError(AppError error);
    }

    private ClinicRepository clinicRepository;
    private TagResourceRepository tagResourceRepository;
    private ClinicGroupResourceRepository clinicGroupResourceRepository;
    private TherapistRepository therapistRepository;
    private Context context;

    public ClinicManager(Context context)
    {
        clinicRepository = new ClinicRepository();
        tagResourceRepository = new TagResourceRepository();
        clinicGroupResourceRepository = new ClinicGroupResourceRepository();
        therapistRepository = new TherapistRepository();
        this.context = context;
    }

    public String getCurrentClinicId()
    {
        // Returns the stored value with no default fallback, unlike APIManager's getters; the
        // request methods put it straight into their parameters.
        return PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Current_Clinic");
    }

    public void saveCurrentClinicId(String objectId)
    {
        PreferenceManager.getInstance().saveKeyValue(context, "IHH_Therapist_Current_Clinic", objectId);
    }

    public String getCurrentClinicGroupResourceId()
    {
        return PreferenceManager.getInstance().getValueForKey(context, "IHH_Therapist_Current_Clinic_group_resource");
    }

    public void saveCurrentClinicGroupResourceId(String objectId)
    {
        PreferenceManager.getInstance().saveKeyValue(context, "IHH_Therapist_Current_Clinic_group_resource", objectId);
    }

    public Clinic getClinicById(String objectId)
    {
        // Builds a new ClinicRepository on each call instead of using the field.
        ClinicRepository clinicRepository = new ClinicRepository();
        Clinic clinic = clinicRepository.getClinicById(objectId);
        return clinic;
    }

    public List<Therapist> filterSubscribedClinics(List<Therapist> therapists)
     {
        List<Therapist> therapistList = new ArrayList<>();
        for ( Therapist therapist : therapists)
         {
            // The null checks come first because isSubscribed returns a Boolean that would throw
            // when unboxed if null. For example, therapists whose clinic is null, whose
            // isSubscribed is null and whose isSubscribed is true give a list holding only the
            // third, in input order.
            if (therapist.getClinic() !=null && therapist.getClinic().isSubscribed()!= null && therapist.getClinic().isSubscribed())
            {
                therapistList.add(therapist);
            }
        }
        return therapistList;
    }

    public void getClinicDataFromServer(ClinicFetchListener clinicFetchListener)
    {
        // The listener may be null; each callback path checks it before calling.
        new GetClinicWebService(buildPathParamsWithFilter(), new WebServiceListener()
        {
            @Override
            public void onComplete(Object response, AppError error)
            {
                // Error code zero means the request succeeded; a null clinic is still reported
                // through onError with that same error object, whose code is zero.
                if (error.getErrorCode() == 0)
                {
                    // 1. if response is success
                    Clinic clinic = (Clinic) response;
                    // 2. save the response in db
                    if (clinic != null)
                    {
                        saveClinic(clinic);
                        if (clinicFetchListener != null)
                        {
                            clinicFetchListener.onComplete();
                        }
                    } else
                    {
                        if (clinicFetchListener != null)
                        {
                            clinicFetchListener.onError(error);
                        }
                    }

                } else
                {
                    if (clinicFetchListener != null)
                    {
                        clinicFetchListener.onError(error);
                    }
                }
            }
        }).execute();
    }

    private void saveClinic(Clinic clinic)
    {
        // 1st save the tag resource and clinic group resource
        if (clinic.getTags() != null && clinic.getTags().size() > 0)
        {

            // Tags are saved one by one; a null or empty tag list skips this step.
            for (TagResource tagResource: clinic.getTags())
            {
                tagResourceRepository.saveTagResource(tagResource);
            }
        }

        if (clinic.getClinicGroupResource() != null)
        {
            clinicGroupResourceRepository.saveClinicGroupResource(clinic.getClinicGroupResource());
        }

        // 2. then save the clinic
        clinicRepository.saveClinic(clinic);
    }

    /**
     * Only the clinic id is sent, so the request concerns the clinic saved by saveCurrentClinicId.
     */
    private HashMap<String, String> buildPathParamsWithFilter()
    {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("clinicId", getCurrentClinicId());

        return paramsMap;
    }
}
