/*
 * Holds per-user UI state that is kept across app restarts: the current clinic and therapist ids,
 * the selected home tab, which tip screens and alerts were shown, sort and filter choices, fetch
 * flags, timestamps, an alert count, the last graph range and episode detail section, and saved
 * message text per episode and resume type. Most members are plain getter and setter pairs. The
 * only logic sits in the message resume methods and in the graph duration getter. The constructor
 * creates the resume list, which addMessageResume and clearMessageResumes need, and sets a few
 * defaults; every other field starts at the Java default of false, 0 or null.
 */
package com.talsadex.therapist.model;

import com.talsadex.therapist.model.common.BaseModel;

import java.util.ArrayList;

/**
 * The app usage/state data. These are data that is not critical nor even related to the application
 * itself, but is still important to recover when the app is opened again after one is forced to terminate
 * it. For example, we use this for storing tip screen visibility, the selected tab index, so that when the app
 * is reopened, these ui states can be recovered as they were.
 */
public class UsageData extends BaseModel {
    /**
     * Set only by the constructor, and this class has no getter or setter for it.
     */
    private String userId;
    private String currentClinicId;
    private String currentTherapistId;
    /**
     * Null until setSelectedTab is called, because the constructor does not set it.
     */
    private SelectedTab selectedTab;
    // to check if the patient episode data has been fetched
    private boolean isPatientDataFetched;

    /**
     * Returns the saved text for an episode and resume type, and both must match. A null list or
     * no match gives "".
     */
    public String getMessageResume(String episodeId, String resumeType) {
        if (messageResumes != null) {
            for (MessageResume messageResume : messageResumes) {
                // The getters are called on each stored entry, so stored entries need a non-null
                // episode id and resume type or this line throws NullPointerException; the
                // arguments themselves may be null and then just fail to match.
                if (messageResume.getEpisodeId().equals(episodeId) && messageResume.getResumeType().equals(resumeType)) {
                    return messageResume.getResume();
                }
            }
        }

        return "";
    }

    /**
     * Keeps at most one entry per episode and resume type. An entry with the same episode id and
     * type has its text overwritten in place, so the passed object is stored only when the pair
     * is new. Expects the list to be non-null, as the constructor leaves it.
     */
    public void addMessageResume(MessageResume msgResume) {
        for (MessageResume messageResume : messageResumes) {
            // For example, with one entry (e1, type A, "hello"), adding (e1, A, "bye") changes
            // that entry's text to "bye" and the list size stays 1, while adding (e1, B, "hi")
            // appends a second entry.
            if (messageResume.getEpisodeId().equals(msgResume.getEpisodeId())
                    && messageResume.getResumeType().equals(msgResume.getResumeType())) {
                messageResume.setResume(msgResume.getResume());

                // Stop at the first match, since this method never adds a second entry for the
                // same episode and type.
                return;
            }
        }

        messageResumes.add(msgResume);
    }

    /**
     * Returns the field itself, so callers that add or remove entries change this object's list
     * and can bypass the one-entry-per-pair rule of addMessageResume.
     */
    public ArrayList<MessageResume> getMessageResumes() {
        return messageResumes;
    }

    /**
     * Blanks the text but keeps every entry, so getMessageResume then returns "" for those pairs,
     * which is the same result as no match, and later adds still update these entries in place.
     */
    public void clearMessageResumes() {
        for (MessageResume messageResume : messageResumes) {
            messageResume.setResume("");
        }
    }

    /**
     * Holds at most one entry per episode and resume type pair, as long as entries are added only
     * through addMessageResume.
     */
    private ArrayList<MessageResume> messageResumes;


    /**
     * The home tab stored in selectedTab.
     */
    public enum SelectedTab {
        PATIENTS, NEW_MESSAGES, EXERCISE_LIST, RESOURCES
    }

    private boolean isNewMsgsDataFetched;
    // the timestamp that the therapist downloaded the latest new messages list
    public long getLastMsgsDownloadedDate() {
        return lastMsgsDownloadedDate;
    }

    // whether the tips screens have been shown
    // statistics graph tip screen
    private boolean isStatsTipsShown;

    /**
     * Stored as given with no check; it stays 0 until set.
     */
    public void setLastMsgsDownloadedDate(long lastMsgsDownloadedDate) {
        this.lastMsgsDownloadedDate = lastMsgsDownloadedDate;
    }

    private long lastMsgsDownloadedDate;

    private boolean isMessageTipsShown;

    public boolean isMessageTipsShown() {
        return isMessageTipsShown;
    }

    public boolean isAudioRecordedTipsShown() {
        return isAudioRecordedTipsShown;
    }

    public void setIsAudioRecordedTipsShown(boolean audioRecordedTipsShown) {
        isAudioRecordedTipsShown = audioRecordedTipsShown;
    }

