/*
 * Exercise is a Gson-mapped record of one exercise: text content, media references, sharing flags,
 * dosage numbers, and links to an author, clinic, clinic group, patient and parent exercise. Gson
 * maps each field to the JSON key of the same name unless @SerializedName gives another, as for
 * id, name, clinicGroup and parent. copy overwrites this object with another's values, equals
 * matches two exercises by exerciseId alone, and notEquals compares nine content fields.
 * isReadyForSubmission checks that both videos and at least one still are present. Arrays, lists
 * and nested objects pass between instances by reference, not as copies.
 */
package com.talsadex.therapist.model;

import com.google.gson.annotations.SerializedName;
import com.talsadex.therapist.model.common.BaseModel;

import java.util.List;

public class Exercise extends BaseModel
{
    /**
     * Read from the JSON key id; equals compares exercises by this value alone, and the
     * one-argument constructor sets only this field.
     */
    @SerializedName("id")
    private String exerciseId;

    /**
     * created and edited are plain longs that copy carries over; neither equals nor notEquals
     * looks at them.
     */
    private long created;

    private long edited;

    /**
     * Read from the JSON key name; getName and getExerciseName return this same field, and setName
     * and setExerciseName both write it.
     */
    @SerializedName("name")
    private String exerciseName;

    private String title;

    private String purpose;

    private Therapist author;

    private Clinic clinic;

    private String instructions;

    private String cuesAndTips;

    private String thumbnail;

    private String thumbnailUrl;
    private String overviewVideo;
    private String exerciseVideo;
    private String announcement;

    private boolean exerciseVideoAspectFill;
    private boolean overviewVideoAspectFill;

    private boolean complete;

    /**
     * clinicShared and clinicGroupShared are boxed Booleans, so they can be null as well as true
     * or false; copy and the getters pass null through, and unboxing a null throws.
     */
    private Boolean clinicShared;
    private Boolean clinicGroupShared;
    /**
     * Unlike the two flags above, talsaDex is a primitive, so it reads false when the JSON leaves
     * it out.
     */
    private boolean talsaDex;

    private String clinicId;
    private String clinicGroupId;

    @SerializedName("clinicGroup")
    private ClinicGroupResource clinicGroup;

    private String authorId;

    private boolean archived;

    private boolean shared;

    /**
     * setStill writes into this array in place, notEquals compares it entry by entry, and
     * isReadyForSubmission needs it non-null with at least one entry.
     */
    private String[] stills;

    /**
     * copy assigns this list by reference, and notEquals ignores it.
     */
    private List<TagResource> tags;

    /**
     * These five values are copied by copy but ignored by notEquals, so changing sets alone does
     * not make notEquals return true.
     */
    private String quantityType;
    private int duration;
    private int sets;
    private int repetitions;
    private int secondsPerRep;

    private boolean reportOnly;

    /**
     * Read from the JSON key parent.
     */
    @SerializedName("parent")
    private ParentExercise parentExercise;

    /**
     * The local and download paths are carried over by copy but take no part in equals or
     * notEquals.
     */
    private String overviewVideoLocalPath;
    private String exerciseVideoLocalPath;
    private String announcementLocalPath;
    private boolean markedForDeletion;

    private String overviewVideoDownloadPath;
    private String exerciseVideoDownloadPath;

    private boolean privateFlag;

    // Identifies a patient-specific exercise
    private Patient patient;

    // Patient ID
    private String patientId;

    private String specialInstructions;

    private String precautions;

    private int metronome;

    private String muscleFiringPattern;

    private String compensatoryPatterns;

    /**
     * resistanceItem and resistanceItemValue are copied by copy; the item object is shared by
     * reference.
     */
    private ResistanceItemResource resistanceItem;
    private String resistanceItemValue;

    public Exercise()
    {}

    /**
     * Builds an exercise with only the id set, which is enough for equals to match it against a
     * fully loaded exercise with the same id.
     */
    public Exercise(String id)
    {
        exerciseId = id;
    }

