/*
 * Holds the one exercise being created or edited in the exercise wizard and carries it from
 * default values through media upload to a local save and a server POST or PUT. Most setters and
 * getters forward to that exercise, which getExercise creates with defaults the first time it is
 * needed. Uploads go through ExerciseMediaHelper, and their callbacks report into two maps keyed
 * by file name: one holds upload status with a retry Command, the other holds byte counts for
 * progress. submitExercise and editExercise hold back the request while any tracked upload is
 * pending and set a flag. trackMediaStatus and receiveMediaUploadResult check that flag, then
 * retry failed uploads or send the exercise once nothing is pending. A failure shows at most one
 * alert per manager, after copying captured videos into an album folder.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.R;
import com.talsadex.therapist.command.Command;
import com.talsadex.therapist.listener.MediaUploadProgressListener;
import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.MediaDataUploadTracker;
import com.talsadex.therapist.model.MediaTracker;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.Report;
import com.talsadex.therapist.model.ResistanceItemResource;
import com.talsadex.therapist.model.TagResource;
import com.talsadex.therapist.operation.SaveNewExerciseOperation;
import com.talsadex.therapist.repository.ClinicRepository;
import com.talsadex.therapist.repository.ExerciseRepository;
import com.talsadex.therapist.repository.PatientRepository;
import com.talsadex.therapist.repository.ResistanceItemResourceRepository;
import com.talsadex.therapist.repository.TagResourceRepository;
import com.talsadex.therapist.repository.TherapistRepository;
import com.talsadex.therapist.task.PerformOperationTaskNew;
import com.talsadex.therapist.utility.AlertDelegate;
import com.talsadex.therapist.utility.Common;
import com.talsadex.therapist.webservice.PostExerciseWebService;
import com.talsadex.therapist.webservice.PutExerciseWebService;
import com.talsadex.therapist.webservice.common.ExerciseMediaHelper;
import com.talsadex.therapist.webservice.listener.PutCompleteImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WizardManager {

	/**
	 * Public keys naming the wizard's media items; findKey below maps a still index to one of the
	 * four still keys.
	 */
	public static final String KEY_OVERVIEW_VIDEO = "overviewVideo";
	public static final String KEY_EXERCISE_VIDEO = "exerciseVideo";
	public static final String KEY_STILL_1 = "still1";
	public static final String KEY_STILL_2 = "still2";
	public static final String KEY_STILL_3 = "still3";
	public static final String KEY_STILL_4 = "still4";
	public static final String KEY_ANNOUNCEMENT = "announcement";
	public static final String KEY_EXERCISE = "exercise";
	public static final String KEY_THUMBNAIL = "thumbnail";

	/**
	 * Defaults used by createNewExerciseWithDefaults: a duration-type exercise of 1 set of 10 reps
	 * at 3 seconds per rep.
	 */
	private static final String QUANTITY_TYPE_DURATION = "Duration";
	private static final int SETS = 1;
	private static final int REPS = 10;
	private static final int SECS_PER_REPS = 3;

	/**
	 * Listener saved when a submit or edit is held back for pending media, then handed to
	 * postExercise or putExercise once the uploads settle.
	 */
	private WebServiceListener postExerciseListener;
	private Context context;
	private Exercise exercise;
	private PatientRepository patientRepository;
	private ExerciseRepository exerciseRepository;
	/**
	 * Set by the caller; copyVideosToAlbum copies a local video only when its matching flag is
	 * true.
	 */
	private boolean isOverviewVideoCaptured;
	private boolean isExerciseVideoCaptured;
	/**
	 * Upload status per file name, written by trackMediaStatus and receiveMediaUploadResult, and
	 * read by mediaUploadPending and retryMediaUpload; each entry also keeps the Command that
	 * re-runs that upload.
	 */
	private Map<String, MediaTracker> mediaTrackerMap = new HashMap<>();
	/**
	 * Set only while a submit or edit waits for media; the callbacks clear both flags before
	 * sending, so the request goes out once.
	 */
	private boolean submitExerciseClicked;
	private boolean editExerciseClicked;

	private ExerciseMediaHelper exerciseMediaHelper;
	/**
	 * Latch so only the first failure raises an alert; nothing in this class resets it.
	 */
	private boolean alertDialogShown;
	private AlertDelegate alertDelegate;
	private String selectedWizardType;
	/**
	 * Byte counts per file name; entries stay after an upload ends, so progress is averaged over
	 * every file that has reported so far.
	 */
	private Map<String, MediaDataUploadTracker> mediaDataUploadTrackerMap = new HashMap<>();
	/**
	 * Snapshot taken by makeExerciseCopy that isExerciseModified compares against.
	 */
	private Exercise exerciseCopy;
	private TagResourceRepository tagResourceRepository;
	private ResistanceItemResourceRepository resistanceItemResourceRepository;

	/**
	 * Receives the mean upload percentage across all files tracked so far.
	 */
	public interface UploadProgressListener {
		void onProgressUpdate(int overallProgress);
	}

	public interface WizardManagerFileDownloadListener {
        void onCompletion(String filePath);
	}

	/**
	 * Only the helpers and repositories are built here; the exercise itself is created on the
	 * first getExercise call.
	 */
	public WizardManager(Context applicationContext) {
		context = applicationContext;
		exerciseMediaHelper = new ExerciseMediaHelper();
		exerciseRepository = new ExerciseRepository(applicationContext);
		patientRepository = new PatientRepository(applicationContext);
		tagResourceRepository = new TagResourceRepository();
		resistanceItemResourceRepository = new ResistanceItemResourceRepository();
	}

	/**
	 * Lazy creation means any setter or getter below will create a default exercise if none has
	 * been set or loaded.
	 */
	public Exercise getExercise() {
		if (exercise == null) {
			createNewExerciseWithDefaults();
		}
		return exercise;
	}

	/**
	 * Call this at the point the exercise is to count as unmodified; isExerciseModified compares
	 * against the snapshot taken here.
	 */
	public void makeExerciseCopy(){
        exerciseCopy = new Exercise();
        exerciseCopy.copy(getExercise());
    }

	/**
	 * True when notEquals reports any difference between the current exercise and the snapshot
	 * from makeExerciseCopy.
	 */
	public boolean isExerciseModified(){
        if(getExercise().notEquals(exerciseCopy)) {
            return true;
        }else{
            return false;
        }
	}

	/**
	 * A fresh random UUID serves as the exercise id, so every new exercise gets a distinct id
	 * before it reaches the server.
	 */
	private void createNewExerciseWithDefaults() {
		String newId = UUID.randomUUID().toString();
		exercise = new Exercise(newId);

		// Set exercise variables
		exercise.setQuantityType(QUANTITY_TYPE_DURATION);
		exercise.setSets(SETS);
		exercise.setRepetitions(REPS);
		exercise.setSecondsPerRep(SECS_PER_REPS);

		// Both the clinic id and the full clinic object come from the current clinic, so they stay
		// consistent.
		ClinicManager clinicManager = new ClinicManager(context);
		exercise.setClinicId(clinicManager.getCurrentClinicId());

		exercise.setAuthorId(TherapistManager.getSharedInstance().getCurrentTherapistId());
		exercise.setClinic(new ClinicRepository().getClinicById(clinicManager.getCurrentClinicId()));

		// The author object is looked up with the same current therapist id stored as the author
		// id above.
		exercise.setAuthor(new TherapistRepository().getTherapist(TherapistManager.getSharedInstance().getCurrentTherapistId()));
		exercise.setComplete(false);
		exercise.setTalsaDex(false);
		exercise.setShared(false);
	}

	// region Getters and Setters

	public void setAlertDelegate(AlertDelegate alertDelegate) {
		this.alertDelegate = alertDelegate;
	}

	public void setExerciseTitle(String exerciseTitle) {
		getExercise().setTitle(exerciseTitle);
	}

	public void setExerciseName(String exerciseName) {
		getExercise().setName(exerciseName);
	}

	public void setExerciseInstructions(String exerciseInstuctions) {
		getExercise().setInstructions(exerciseInstuctions);
	}

	public void setExerciseCuesAndTips(String exerciseCues) {
		getExercise().setCuesAndTips(exerciseCues);
	}

	public void setExerciseSets(int exerciseSets) {
		getExercise().setSets(exerciseSets);
	}

	public void setExerciseReps(int exerciseReps) {
		getExercise().setRepetitions(exerciseReps);
	}

	/**
	 * Sets the duration field, which is separate from the seconds-per-rep value set by
	 * setExerciseSecsPerRep.
	 */
	public void setExerciseSecs(int exerciseSecs) {
		getExercise().setDuration(exerciseSecs);
	}

	public void setExerciseSecsPerRep(int secsPerReps) {
		getExercise().setSecondsPerRep(secsPerReps);
	}

	public void setExerciseQuantityType(String exerciseQuantityType) {
		getExercise().setQuantityType(exerciseQuantityType);
	}

	public void setOverviewVideo(String overviewVideo) {
		getExercise().setOverviewVideo(overviewVideo);
	}

    public void setLocalOverviewVideoPath(String path){
        getExercise().setOverviewVideoLocalPath(path);
    }

	public void setExerciseVideo(String exerciseVideo) {
		getExercise().setExerciseVideo(exerciseVideo);
	}

    public void setLocalExerciseVideoPath(String path){
        getExercise().setExerciseVideoLocalPath(path);
    }

    public void setOverviewVideoAspectFill(boolean aspectFill) {
        getExercise().setOverviewVideoAspectFill(aspectFill);
    }

    public void setExerciseVideoAspectFill(boolean aspectFill) {
        getExercise().setExerciseVideoAspectFill(aspectFill);
    }

	public void setOverviewVideoCaptured(boolean isCaptured) {
        isOverviewVideoCaptured = isCaptured;
    }

    public void setExerciseVideoCaptured(boolean isCaptured) {
        isExerciseVideoCaptured = isCaptured;
    }

    public boolean isExerciseVideoCaptured() {
        return isExerciseVideoCaptured;
    }

    public boolean isOverviewVideoCaptured() {
        return isOverviewVideoCaptured;
    }

	public String getExerciseName() {
		return getExercise().getName();
	}

    public String getLocalOverviewVideoPath() { return getExercise().getOverviewVideoLocalPath(); }

    public String getLocalExerciseVideoPath() { return getExercise().getExerciseVideoLocalPath(); }

	public String getOverviewVideo() {
		return getExercise().getOverviewVideo();
	}

	public String getExerciseVideo() {
		return getExercise().getExerciseVideo();
	}

	public void setStills(String[] stills) {
		getExercise().setStills(stills);
	}

	public String[] getStills() {
		return getExercise().getStills();
	}

	/**
	 * A 4-slot array is created only when none exists, so with a fresh array the index must be 0
	 * to 3; an existing array is kept as it is.
	 */
	public void setStillName(int stillName, String fileName) {
        if(getExercise().getStills() == null) {
            getExercise().setStills(new String[4]);
        }
		getExercise().setStill(stillName, fileName);
	}

	public void setExerciseAnnouncement(String exerciseAnnouncement) {
		getExercise().setAnnouncement(exerciseAnnouncement);
	}

    public void setLocalAnnouncementPath(String path) {
        getExercise().setAnnouncementLocalPath(path);
    }

	/**
	 * Uploads the announcement as audio/x-wav; the file name given to the completion handler is
	 * exerciseName plus the announcement name plus ".wav". No progress listener is passed, so
	 * these bytes never count toward upload progress.
	 */
	public void putAnnouncement(String exerciseName, WebServiceListener webServiceListener) {
		exerciseMediaHelper.putMedia(UserSessionManager.getSharedUserSessionManager().getSessionId(),
				getExercise().getExerciseId(),
				getExercise().getAnnouncement(),
				"audio/x-wav",
				new PutCompleteImpl(exerciseName + getExercise().getAnnouncement() + ".wav",
						getExercise().getAnnouncement(),
						"audio/x-wav",
						webServiceListener,
						null));
	}

	/**
	 * The progress callback records the bytes for this file and then reports the mean across all
	 * tracked files. For example, with one file at 100% and this one at 0%, it reports 50.
	 */
	public void putOverviewVideo(String exerciseName, WebServiceListener webServiceListener, final UploadProgressListener uploadProgressListener) {
		exerciseMediaHelper.putMedia(
				UserSessionManager.getSharedUserSessionManager().getSessionId(),
				getExercise().getExerciseId(),
				getOverviewVideo(),
				"video/mp4",
				new PutCompleteImpl(exerciseName, getOverviewVideo(), "video/mp4", webServiceListener, new MediaUploadProgressListener() {
					@Override
					public void transferred(String fileName, long totalDataSize, long transferredData) {
						trackMediaDataUploadStatus(fileName, totalDataSize, transferredData);
						if (uploadProgressListener != null) {
							uploadProgressListener.onProgressUpdate(calculateMediaUploadProgress());
						}
					}
				}));
	}

	/**
	 * Same as putOverviewVideo but for the exercise video, feeding the same shared progress map.
	 */
	public void putExerciseVideo(String exerciseName, WebServiceListener webServiceListener, final UploadProgressListener uploadProgressListener) {
		exerciseMediaHelper.putMedia(
				UserSessionManager.getSharedUserSessionManager().getSessionId(),
				getExercise().getExerciseId(),
				getExerciseVideo(),
				"video/mp4",
				new PutCompleteImpl(exerciseName,
						getExerciseVideo(),
						"video/mp4",
						webServiceListener,
						new MediaUploadProgressListener() {
							@Override
							public void transferred(String fileName, long totalDataSize, long transferredData) {
								trackMediaDataUploadStatus(fileName, totalDataSize, transferredData);
								if (uploadProgressListener != null) {
									uploadProgressListener.onProgressUpdate(calculateMediaUploadProgress());
								}
							}
						}));
	}

    /**
     * Stills go up as image/png with no progress listener, so they do not count toward the
     * progress percentage.
     */
    public void putStill(String stillName, String stillPath, WebServiceListener webServiceListener) {
        exerciseMediaHelper.putMedia(
                UserSessionManager.getSharedUserSessionManager().getSessionId(),
                getExercise().getExerciseId(),
                stillPath,
                "image/png",
                new PutCompleteImpl(stillName,
                        stillPath,
                        "image/png",
                        webServiceListener,
						null));
    }

	/**
	 * Thumbnails are uploaded the same way as stills, as image/png without progress reporting.
	 */
	public void putThumbnail(String thumbnailName, String thumbnailPath, WebServiceListener webServiceListener) {
		exerciseMediaHelper.putMedia(
				UserSessionManager.getSharedUserSessionManager().getSessionId(),
				getExercise().getExerciseId(),
				thumbnailPath,
				"image/png",
				new PutCompleteImpl(thumbnailName,
						thumbnailPath,
						"image/png",
						webServiceListener,
						null));
	}

	public String getLocalAnnouncementPath() {
		return getExercise().getAnnouncementLocalPath();
	}

	public void setAnnouncementUrl(String announcementUrl) {
		getExercise().setAnnouncement(announcementUrl);
	}

	public void setThumbnail(String thumbnail) {
		getExercise().setThumbnail(thumbnail);
	}

	public void setThumbnailURL(String thumbnailURL) {
		getExercise().setThumbnailUrl(thumbnailURL);
	}

	public void setOverviewVideoDownloadPath(String path){
		getExercise().setOverviewVideoDownloadPath(path);
	}

	public void setExerciseVideoDownloadPath(String path){
		getExercise().setExerciseVideoDownloadPath(path);
	}

	// endregion Getters and Setters

	public void submitExercise(WebServiceListener webServiceListener) {

		// When media is pending, the POST is held back: the click and listener are recorded and
		// failed uploads are re-run. trackMediaStatus or receiveMediaUploadResult then posts once
		// nothing is pending. Uploads still in progress are not restarted here.
		if (mediaUploadPending()) {
			submitExerciseClicked = true;  //To track that user has clicked the submit button.
			postExerciseListener = webServiceListener;
			retryMediaUpload();
		} else {
			// Post the Exercise
			postExercise(webServiceListener);
		}
	}

	/**
	 * Empty video names become null and the patient is filled in before the exercise is serialized
	 * for the POST.
	 */
	private void postExercise(WebServiceListener webServiceListener){
        checkForEmptyVideo();
		checkForEmptyPatient(getExercise());
		PostExerciseWebService postExerciseWebService = new PostExerciseWebService(getExercise(), webServiceListener);
		postExerciseWebService.execute();
	}

	/**
	 * Only empty strings are changed to null; null values are left alone.
	 */
	private void checkForEmptyVideo(){
		if(getExercise().getOverviewVideo() != null && getExercise().getOverviewVideo().isEmpty()){
			getExercise().setOverviewVideo(null);
		}
		if(getExercise().getExerciseVideo() != null && getExercise().getExerciseVideo().isEmpty()){
			getExercise().setExerciseVideo(null);
		}
	}

	/**
	 * Fills in the patient from PatientsManager when only its id is known; if that lookup returns
	 * null, the patient stays null.
	 */
	private void checkForEmptyPatient(Exercise exercise){
		if(exercise.getPatientId() != null && exercise.getPatient() == null){
			// populate the patient related to the exercise in the exercise object before the exercise post/put operation
			Patient currentPatient = PatientsManager.getSharedInstance().getPatientById(exercise.getPatientId());
			exercise.setPatient(currentPatient);
		}
	}

	/**
	 * The patient id is copied from the patient object so the stored row matches the chosen
	 * patient. The parent exercise, tags and resistance item are saved before the async task
	 * starts; the exercise itself is saved inside that task, and the listener is told when it
	 * finishes.
	 */
	public void saveExerciseToDatabase(PerformOperationTaskNew.OperationCompletionListener<Void> operationCompletionListener){
		if(getExercise().getPatient() != null){
			getExercise().setPatientId(getExercise().getPatient().getId());
		}

		if(getExercise().getParentExercise() != null) {
			exerciseRepository.saveParentExercise(getExercise().getParentExercise());
		}

		// Uses the field directly; getExercise above has already made sure it is not null.
		saveTags(exercise);

		if (exercise.getResistanceItem() != null) {
			saveResistanceItemResource(exercise.getResistanceItem());
		}

		SaveNewExerciseOperation saveExerciseOperation = new SaveNewExerciseOperation(
				getExercise(), exerciseRepository);
		PerformOperationTaskNew<Void> localDatabaseTask = new PerformOperationTaskNew<>(saveExerciseOperation, operationCompletionListener);
		localDatabaseTask.executeTaskAsync();
	}

	private void saveTags(Exercise exercise) {
		if (exercise.getTags() != null && exercise.getTags().size() > 0) {
			for (TagResource tag : exercise.getTags()) {
				saveTagResource(tag);
			}
		}
	}

	private void saveTagResource(TagResource tagResource) {
		tagResourceRepository.saveTagResource(tagResource);
	}

	private void saveResistanceItemResource(ResistanceItemResource resistanceItemResource) {
		resistanceItemResourceRepository.saveResistanceItemResource(resistanceItemResource);
	}

	public void deleteLocalMedia(Context context) {
		// Removes the whole wizard_files directory, including the image and audio subfolders that
		// generateLocalStillUri and copyPrivateAnnouncementFile use.
		File directory = new File(context.getFilesDir().toString() + "/IHH/Therapist/Media/wizard_files/");
		Common.deleteDirectory(directory);
	}

	/**
	 * Each flag chooses a video; its stored path is cleared after deletion, so a second call does
	 * nothing for that video.
	 */
	public void deleteDownloadedVideos(Context context, boolean overviewVideo, boolean exerciseVideo){
		if(overviewVideo && getExercise().getOverviewVideoDownloadPath() != null){
			Common.deleteMediaFile(context, getExercise().getOverviewVideoDownloadPath());
			getExercise().setOverviewVideoDownloadPath(null);
		}
		if(exerciseVideo && getExercise().getExerciseVideoDownloadPath() != null){
			Common.deleteMediaFile(context, getExercise().getExerciseVideoDownloadPath());
			getExercise().setExerciseVideoDownloadPath(null);
		}
	}

	/**
	 * Builds the path of a JPEG under wizard_files/image for the given name and returns null when
	 * Common.checkIfLocalFile does not report it as a local file.
	 */
	private String generateLocalStillUri(String localStillName) {
		String localStillUri = context.getFilesDir().toString()
				+ "/IHH/Therapist/Media/wizard_files/image/" + localStillName + ".jpg";
		if (Common.checkIfLocalFile(localStillUri)) {
			return localStillUri;
		}
		return null;
	}

	/**
	 * Replaces the held exercise with the stored one; if the repository returns null, the next
	 * getExercise creates a new default exercise.
	 */
	public void setExercise(String exerciseId) {
		exercise = exerciseRepository.getExercise(exerciseId);
	}

	public void setExercise(Exercise exercise){
		this.exercise = exercise;
	}

	/**
	 * A loaded exercise may lack clinic or author objects, so they are filled from the current
	 * clinic and therapist before the PUT.
	 */
	public void editExercise(WebServiceListener webServiceListener) {
		Exercise exercise = getExercise();

		if (exercise.getClinic() == null) {
			exercise.setClinic(new ClinicRepository().getClinicById(new ClinicManager(context).getCurrentClinicId()));
		}

		if (exercise.getAuthor() == null) {
			exercise.setAuthor(new TherapistRepository().getTherapist(TherapistManager.getSharedInstance().getCurrentTherapistId()));
		}

		// Same holding back as submitExercise, but the edit flag leads to a PUT instead of a POST.
		if (mediaUploadPending()) {
			editExerciseClicked = true;  //To track that user has clicked the edit button.
			postExerciseListener = webServiceListener;
			retryMediaUpload();
		} else {
			putExercise(webServiceListener);
		}
	}

	/**
	 * Sends a PUT with the exercise id as the single path parameter built by
	 * buildEditExercisePathParams.
	 */
	private void putExercise(WebServiceListener webServiceListener){
		checkForEmptyVideo();
		checkForEmptyPatient(getExercise());
		PutExerciseWebService putExerciseWebService = new PutExerciseWebService(buildEditExercisePathParams(getExercise().getExerciseId()), getExercise(), webServiceListener);
		putExerciseWebService.execute();
	}

	public void setPrivateFlag(boolean privateFlag) {
		getExercise().setPrivateFlag(privateFlag);
	}

	public void setPrivatePatient(Patient privatePatient) {
		getExercise().setPatient(privatePatient);
	}

	public void setExerciseComplete(boolean exerciseComplete){
		getExercise().setComplete(exerciseComplete);
	}

	/**
	 * Returns a one-entry map whose key is "exerciseId".
	 */
	private HashMap<String, String> buildEditExercisePathParams(String exerciseId) {
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put("exerciseId", exerciseId);
		return pathParams;
	}

	/**
	 * Works on the exercise passed in, not on the manager's own exercise, including filling in
	 * the patient when only the patient id is set.
	 */
	public void publishExercise(Exercise exercise, WebServiceListener webServiceListener){
		// Missing clinic and author are filled from the current clinic and therapist, as in
		// editExercise.
		if (exercise.getClinic() == null) {
			exercise.setClinic(new ClinicRepository().getClinicById(new ClinicManager(context).getCurrentClinicId()));
		}

		if (exercise.getAuthor() == null) {
			exercise.setAuthor(new TherapistRepository().getTherapist(TherapistManager.getSharedInstance().getCurrentTherapistId()));
		}

		// Empty video names are nulled here directly because checkForEmptyVideo only works on the
		// held exercise.
		if (exercise.getOverviewVideo() != null && exercise.getOverviewVideo().isEmpty()) {
			exercise.setOverviewVideo(null);
		}
		if (exercise.getExerciseVideo() != null && exercise.getExerciseVideo().isEmpty()) {
			exercise.setExerciseVideo(null);
		}

		checkForEmptyPatient(exercise);

		// Sent at once; this path does not check or wait for pending media uploads.
		PutExerciseWebService putExerciseWebService = new PutExerciseWebService(buildEditExercisePathParams(exercise.getExerciseId()), exercise, webServiceListener);
		putExerciseWebService.execute();
	}

	/**
	 * Returns null for a file name that has never been tracked.
	 */
	public MediaTracker.MediaUploadStatus getMediaStatus(String fileName){
		if(mediaTrackerMap.get(fileName) != null) {
			return mediaTrackerMap.get(fileName).getMediaUploadStatus();
		}else{
			return null;
		}
	}

	/**
	 * Creates the byte tracker on a file's first report and updates it in place afterwards; the
	 * put re-stores the same object on later reports.
	 */
	public void trackMediaDataUploadStatus(String fileName, long totalDataSize, long transferredData){
		MediaDataUploadTracker mediaDataUploadTracker;

		if(mediaDataUploadTrackerMap.get(fileName) == null) {
			mediaDataUploadTracker = new MediaDataUploadTracker(totalDataSize, transferredData);
		}else{
			mediaDataUploadTracker = mediaDataUploadTrackerMap.get(fileName);
			mediaDataUploadTracker.setFileLength(totalDataSize);
			mediaDataUploadTracker.setTransferredData(transferredData);
		}

		mediaDataUploadTrackerMap.put(fileName, mediaDataUploadTracker);
	}

	/**
	 * Each file's share is cut to a whole percent before summing, and then the integer mean is
	 * taken. Example: 50 of 100 bytes gives 50, 300 of 400 gives 75, and (50 + 75) / 2 gives 62.
	 */
	public int calculateMediaUploadProgress(){
		int progress = 0;

		for (Map.Entry entry : mediaDataUploadTrackerMap.entrySet()) {
			MediaDataUploadTracker mediaDataUploadTracker = (MediaDataUploadTracker) entry.getValue();
			progress += (int) (((float)mediaDataUploadTracker.getTransferredData()/(float)mediaDataUploadTracker.getFileLength())*100);
		}

		progress = progress/mediaDataUploadTrackerMap.size();

		return progress;
	}

	//Call back received from the web service when the media/file upload is finished.
	public void trackMediaStatus(String fileName, int statusCode, MediaTracker.MediaUploadStatus mediaUploadStatus, Command command){
		// Creates the tracker on a file's first status and otherwise updates its status code,
		// status and retry command in place.
		MediaTracker mediaTracker;
		if(mediaTrackerMap.get(fileName) == null){
			mediaTracker = new MediaTracker(statusCode, mediaUploadStatus, command);
		}else{
			mediaTracker = mediaTrackerMap.get(fileName);
			mediaTracker.setCommand(command);
			mediaTracker.setStatusCode(statusCode);
			mediaTracker.setMediaUploadStatus(mediaUploadStatus);
		}

		mediaTrackerMap.put(fileName, mediaTracker);

		// Runs only while a submit or edit is held back; each callback in that state re-runs every
		// FAILED, NO_NETWORK or MEDIA_CHANGED upload again.
		if(submitExerciseClicked || editExerciseClicked){
			// If media fails to upload, retry it.
			if(mediaUploadPending()){
				retryMediaUpload();
			}else{
				// Submit wins when both flags are set; both flags are cleared before sending, so
				// later callbacks do not send a second time.
				if(submitExerciseClicked) {
					submitExerciseClicked = false;
					editExerciseClicked = false;
					postExercise(postExerciseListener);
				}else{
					if(editExerciseClicked){
						editExerciseClicked = false;
						putExercise(postExerciseListener);
					}
				}
			}
		}
	}

	/**
	 * IN_PROGRESS also counts as pending, so a held-back submit waits for running uploads; any
	 * other status does not block it.
	 */
	private boolean mediaUploadPending(){
		for (Map.Entry entry : mediaTrackerMap.entrySet()) {
			MediaTracker mediaTracker = (MediaTracker) entry.getValue();
			if(mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.FAILED
					|| mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.IN_PROGRESS
					|| mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.NO_NETWORK
					|| mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.MEDIA_CHANGED){
				return true;
			}
		}

		return false;
	}

	//Retry media upload; execute the command
	private void retryMediaUpload(){
		// IN_PROGRESS is left out so running uploads are not started twice; the command run is the
		// one last stored by trackMediaStatus.
		for (Map.Entry entry : mediaTrackerMap.entrySet()) {
			MediaTracker mediaTracker = (MediaTracker) entry.getValue();
			if(mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.FAILED
                    || mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.NO_NETWORK
					|| mediaTracker.getMediaUploadStatus() ==
					MediaTracker.MediaUploadStatus.MEDIA_CHANGED){
				mediaTracker.getCommand().execute();
			}
		}
	}

	//Receive the callback and take specific action(throw error or upload successful) accordingly.
	public void receiveMediaUploadResult(String fileName, String filePath, AppError error, MediaTracker.MediaUploadStatus mediaUploadStatus ) {
		// Expects the file to be tracked already through trackMediaStatus and error to be
		// non-null, because its code is read even on success, where it is 0.
		MediaTracker mediaTracker = mediaTrackerMap.get(fileName);
		mediaTracker.setStatusCode(error.getErrorCode());
		mediaTracker.setMediaUploadStatus(mediaUploadStatus);

		// On success this sends a held-back exercise once nothing is pending, like
		// trackMediaStatus but without retrying. On error it builds a Report with the exercise id,
		// file, person id and path for the alert.
		if (error.getErrorCode() == 0) {
			// File upload success, check if we have more media to upload.
			if (!mediaUploadPending()) {
				// Now that media has uploaded, submit the exercise
				if(submitExerciseClicked) {
					submitExerciseClicked = false;
					editExerciseClicked = false;
					postExercise(postExerciseListener);
				}else{
					if(editExerciseClicked){
						editExerciseClicked = false;
						putExercise(postExerciseListener);
					}
				}
			}
		}else {
			// We have an error
			Report report = new Report(error, getExercise().getExerciseId(), fileName, UserSessionManager.getSharedUserSessionManager().getPersonId(), filePath);
			handleError(error, report, mediaTracker.getCommand());
		}
	}

	/**
	 * Code -101 is handled as no internet connection and cancels ongoing requests first. Either
	 * way, only the first failure raises an alert, after copying captured videos to the album so
	 * the recordings are kept. The two branches differ only in the title and message text.
	 */
	private void handleError(AppError error, final Report report, final Command command){
		Resources r = context.getResources();
		if (error.getErrorCode() == -101) {
			// ----No Internet Connection----
			CancelWebServiceManager.getInstance().cancelOngoingRequests();
		}

		if (error.getErrorCode() != -101) {
			if (alertDelegate != null && !alertDialogShown) {
				alertDialogShown = true;
				copyVideosToAlbum();
				alertDelegate.twoButtonAlert(r.getString(R.string.media_failure_alert_title),
						r.getString(R.string.media_failure_alert_message),
						r.getString(R.string.label_ok),
						r.getString(R.string.label_report),
						report);
			}
		} else {
			if (alertDelegate != null && !alertDialogShown) {
				alertDialogShown = true;
				copyVideosToAlbum();
				alertDelegate.twoButtonAlert("No internet connection",
						"Error occurred due to no internet connectivity",
						r.getString(R.string.label_ok),
						r.getString(R.string.label_report),
						report);
			}
		}
	}

	/**
	 * Valid only when the name and title each have at least 3 characters, at least one video name
	 * is non-empty, a stills array exists with length above zero, and the announcement is
	 * non-empty. For example, a name of "Arm" passes and "Ar" fails. A 4-slot array of null stills
	 * from setStillName still counts as present.
	 */
	public boolean isExerciseValid() {
		boolean result = false;
		Exercise exercise = getExercise();
		boolean namePresent = false;
		boolean titlePresent = false;
		boolean overviewVideoPresent = false;
		boolean exerciseVideoPresent = false;
		boolean videosPresent = false;
		boolean stillsPresent = false;
		boolean announcementPresent = false;

        if (exercise.getName().length() >= 3) {
			namePresent = true;
		}

		if (exercise.getTitle().length() >= 3) {
			titlePresent = true;
		}

		if (exercise.getOverviewVideo() != null && !exercise.getOverviewVideo().equals("")) {
			overviewVideoPresent = true;
		}

        if (exercise.getExerciseVideo() != null && !exercise.getExerciseVideo().equals("")) {
            exerciseVideoPresent = true;
        }

        if (overviewVideoPresent || exerciseVideoPresent) {
			videosPresent = true;
		}

		if (exercise.getStills() != null && exercise.getStills().length > 0) {
			stillsPresent = true;
		}

		if(exercise.getAnnouncement() != null && !exercise.getAnnouncement().equals("")) {
			announcementPresent = true;
		}

		// If all checks pass, then return true;
		if (namePresent && titlePresent && videosPresent && stillsPresent && announcementPresent) {
			result = true;
		}

		return result;
	}

	/**
	 * Copies the bundled asset audio/PrivateEx.mp3 into wizard_files/audio under audioFileName
	 * plus ".wav". An IOException is logged and not rethrown, and both streams are closed in
	 * finally, with close errors ignored.
	 */
	public void copyPrivateAnnouncementFile(Context context, String audioFileName){
		AssetManager assetManager = context.getAssets();
		OutputStream out = null;
		InputStream in = null;

		try {
			String fromDirectory = "audio/PrivateEx.mp3";
			// to directory
			String toDirectory = context.getFilesDir().toString()
					+ "/IHH/Therapist/Media/wizard_files/"
					+ "audio/" ;
			File targetFile = new File(toDirectory);

			// A failed mkdirs is only logged; opening the output file then throws, and the catch
			// below handles it.
			if (!targetFile.exists()) {
				if (targetFile.mkdirs()) {
				} else {
					Log.d("Target", "Target creation failed: " );
				}
			}

			in = assetManager.open(fromDirectory);
			out = new FileOutputStream(new File(toDirectory, audioFileName + ".wav"));
			copyFile(in, out);

		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// NOOP
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// NOOP
				}
			}

		}

	}

	/**
	 * Copies in 1 KB chunks until read returns -1; it does not close either stream, so the caller
	 * must.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

    /**
     * Creates the album folder under the app's files directory, then copies each local video whose
     * captured flag is set. Each copy is named after its video name plus ".mp4" and is passed to
     * MediaScannerConnection for indexing. An IOException for one video is printed, and the other
     * video is still tried.
     */
    public void copyVideosToAlbum(){

		File file = new File(context.getFilesDir().toString(), "/IHH/Therapist/In Hand Health");

		if(!file.exists()){
			file.mkdirs();
		}

		String album = context.getFilesDir().toString() + "/IHH/Therapist/In Hand Health/";

        //Copy overview video to album directory
		if(getExercise().getOverviewVideoLocalPath() != null) {
			try {
                if(isOverviewVideoCaptured()) {
                    Common.copy(new File(getExercise().getOverviewVideoLocalPath()), new File(album + getExercise().getOverviewVideo() + ".mp4"));
                    MediaScannerConnection.scanFile(context,
                            new String[]{new File(album + getExercise().getOverviewVideo() + ".mp4").getAbsolutePath()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {}
                            });
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        //Copy exercise video to album directory
		 if(getExercise().getExerciseVideoLocalPath() != null) {
			 try {
                 if(isExerciseVideoCaptured()) {
                     Common.copy(new File(getExercise().getExerciseVideoLocalPath()), new File(album + getExercise().getExerciseVideo() + ".mp4"));
                     MediaScannerConnection.scanFile(context,
                             new String[]{new File(album + getExercise().getExerciseVideo() + ".mp4").getAbsolutePath()},
                             null,
                             new MediaScannerConnection.OnScanCompletedListener() {
                                 public void onScanCompleted(String path, Uri uri) {}
                             });
                 }
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }
	}

	/**
	 * Indexes 1 to 3 map to still2 to still4; any other value, including 0 and negatives, maps to
	 * still1. For example, findKey(2) returns "still3".
	 */
	public static String findKey(int index){
		String key;
		switch(index){
			case 1:
				key = KEY_STILL_2;
				break;
			case 2:
				key = KEY_STILL_3;
				break;
			case 3:
				key = KEY_STILL_4;
				break;
			default:
				key = KEY_STILL_1;
				break;
		}
		return key;
	}

	/**
	 * The wizard type is stored and returned as given, with no checking here.
	 */
	public String getSelectedWizardType() {
		return selectedWizardType;
	}

	public void setSelectedWizardType(String selectedWizardType) {
		this.selectedWizardType = selectedWizardType;
	}

	/**
	 * Returns true in every case.
	 */
	public boolean isOrthodonticClinic() {
        return true;
    }
}