    public void setIsMessageTipsShown(boolean messageTipsShown) {
        isMessageTipsShown = messageTipsShown;
    }

    private boolean isAudioRecordedTipsShown;

    private String episodeSortOption;

    public String getEpisodeSortOption() {
        return episodeSortOption;
    }

    public void setEpisodeSortOption(String episodeSortOption) {
        this.episodeSortOption = episodeSortOption;
    }

    public boolean isPatientDataFetched() {
        return isPatientDataFetched;
    }

    public void setPatientDataFetched(boolean patientDataFetched) {
        isPatientDataFetched = patientDataFetched;
    }

    public boolean isNewMsgsDataFetched() {
        return isNewMsgsDataFetched;
    }

    public void setNewMsgsDataFetched(boolean newMsgsDataFetched) {
        isNewMsgsDataFetched = newMsgsDataFetched;
    }

    public String getCurrentClinicId() {
        return currentClinicId;
    }

    public void setCurrentClinicId(String currentClinicId) {
        this.currentClinicId = currentClinicId;
    }

    public String getCurrentTherapistId() {
        return currentTherapistId;
    }

    public void setCurrentTherapistId(String currentTherapistId) {
        this.currentTherapistId = currentTherapistId;
    }

    public SelectedTab getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(SelectedTab selectedTab) {
        this.selectedTab = selectedTab;
    }

    /**
     * The values stored in lastViewForEpisode.
     */
    public enum PatientEpisodeDetailSection {
        PATIENT_MESSAGES, CLINICAL_MESSAGES, STATISTICS, ALIGNER_SETTINGS, PROGRESS
    }

    public boolean isStatsTipsShown() {
        return isStatsTipsShown;
    }

    public void setStatsTipsShown(boolean statsTipsShown) {
        isStatsTipsShown = statsTipsShown;
    }

    public boolean isHomeAllTabsTipShown() {
        return isHomeAllTabsTipShown;
    }

    public void setHomeAllTabsTipShown(boolean homeAllTabsTipShown) {
        isHomeAllTabsTipShown = homeAllTabsTipShown;
    }

    public boolean isHomePatientTabTipShown() {
        return isHomePatientTabTipShown;
    }

    public void setHomePatientTabTipShown(boolean homePatientTabTipShown) {
        isHomePatientTabTipShown = homePatientTabTipShown;
    }

    public boolean isHomeExercisesTabTipShown() {
        return isHomeExercisesTabTipShown;
    }

    public void setHomeExercisesTabTipShown(boolean homeExercisesTabTipShown) {
        isHomeExercisesTabTipShown = homeExercisesTabTipShown;
    }

    public boolean isWizardNameTipShown() {
        return isWizardNameTipShown;
    }

    public void setWizardNameTipShown(boolean wizardNameTipShown) {
        isWizardNameTipShown = wizardNameTipShown;
    }

    public boolean isWizardVideoTipShown() {
        return isWizardVideoTipShown;
    }

    public void setWizardVideoTipShown(boolean wizardVideoTipShown) {
        isWizardVideoTipShown = wizardVideoTipShown;
    }

    public boolean isWizardAddStillsTipShown() {
        return isWizardAddStillsTipShown;
    }

    public void setWizardAddStillsTipShown(boolean wizardAddStillsTipShown) {
        isWizardAddStillsTipShown = wizardAddStillsTipShown;
    }

    public boolean isWizardSelectStillsTipShown() {
        return isWizardSelectStillsTipShown;
    }

    public void setWizardSelectStillsTipShown(boolean wizardSelectStillsTipShown) {
        isWizardSelectStillsTipShown = wizardSelectStillsTipShown;
    }

    public boolean isWizardInstructionsTipShown() {
        return isWizardInstructionsTipShown;
    }

    public void setWizardInstructionsTipShown(boolean wizardInstructionsTipShown) {
        isWizardInstructionsTipShown = wizardInstructionsTipShown;
    }

    public boolean isWizardAnnouncementTipShown() {
        return isWizardAnnouncementTipShown;
    }

    public void setWizardAnnouncementTipShown(boolean wizardAnnouncementTipShown) {
        isWizardAnnouncementTipShown = wizardAnnouncementTipShown;
    }

    private boolean isHomeAllTabsTipShown;
    private boolean isHomePatientTabTipShown;
    private boolean isHomeExercisesTabTipShown;

    private boolean isWizardNameTipShown;
    private boolean isWizardVideoTipShown;
    private boolean isWizardAddStillsTipShown;
    private boolean isWizardSelectStillsTipShown;
    private boolean isWizardInstructionsTipShown;
    private boolean isWizardAnnouncementTipShown;

    /**
     * Stored as given with no bounds check, so a negative count is accepted; it starts at 0.
     */
    private int newAlertCount;