    /**
     * Overwrites every field declared in this class, plus the inherited identifier, with the
     * values of exercise, which must not be null. Strings, arrays, lists and nested objects are
     * assigned by reference, so both instances then share one stills array and one tags list;
     * setStill on either is seen by the other.
     */
    public void copy(Exercise exercise)
    {
        exerciseId = exercise.getExerciseId();
        created = exercise.getCreated();
        edited = exercise.getEdited();
        exerciseName = exercise.getName();
        title = exercise.getTitle();
        purpose = exercise.getPurpose();
        author = exercise.getAuthor();
        clinic = exercise.getClinic();
        instructions = exercise.getInstructions();
        cuesAndTips = exercise.getCuesAndTips();
        thumbnail = exercise.getThumbnail();
        thumbnailUrl = exercise.getThumbnailUrl();
        // Null videos become empty strings here, so right after copy both video fields are
        // non-null and isReadyForSubmission depends on stills alone; for example, copying an
        // exercise whose exerciseVideo is null leaves "" in this field.
        exerciseVideo = exercise.getExerciseVideo() == null ? "" : exercise.getExerciseVideo();
        overviewVideo = exercise.getOverviewVideo() != null ? exercise.getOverviewVideo() : "";
        announcement = exercise.getAnnouncement();
        complete = exercise.isComplete();
        clinicShared = exercise.getClinicShared();
        clinicGroupShared = exercise.getClinicGroupShared();
        stills = exercise.getStills();
        authorId = exercise.getAuthorId();
        clinicId = exercise.getClinicId();
        archived = exercise.isArchived();
        markedForDeletion = exercise.isMarkedForDeletion();
        overviewVideoLocalPath = exercise.getOverviewVideoLocalPath();
        exerciseVideoLocalPath = exercise.getExerciseVideoLocalPath();
        announcementLocalPath = exercise.getAnnouncementLocalPath();
        quantityType = exercise.getQuantityType();
        talsaDex = exercise.isTalsaDex();
        shared = exercise.isShared();
        sets = exercise.getSets();
        repetitions = exercise.getRepetitions();
        secondsPerRep = exercise.getSecondsPerRep();
        // identifier is not declared in this class; it comes from BaseModel.
        identifier = exercise.getIdentifier();
        overviewVideoDownloadPath = exercise.getOverviewVideoDownloadPath();
        exerciseVideoDownloadPath = exercise.getExerciseVideoDownloadPath();
        duration = exercise.getDuration();
        privateFlag = exercise.isPrivateFlag();
        patient = exercise.getPatient();
        overviewVideoAspectFill = exercise.isOverviewVideoAspectFill();
        exerciseVideoAspectFill = exercise.isExerciseVideoAspectFill();
        parentExercise = exercise.getParentExercise();
        clinicShared = exercise.getClinicShared();
        clinicGroupShared = exercise.getClinicGroupShared();
        patientId = exercise.getPatientId();
        tags = exercise.getTags();
        specialInstructions = exercise.getSpecialInstructions();
        precautions = exercise.getPrecautions();
        muscleFiringPattern = exercise.getMuscleFiringPattern();
        compensatoryPatterns = exercise.getCompensatoryPatterns();
        resistanceItem = exercise.getResistanceItem();
        resistanceItemValue = exercise.getResistanceItemValue();
        metronome = exercise.getMetronome();
        reportOnly = exercise.isReportOnly();
        clinicGroupId = exercise.getClinicGroupId();
        clinicGroup = exercise.getClinicGroup();
    }

    public String getExerciseId()
    {
        return exerciseId;
    }

    public void setExerciseId(String exerciseId)
    {
        this.exerciseId = exerciseId;
    }

    public long getCreated()
    {
        return created;
    }

    public void setCreated(long created)
    {
        this.created = created;
    }

    public long getEdited()
    {
        return edited;
    }

    public void setEdited(long edited)
    {
        this.edited = edited;
    }

    public String getName()
    {
        return exerciseName;
    }

