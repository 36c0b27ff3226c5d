/*
 * Gson model of one episode: its timestamps, flags, clinic, patient, therapists, associates, care
 * groups, metrics, workflow trigger and two keyed value maps. The JSON "id" and "metrics" keys
 * fill episodeId and episodeMetrics, while the other fields carry no name annotation. copy turns
 * an instance into a field-by-field mirror of another. The getters and setters pass the stored
 * references straight through without copying them, so lists, arrays and maps can end up shared
 * between the caller, this episode and any copies made from it.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class Episode extends BaseModel implements Serializable {

    /**
     * Renamed so the JSON "id" key lands in episodeId rather than in a field literally called id.
     */
    @SerializedName(value = "id")
    private String episodeId;
    /**
     * These three long values stay 0 when never set or absent from the JSON, so a 0 cannot be told
     * apart from a real value of 0.
     */
    private long created;
    private long edited;
    private long beginDate;
    private String description;
    private boolean archived;
    /**
     * Both the clinic object and clinicId are stored, and nothing in this class keeps them
     * consistent; patient/patientId and therapists/therapistIds are paired the same way.
     */
    private Clinic clinic;
    private String clinicId;
    /**
     * An int, unlike the string identifiers, and it is not tied to the id inside episodeMetrics by
     * any code here.
     */
    private int metricsId;
    @SerializedName(value = "metrics")
    private EpisodeMetrics episodeMetrics;
    private Patient patient;
    private String patientId;
    private List<Therapist> therapists;
    private boolean defaultTrustClaimedAllDone;
    private String[] therapistIds;
    private boolean isConverting;
    private List<Associate> associates;
    private boolean virtualVisitsAllowed;
    private MeasureSummary measureSummary;
    private EpisodeOfCareType type;
    private PrescriptionResource workflowTrigger;
    private List<CareGroup> careGroups;

    /**
     * Stays null until set or deserialized, so callers of its getter must handle null.
     */
    private HashMap<String, String> customValues;

    private HashMap<String, MeasureDataPoint> measureValues;

    /**
     * Shallow copy: every reference field, including the lists, the therapistIds array and both
     * HashMaps, is assigned by reference, so a later change to a collection on either episode
     * shows on both. Only the fields declared in this class are written; any BaseModel state keeps
     * its old values. A null argument throws NullPointerException on the first read.
     */
    public void copy(Episode episode) {
        this.episodeId = episode.episodeId;
        this.created = episode.created;
        this.edited = episode.edited;
        this.beginDate = episode.beginDate;
        this.description = episode.description;
        this.archived = episode.archived;
        this.clinic = episode.clinic;
        this.episodeMetrics = episode.episodeMetrics;
        this.patient = episode.patient;
        this.patientId = episode.patientId;
        this.clinicId = episode.clinicId;
        this.metricsId = episode.metricsId;
        this.therapists = episode.therapists;
        this.defaultTrustClaimedAllDone = episode.defaultTrustClaimedAllDone;
        this.therapistIds = episode.therapistIds;
        this.isConverting = episode.isConverting;
        this.associates = episode.associates;
        this.virtualVisitsAllowed = episode.virtualVisitsAllowed;
        // The last six fields are read through getters, which return the fields unchanged, so the
        // result is the same as the direct reads above.
        this.measureSummary = episode.getMeasureSummary();
        this.type = episode.getType();
        this.workflowTrigger = episode.getWorkflowTrigger();
        this.customValues = episode.getCustomValues();
        this.measureValues = episode.getMeasureValues();
        this.careGroups = episode.getCareGroups();
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getEdited() {
        return edited;
    }

    public void setEdited(long edited) {
        this.edited = edited;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(long beginDate) {
        this.beginDate = beginDate;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public void setClinic(Clinic clinic) {
        this.clinic = clinic;
    }

    public EpisodeMetrics getEpisodeMetrics() {
        return episodeMetrics;
    }

    public void setEpisodeMetrics(EpisodeMetrics episodeMetrics) {
        this.episodeMetrics = episodeMetrics;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    public int getMetricsId() {
        return metricsId;
    }

    public void setMetricsId(int metricsId) {
        this.metricsId = metricsId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public List<Therapist> getTherapists() {
        return therapists;
    }

    public void setTherapists(List<Therapist> therapists) {
        this.therapists = therapists;
    }

    public boolean isDefaultTrustClaimedAllDone() {
        return defaultTrustClaimedAllDone;
    }

    public void setDefaultTrustClaimedAllDone(boolean defaultTrustClaimedAllDone) {
        this.defaultTrustClaimedAllDone = defaultTrustClaimedAllDone;
    }

    /**
     * Returns the stored array itself, so writing into it changes this episode's ids and those of
     * any copy that shares the array.
     */
    public String[] getTherapistIds() {
        return therapistIds;
    }

    public void setTherapistIds(String[] therapistIds) {
        this.therapistIds = therapistIds;
    }

    public boolean isConverting() {
        return isConverting;
    }

    /**
     * The setter name drops the "is" prefix, but it writes the isConverting field that
     * isConverting() reads.
     */
    public void setConverting(boolean converting) {
        isConverting = converting;
    }

    public List<Associate> getAssociates() {
        return associates;
    }

    public void setAssociates(List<Associate> associates) {
        this.associates = associates;
    }

    public boolean isVirtualVisitsAllowed() {
        return virtualVisitsAllowed;
    }

    public void setVirtualVisitsAllowed(boolean virtualVisitsAllowed) {
        this.virtualVisitsAllowed = virtualVisitsAllowed;
    }

    public MeasureSummary getMeasureSummary() {
        return measureSummary;
    }

    public void setMeasureSummary(MeasureSummary measureSummary) {
        this.measureSummary = measureSummary;
    }

    public EpisodeOfCareType getType() {
        return type;
    }

    public void setType(EpisodeOfCareType type) {
        this.type = type;
    }

    public PrescriptionResource getWorkflowTrigger() {
        return workflowTrigger;
    }

    public void setWorkflowTrigger(PrescriptionResource workflowTrigger) {
        this.workflowTrigger = workflowTrigger;
    }

    /**
     * Returns the live map, or null if none was set; edits through it change this episode and any
     * copy sharing the same map.
     */
    public HashMap<String, String> getCustomValues() {
        return customValues;
    }

    public void setCustomValues(HashMap<String, String> customValues) {
        this.customValues = customValues;
    }

    public HashMap<String, MeasureDataPoint> getMeasureValues() {
        return measureValues;
    }

    /**
     * Stores the map the caller passes in, so the caller's later edits show through this episode.
     */
    public void setMeasureValues(HashMap<String, MeasureDataPoint> measureValues) {
        this.measureValues = measureValues;
    }

    public List<CareGroup> getCareGroups() {
        return careGroups;
    }

    public void setCareGroups(List<CareGroup> careGroups) {
        this.careGroups = careGroups;
    }
}