    public int getNewAlertCount() {
        return newAlertCount;
    }

    public void setNewAlertCount(int newAlertCount) {
        this.newAlertCount = newAlertCount;
    }

    private String exerciseSortOption;
    private String resourceSortOption;

    public String getExerciseSortOption() {
        return exerciseSortOption;
    }

    public void setExerciseSortOption(String exerciseSortOption) {
        this.exerciseSortOption = exerciseSortOption;
    }

    public String getResourceSortOption() {
        return resourceSortOption;
    }

    public void setResourceSortOption(String resourceSortOption) {
        this.resourceSortOption = resourceSortOption;
    }

    public String getEpisodeChooserSortOption() {
        return episodeChooserSortOption;
    }

    public void setEpisodeChooserSortOption(String episodeChooserSortOption) {
        this.episodeChooserSortOption = episodeChooserSortOption;
    }

    private String episodeChooserSortOption;

    public long getLastAlertsViewedTime() {
        return lastAlertsViewedTime;
    }

    public void setLastAlertsViewedTime(long lastAlertsViewedTime) {
        this.lastAlertsViewedTime = lastAlertsViewedTime;
    }

    /**
     * Stays 0 until set, which callers can tell apart from a real viewing time.
     */
    private long lastAlertsViewedTime;

    public boolean isProfilePictureAlertShown() {
        return isProfilePictureAlertShown;
    }

    public void setProfilePictureAlertShown(boolean profilePictureAlertShown) {
        isProfilePictureAlertShown = profilePictureAlertShown;
    }

    private boolean isProfilePictureAlertShown;

    /**
     * The graph ranges for lastGraphDurationType; GRAPH_DURATION_TYPE_ALL is the default both in
     * the constructor and in the getter.
     */
    public enum GraphDurationType {
        GRAPH_DURATION_TYPE_ONE_WEEK, GRAPH_DURATION_TYPE_ONE_MONTH, GRAPH_DURATION_TYPE_TWO_MONTH, GRAPH_DURATION_TYPE_ALL
    }

    private GraphDurationType lastGraphDurationType;

    public GraphDurationType getLastGraphDurationType() {
        // Falls back to ALL when the field is null, for example after
        // setLastGraphDurationType(null), so callers never receive null from this getter.
        return lastGraphDurationType == null ? GraphDurationType.GRAPH_DURATION_TYPE_ALL : lastGraphDurationType;
    }

    public void setLastGraphDurationType(GraphDurationType lastGraphDurationType) {
        // Null is stored as given, and the getter maps it to ALL.
        this.lastGraphDurationType = lastGraphDurationType;
    }


    /**
     * The constructor sets the care group and episode filter options to "", while the exercise and
     * resource filter options stay null, so readers of these getters must handle both "" and null.
     */
    private String episodeCareGroupOption;
    private String episodeFilterOption;
    private String exerciseFilterOption;
    private String resourceFilterOption;

    public PatientEpisodeDetailSection getLastViewForEpisode() {
        return lastViewForEpisode;
    }

    public void setLastViewForEpisode(PatientEpisodeDetailSection lastViewForEpisode) {
        this.lastViewForEpisode = lastViewForEpisode;
    }

    /**
     * Holds one value for the whole user, not one per episode, and it is null until set.
     */
    private PatientEpisodeDetailSection lastViewForEpisode;

    public String getEpisodeFilterOption() {
        return episodeFilterOption;
    }

    public void setEpisodeFilterOption(String episodeFilterOption) {
        this.episodeFilterOption = episodeFilterOption;
    }

    public String getEpisodeCareGroupOption() {
        return episodeCareGroupOption;
    }

    public void setEpisodeCareGroupOption(String episodeCareGroupOption) {
        this.episodeCareGroupOption = episodeCareGroupOption;
    }

    public String getExerciseFilterOption() {
        return exerciseFilterOption;
    }

    public void setExerciseFilterOption(String exerciseFilterOption) {
        this.exerciseFilterOption = exerciseFilterOption;
    }

    public String getResourceFilterOption() {
        return resourceFilterOption;
    }

    public void setResourceFilterOption(String resourceFilterOption) {
        this.resourceFilterOption = resourceFilterOption;
    }

    public UsageData(String userId) {
        this.userId = userId;
        // Created here because addMessageResume and clearMessageResumes iterate the list without a
        // null check.
        messageResumes = new ArrayList<MessageResume>();
        lastGraphDurationType = GraphDurationType.GRAPH_DURATION_TYPE_ALL;
        // Only these three options start as ""; exerciseSortOption, resourceSortOption and
        // episodeChooserSortOption stay null until set.
        episodeSortOption = "";
        episodeCareGroupOption = "";
        episodeFilterOption = "";

    }
}