    public void setName(String exerciseName)
    {
        this.exerciseName = exerciseName;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getPurpose()
    {
        return purpose;
    }

    public void setPurpose(String purpose)
    {
        this.purpose = purpose;
    }

    public Therapist getAuthor()
    {
        return author;
    }

    public void setAuthor(Therapist author)
    {
        this.author = author;
    }

    public Clinic getClinic()
    {
        return clinic;
    }

    public void setClinic(Clinic clinic)
    {
        this.clinic = clinic;
    }

    public String getInstructions()
    {
        return instructions;
    }

    public void setInstructions(String instructions)
    {
        this.instructions = instructions;
    }

    public String getCuesAndTips()
    {
        return cuesAndTips;
    }

    public void setCuesAndTips(String cuesAndTips)
    {
        this.cuesAndTips = cuesAndTips;
    }

    public String getOverviewVideo()
    {
        return overviewVideo;
    }

    public void setOverviewVideo(String overviewVideo)
    {
        this.overviewVideo = overviewVideo;
    }

    public String getExerciseVideo()
    {
        return exerciseVideo;
    }

    public void setExerciseVideo(String exerciseVideo)
    {
        this.exerciseVideo = exerciseVideo;
    }

    public String getAnnouncement()
    {
        return announcement;
    }

    public void setAnnouncement(String announcement)
    {
        this.announcement = announcement;
    }

    /**
     * Returns the array itself, so changes made through it show in this exercise.
     */
    public String[] getStills()
    {
        return stills;
    }

    public void setStills(String[] stills)
    {
        this.stills = stills;
    }

    /**
     * Writes into the existing array: stills must already be set and index must lie within its
     * length, otherwise the array access throws.
     */
    public void setStill(int index, String still)
    {
        this.stills[index] = still;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl)
    {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getAuthorId()
    {
        return authorId;
    }

    public void setAuthorId(String authorId)
    {
        this.authorId = authorId;
    }

    public String getClinicId()
    {
        return clinicId;
    }

    public void setClinicId(String clinicId)
    {
        this.clinicId = clinicId;
    }

    public boolean isArchived()
    {
        return archived;
    }

    public void setArchived(boolean archived)
    {
        this.archived = archived;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    public Boolean getClinicShared()
    {
        return clinicShared;
    }

    public void setClinicShared(Boolean clinicShared)
    {
        this.clinicShared = clinicShared;
    }

    public boolean isMarkedForDeletion()
    {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion)
    {
        this.markedForDeletion = markedForDeletion;
    }

    public String getExerciseName()
    {
        return exerciseName;
    }

    public void setExerciseName(String exerciseName)
    {
        this.exerciseName = exerciseName;
    }

    public String getOverviewVideoLocalPath()
    {
        return overviewVideoLocalPath;
    }

    public void setOverviewVideoLocalPath(String overviewVideoLocalPath)
    {
        this.overviewVideoLocalPath = overviewVideoLocalPath;
    }

    public String getExerciseVideoLocalPath()
    {
        return exerciseVideoLocalPath;
    }

    public void setExerciseVideoLocalPath(String exerciseVideoLocalPath)
    {
        this.exerciseVideoLocalPath = exerciseVideoLocalPath;
    }

    public String getAnnouncementLocalPath()
    {
        return announcementLocalPath;
    }

    public void setAnnouncementLocalPath(String announcementLocalPath)
    {
        this.announcementLocalPath = announcementLocalPath;
    }

    public Boolean getClinicGroupShared()
    {
        return clinicGroupShared;
    }

    public void setClinicGroupShared(Boolean clinicGroupShared)
    {
        this.clinicGroupShared = clinicGroupShared;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public String getQuantityType()
    {
        return quantityType;
    }

    public void setQuantityType(String quantityType)
    {
        this.quantityType = quantityType;
    }

    public boolean isTalsaDex()
    {
        return talsaDex;
    }

    public void setTalsaDex(boolean talsaDex)
    {
        this.talsaDex = talsaDex;
    }

    public boolean isShared()
    {
        return shared;
    }

    public void setShared(boolean shared)
    {
        this.shared = shared;
    }

    public int getSets()
    {
        return sets;
    }

    public void setSets(int sets)
    {
        this.sets = sets;
    }

    public int getRepetitions()
    {
        return repetitions;
    }

    public void setRepetitions(int repetitions)
    {
        this.repetitions = repetitions;
    }

    public int getSecondsPerRep()
    {
        return secondsPerRep;
    }

    public void setSecondsPerRep(int secondsPerRep)
    {
        this.secondsPerRep = secondsPerRep;
    }

    public String getOverviewVideoDownloadPath()
    {
        return overviewVideoDownloadPath;
    }

    public void setOverviewVideoDownloadPath(String overviewVideoDownloadPath)
    {
        this.overviewVideoDownloadPath = overviewVideoDownloadPath;
    }

    public String getExerciseVideoDownloadPath()
    {
        return exerciseVideoDownloadPath;
    }

    public void setExerciseVideoDownloadPath(String exerciseVideoDownloadPath)
    {
        this.exerciseVideoDownloadPath = exerciseVideoDownloadPath;
    }

    public boolean isOverviewVideoAspectFill()
    {
        return overviewVideoAspectFill;
    }

    public void setOverviewVideoAspectFill(boolean overviewVideoAspectFill)
    {
        this.overviewVideoAspectFill = overviewVideoAspectFill;
    }

    public boolean isExerciseVideoAspectFill()
    {
        return exerciseVideoAspectFill;
    }

    public void setExerciseVideoAspectFill(boolean exerciseVideoAspectFill)
    {
        this.exerciseVideoAspectFill = exerciseVideoAspectFill;
    }

    public ParentExercise getParentExercise()
    {
        return parentExercise;
    }

    public void setParentExercise(ParentExercise parentExercise)
    {
        this.parentExercise = parentExercise;
    }

    /**
     * True only when both video fields are non-null and stills holds at least one entry; empty
     * strings count as present, so "" for both videos plus one still returns true.
     */
    public boolean isReadyForSubmission()
    {
        return (overviewVideo != null && exerciseVideo != null && stills != null && stills.length > 0);
    }

    public boolean isPrivateFlag()
    {
        return privateFlag;
    }

    public void setPrivateFlag(boolean privateFlag)
    {
        this.privateFlag = privateFlag;
    }

    public Patient getPatient()
    {
        return patient;
    }

    public void setPatient(Patient patient)
    {
        this.patient = patient;
    }

    public String getPatientId()
    {
        return patientId;
    }

    public void setPatientId(String patientId)
    {
        this.patientId = patientId;
    }

    /**
     * Returns the list itself, shared with any exercise that copied it.
     */
    public List<TagResource> getTags()
    {
        return tags;
    }

    public void setTags(List<TagResource> tags)
    {
        this.tags = tags;
    }

    public String getSpecialInstructions()
    {
        return specialInstructions;
    }

    public void setSpecialInstructions(String specialInstructions)
    {
        this.specialInstructions = specialInstructions;
    }

    public String getPrecautions()
    {
        return precautions;
    }

    public void setPrecautions(String precautions)
    {
        this.precautions = precautions;
    }

    public String getMuscleFiringPattern()
    {
        return muscleFiringPattern;
    }

    public void setMuscleFiringPattern(String muscleFiringPattern)
    {
        this.muscleFiringPattern = muscleFiringPattern;
    }

    public String getCompensatoryPatterns()
    {
        return compensatoryPatterns;
    }

    public void setCompensatoryPatterns(String compensatoryPatterns)
    {
        this.compensatoryPatterns = compensatoryPatterns;
    }

    public ResistanceItemResource getResistanceItem()
    {
        return resistanceItem;
    }

    public void setResistanceItem(ResistanceItemResource resistanceItem)
    {
        this.resistanceItem = resistanceItem;
    }

    public String getResistanceItemValue()
    {
        return resistanceItemValue;
    }

    public void setResistanceItemValue(String resistanceItemValue)
    {
        this.resistanceItemValue = resistanceItemValue;
    }

    public int getMetronome()
    {
        return metronome;
    }

    public void setMetronome(int metronome)
    {
        this.metronome = metronome;
    }

    public boolean isReportOnly()
    {
        return reportOnly;
    }

    public void setReportOnly(boolean reportOnly)
    {
        this.reportOnly = reportOnly;
    }

    public String getClinicGroupId()
    {
        return clinicGroupId;
    }

    public void setClinicGroupId(String clinicGroupId)
    {
        this.clinicGroupId = clinicGroupId;
    }

    public ClinicGroupResource getClinicGroup()
    {
        return clinicGroup;
    }

    public void setClinicGroup(ClinicGroupResource clinicGroup)
    {
        this.clinicGroup = clinicGroup;
    }

    /**
     * Compares exerciseId alone, so two exercises with the same id but different titles are equal;
     * this exercise's exerciseId must be set, since it is dereferenced for any Exercise argument,
     * and a null or non-Exercise argument gives false.
     */
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object != null && object instanceof Exercise)
        {
            result = exerciseId.equals(((Exercise) object).getExerciseId());
        }

        return result;
    }

    /**
     * Returns true when any of nine fields differs: title, exerciseName, thumbnail, both videos,
     * stills, instructions, cuesAndTips and announcement. Other fields are ignored, so two
     * exercises that differ only in sets or tags give false. It is not the inverse of equals: the
     * same exerciseId with different titles makes both equals and notEquals true. The argument
     * must not be null, since its getters are called directly.
     */
    public boolean notEquals(Exercise exercise)
    {
        // Each flag below is true when its field matches. A field that is null on both sides
        // matches. For example, a null title on both sides does not make notEquals return true.
        boolean didTitleChange = title != null ? title.equals(exercise.getTitle()) : exercise.getTitle() == null;
        boolean didExerciseNameChange = exerciseName != null ? exerciseName.equals(exercise.getExerciseName()) : exercise.getExerciseName() == null;
        boolean didThumbnailChange = thumbnail != null ? thumbnail.equals(exercise.getThumbnail()) : exercise.getThumbnail() == null;
        boolean didOverviewVideoChange = overviewVideo != null ? overviewVideo.equals(exercise.getOverviewVideo()) : exercise.getOverviewVideo() == null;
        boolean didExerciseVideoChange = exerciseVideo != null ? exerciseVideo.equals(exercise.getExerciseVideo()) : exercise.getExerciseVideo() == null;
        // One null and one non-null array, or arrays of different lengths, leave this false
        // because the block below is skipped.
        boolean didStillsChange = stills == null && exercise.getStills() == null;

        // Stills match when both arrays are null, or have the same length and equal entries in
        // the same order.
        if (stills != null && exercise.getStills() != null && stills.length == exercise.getStills().length)
        {
            // Equal lengths with both arrays present: assume a match, then let the loop disprove
            // it.
            didStillsChange = true;

            for (int i = 0; i < stills.length; i++)
            {
                // Entries are compared with equals on this side, so each entry of this array must
                // be non-null; the first mismatch stops the loop, for example ["a","b"] against
                // ["a","c"] clears the flag at i = 1.
                if (!stills[i].equals(exercise.getStills()[i]))
                {
                    didStillsChange = false;
                    break;
                }
            }
        }

        // Same outcome as the title pattern: the null branch is true only when the other side's
        // value is null too.
        boolean didInstructionsChange = instructions != null ? instructions.equals(exercise.getInstructions()) : instructions == null && exercise.getInstructions() == null;
        boolean didCuesAndTipsChange = cuesAndTips != null ? cuesAndTips.equals(exercise.getCuesAndTips()) : cuesAndTips == null && exercise.getCuesAndTips() == null;
        boolean didAnnouncementChange = announcement != null ? announcement.equals(exercise.getAnnouncement()) : exercise.getAnnouncement() == null;

        // Example: if only announcement differs, its flag is false, the conjunction is false, and
        // the method returns true.
        return !(didTitleChange && didExerciseNameChange && didThumbnailChange && didOverviewVideoChange && didExerciseVideoChange && didStillsChange && didInstructionsChange && didCuesAndTipsChange && didAnnouncementChange);
    }
}
