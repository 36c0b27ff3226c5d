/*
 * Signs a therapist in through a web service, stores the returned person, therapist and clinic
 * records in local repositories, and then prepares other managers for that user.
 * registerIHHTherapist drives the flow. Its completion callback saves data, updates the user
 * session, and initialises per-person settings, usage and login data. It then registers the push
 * token and requests the alert count before reporting to the caller. A separate call sends a
 * forgot-password request, and the last username is kept in shared preferences.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Clinic;
import com.talsadex.therapist.model.Person;
import com.talsadex.therapist.model.Session;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.model.Therapist;
import com.talsadex.therapist.repository.ClinicGroupResourceRepository;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.PersonRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.webservice.ForgotPasswordWebService;
import com.talsadex.therapist.webservice.SignInWebService;
import com.talsadex.therapist.webservice.request.ForgotPasswordRequest;
import com.talsadex.therapist.webservice.request.SignInRequest;

import java.util.HashMap;

public class SignInManager {

    public static final String DEBUG_TAG = "SignInManager";
    /**
     * Set on the first getSharedInstance call. resetManager clears it, so the next call builds
     * fresh repositories.
     */
    private static SignInManager sharedInstance;
    private Context context;
    private PersonRepository personRepository = new PersonRepository();
    private ClinicRepository clinicRepository = new ClinicRepository();
    private TherapistRepository therapistRepository = new TherapistRepository();
    private TagResourceRepository tagResourceRepository = new TagResourceRepository();
    private ClinicGroupResourceRepository clinicGroupResourceRepository = new ClinicGroupResourceRepository();

    public static SignInManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SignInManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
        }

        return sharedInstance;
    }

    public static void resetManager() {
        sharedInstance = null;
    }

    public void registerIHHTherapist(final String username, final String password,
                                     final SignInManagerListener signInManagerListener) {
        // Every sign-in is sent with contextType=clinic as a query parameter.
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("contextType", "clinic");

        SignInRequest signInRequest = new SignInRequest(username, password);
        SignInWebService signInWebService = new SignInWebService(signInRequest, queryParams,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object object, AppError appError) {

                        // The cast happens before the error code is read; a null object yields a
                        // null session.
                        Session session = (Session) object;

                        // Three outcomes reach the listener. A non-zero error code is passed
                        // through unchanged. A null session with code 0 becomes
                        // WEBSERVICE_ERROR_UNEXPECTED with an empty message. A non-null session
                        // runs the save-and-initialise steps below.
                        if (appError.getErrorCode() == 0) {
                            if (session != null) {
                                if (appError.getErrorCode() != 0) {
                                    if (signInManagerListener != null) {
                                        signInManagerListener.onCompletion(object, session.getError());
                                    }
                                } else {
                                    //Save details in DB.
                                    if (savePersonDetails(session.getPerson()))
                                        Log.d(DEBUG_TAG, "saved person in DB");

                                    // savePersonDetails has already cleared the therapists list on
                                    // session.getPerson(), so the session handed over below
                                    // carries a Person with no therapists list.
                                    // session.getPerson() must be non-null from here on, because
                                    // each step dereferences it.
                                    UserSessionManager.getSharedUserSessionManager().saveCredentials(username, password);

                                    UserSessionManager.getSharedUserSessionManager().updateWithSession(session);

                                    // The three data managers are each keyed by the signed-in
                                    // person's id, read from the same session.
                                    UserAppSettingsManager.getSharedInstance().initUserSettings(session.getPerson().getPersonId());

                                    UsageDataManager.getSharedInstance().initUsageData(session.getPerson().getPersonId());

                                    UserLoginDataManager.getSharedInstance().initUserLoginData(session.getPerson().getPersonId());

                                    // The restriction flag comes from the session type returned at
                                    // sign-in.
                                    UserLoginDataManager.getSharedInstance().setIsRestricted(session.getSessionType());

                                    // Fetching and storing firebase token in server
                                    PushNotificationManager.getSharedInstance().fetchFirebaseToken(new PushNotificationManager.FetchFirebaseTokenListener() {
                                        @Override
                                        public void onCompletion(String token, AppError error) {
                                            // Only a non-null, non-empty token is sent to the
                                            // server. The sign-in listener call below does not
                                            // depend on this callback.
                                            if (token != null && !token.equals(""))
                                                PushNotificationManager.getSharedInstance().sendRegistrationTokenToServer(token);
                                        }
                                    });

                                    //Fetch new alerts count.
                                    AlertManager.getSharedInstance().getNewAlertsCount();

                                    // The caller learns of success only after all of the local
                                    // setup calls above have been issued.
                                    if (signInManagerListener != null) {
                                        signInManagerListener.onCompletion(object, appError);
                                    }
                                }
                            } else {
                                if (signInManagerListener != null)
                                    signInManagerListener.onCompletion(object, new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, ""));
                            }
                        } else {
                            if (signInManagerListener != null)
                                signInManagerListener.onCompletion(object, appError);
                        }
                    }
                });
        signInWebService.execute();
    }

    /**
     * Saves each nested therapist first. It then clears the person's therapists list so the person
     * record is stored without it, and returns only the person save result.
     */
    private boolean savePersonDetails(Person person) {
        if (person.getTherapists() != null && person.getTherapists().size() > 0) {
            for (Therapist therapist : person.getTherapists()) {
                saveTherapist(therapist);
            }
        }

        person.setTherapists(null);

        return savePerson(person);
    }

    /**
     * Copies the nested person and clinic ids into personId and clinicId before saving. It also
     * clears the nested person's own therapists list. The result of savePerson is ignored; only
     * the therapist save decides the return value.
     */
    private boolean saveTherapist(Therapist therapist) {
        if (therapist.getPerson() != null) {
            therapist.setPersonId(therapist.getPerson().getPersonId());
            therapist.getPerson().setTherapists(null);
            savePerson(therapist.getPerson());
        }

        if (therapist.getClinic() != null) {
            therapist.setClinicId(therapist.getClinic().getId());
            saveClinic(therapist.getClinic());
        }

        return therapistRepository.saveTherapist(therapist);
    }

    public void forgotPassword(final String email, final SignInManagerListener signInManagerListener) {
        // The request always carries the fixed type "therapist" alongside the email.
        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(email, "therapist");

        ForgotPasswordWebService forgotPasswordWebService = new ForgotPasswordWebService(forgotPasswordRequest, new WebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                // The result and error are forwarded unchanged and nothing is stored.
                if (signInManagerListener != null)
                    signInManagerListener.onCompletion(object, appError);
            }
        });

        forgotPasswordWebService.execute();
    }

    private boolean savePerson(Person person) {
        return personRepository.savePerson(person);
    }

    /**
     * Tags and the clinic group resource are saved before the clinic itself. A null or empty tag
     * list is skipped.
     */
    private void saveClinic(Clinic clinic) {
        //save tags...
        if (clinic.getTags() != null && clinic.getTags().size() > 0) {
            for (TagResource tagResource : clinic.getTags()) {
                tagResourceRepository.saveTagResource(tagResource);
            }
        }

        if (clinic.getClinicGroupResource() != null) {
            clinicGroupResourceRepository.saveClinicGroupResource(clinic.getClinicGroupResource());
        }

        clinicRepository.saveClinic(clinic);
    }

    public String getLastUsername() {
        // Reads the preferences file "IHH_User_Detail", key "user_name". Returns an empty string
        // when nothing has been saved.
        SharedPreferences preferences = context.getSharedPreferences("IHH_User_Detail", Context.MODE_PRIVATE);
        String userName = preferences.getString("user_name", "");

        return userName;
    }

    public void setUsername(String username) {
        SharedPreferences preferences = context.getSharedPreferences("IHH_User_Detail", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_name", username);
        // commit writes synchronously on the calling thread; its success flag is ignored.
        editor.commit();
    }


    /**
     * Called once per request with the raw response object and an AppError, where code 0 means
     * success.
     */
    public interface SignInManagerListener {
        void onCompletion(Object object, AppError appError);
    }
}
