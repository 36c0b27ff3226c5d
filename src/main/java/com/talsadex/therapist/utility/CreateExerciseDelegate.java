/*
 * Declares the contract between the screens of a multi-step exercise-creation flow and the one
 * object that holds the Exercise being built, returned by getExerciseObject. Screens report
 * entered values such as name, description, stills, recorded videos, announcement audio and sets,
 * reps and seconds through setter callbacks. They ask the same object about the current mode
 * through the boolean queries, and switch or indicate pages through the navigation methods. The
 * interface holds no state itself, so everything passed in is kept only by the implementer.
 */
package com.talsadex.therapist.utility;

import com.talsadex.therapist.model.Exercise;
import com.talsadex.therapist.model.Patient;

public interface CreateExerciseDelegate {
	
	/**
	 * Page-indicator methods take a wizard type string that is also stored and read through
	 * setSelectedWizardType and getSelectedWizardType.
	 */
	public void resetPageIndicators();
	public void setupPageIndicators(String wizardType);
	public boolean isOrthodonticClinic();
	public void switchFragmentDelegate(int indexId,boolean addToBackstack,boolean animationRequired);
	public void enablePageIndicator(boolean completeExercise, int exerciseType,boolean enabled);
	public void toggleSaveButtonState();
	public void closeSummaryPage();
	
	//delegate methods
	public void onExerciseNameSet(String nameString);
	public void onExerciseDescriptionSet(String descString);
	/**
	 * Still paths arrive as arrays so several images can be reported in one call.
	 */
	public void onStillsCaptured(String[] path);
	public void onStillAdded(String[] path);
	public void onStillRemoved(String[] path, String fileName,int filter);
	public Exercise getExerciseObject();
	/**
	 * A recorded video is reported with both its file and its thumbnail, each as a path and a
	 * name.
	 */
	public void onVideosRecorded(String videopath,String videoName, String videoThumbpath,String videoThumbName);
	public void onAnnouncementRecorded(String audioName, String audioPath);
	public void removeAnnouncementName(String audioName);
	public void setExerciseVideoName(String nameString, String thumbName);
	public void setExerciseVideoCaptured(boolean captured);
	public void setExerciseVideoAspectFill(boolean shouldFill);
	public void setOverviewVideoName(String nameString, String thumbName);
	public void setExerciseAnnouncementName(String nameString, String thumbName);
	public void setOverviewVideoCaptured(boolean captured);
	public void setOverviewVideoAspectFill(boolean shouldFill);
	/**
	 * Each quantity arrives as its own int; onQuantityTypeSet passes how repetitions are measured
	 * as a string.
	 */
	public void onSecsSet(int secs);
	public void onRepsSet(int reps);
	public void onSecsPerRepsSet(int secsPerRep);
	public void onSetsSet(int sets);
	public void onQuantityTypeSet(String repsMethodString);
	public void exerciseVideoRemoved();
	public void overviewVideoRemoved();
	public void onCuesAndTipsSet(String descString);
	public void onInstructionsSet(String instString);
	public void setSelectedWizardType(String wizardType);
	public String getSelectedWizardType();
	public void onCompleteExerciseSelectedInPrivateMode();
	public void onVideoCapturedForActivity(String path);
	/**
	 * These queries let screens change their behaviour by mode without holding the exercise state
	 * themselves.
	 */
	public boolean isImageActivity();
	public boolean isVideoActivity();
	public boolean isActivity();
	public boolean isCompleteExercise();
	public boolean isInEditMode();
	public void onExerciseSubmitted();
	public void onPrivatePatientSelected(String patientId, String avatarPath, String patientName,Patient patient);
	public void navigateToInstructionsPage();
	public void goToInstructionsScreen();
	public void onInstructionsAndTipsSet();
	public void onVideoDeleted(boolean deleteConfirmed);
	public boolean isQuickExercise();
	public void onPrivateExerciseReset();
	public void onNameAndDescriptionSet();
	public void navigateToVideoPage(); 
	public void navigateToStillsPage();
	public void navigateToAnnouncementPage();
	public void navigateToNamePage();
	public void onVideoCapturedForPrivateExercise(String videoPath, String exerciseId);
	
}
