/*
 * Holds the key and column name strings for the local database, grouped by table in nested classes
 * so callers write names such as DatabaseTable.EpisodeTable.EPISODE_ID instead of bare strings.
 * Every nested table class extends BaseTable and so also carries IDENTIFIER. Several tables reuse
 * the same string; clinicId, for example, appears in ClinicTable, ClinicTableEpisode, EpisodeTable
 * and ExerciseTable. The episode variants of the patient and clinic tables use prefixed names such
 * as patientFirstName and clinicThumbnail. Only constants are declared; nothing here reads or
 * writes data.
 */
package com.talsadex.therapist.repository.table;

/**
 * Table structure for the local database
 */

public final class DatabaseTable {

    /**
     * The private constructor keeps DatabaseTable from being instantiated outside itself. The
     * nested classes are inner, not static, so their public constructors still need an enclosing
     * DatabaseTable instance, while the constants are read through the class names with no
     * instance at all.
     */
    private DatabaseTable() {}

    /**
     * Apart from patientId, username, dateOfBirth, thumbnail and thumbnailUrl, these names carry a
     * patient prefix (patientFirstName, patientCreated, patientEdited), so they differ from the
     * firstName, created and edited used by PatientTable, EpisodeTable and others. It also adds
     * lead, active, inPlan and subscribed, which PatientTable lacks.
     */
    public final class PatientTableEpisode extends BaseTable {
        public PatientTableEpisode(){
        }
        /**
         * Static fields compile in a non-static inner class because each one is a compile-time
         * String constant. Java versions before 16 would reject a static field that is not a
         * constant, in this and every other table class here.
         */
        public static final String PATIENT_ID = "patientId";
        public static final String USERNAME = "username";
        public static final String FIRST_NAME = "patientFirstName";
        public static final String LAST_NAME = "patientLastName";
        public static final String CREATED = "patientCreated";
        public static final String EDITED = "patientEdited";
        public static final String DATE_OF_BIRTH = "dateOfBirth";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URL = "thumbnailUrl";
        public static final String LEAD = "lead";
        public static final String ACTIVE = "active";
        public static final String INPLAN = "inPlan";
        public static final String SUBSCRIBED = "subscribed";
    }

    /**
     * The thumbnail keys are the plain strings thumbnail and thumbnailUrl, the same as in
     * PersonTable, PatientTable and others.
     */
    public final class ClinicTable extends BaseTable {
        public ClinicTable(){
        }
        public static final String CLINIC_ID = "clinicId";
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String EDITED = "clinicEdited";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URL = "thumbnailUrl";
    }

    /**
     * Same constant names as ClinicTable, but THUMBNAIL and THUMBNAIL_URL map to clinicThumbnail
     * and clinicThumbnailUrl, so switching a caller between the two classes changes which key is
     * used for the image.
     */
    public final class ClinicTableEpisode extends BaseTable {
        public ClinicTableEpisode(){
        }
        public static final String CLINIC_ID = "clinicId";
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String EDITED = "clinicEdited";
        public static final String THUMBNAIL = "clinicThumbnail";
        public static final String THUMBNAIL_URL = "clinicThumbnailUrl";
    }

    /**
     * The value strings match MessageSenderTable, except that the id key is personId rather than
     * senderId and there is no created key.
     */
    public final class PersonTable extends BaseTable {
        public PersonTable(){
        }
        public static final String PERSON_ID = "personId";
        public static final String USERNAME = "username";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String EDITED = "edited";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URL = "thumbnailUrl";
    }

    public final class PatientTable extends BaseTable {
        public PatientTable(){
        }
        public static final String PATIENT_ID = "patientId";
        public static final String USERNAME = "username";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String DATE_OF_BIRTH = "dateOfBirth";
        public static final String CREATED = "created";
        public static final String EDITED = "edited";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URL = "thumbnailUrl";
    }

    /**
     * The linked metrics row id is stored under metricsId here. EpisodeMetricsTable names its own
     * id just id and points back through episodeId, the same string as EPISODE_ID.
     */
    public final class EpisodeTable extends BaseTable {
        public EpisodeTable(){
        }
        public static final String EPISODE_ID = "episodeId";
        public static final String PATIENT_ID = "patientId";
        public static final String DESCRIPTION = "episodeDescription";
        public static final String CLINIC_ID = "clinicId";
        public static final String BEGIN_DATE = "beginDate";
        public static final String METRICS_ID = "metricsId";
        public static final String EDITED = "edited";
        public static final String CREATED = "created";
        public static final String ARCHIVED = "archived";
        public static final String PATIENT = "patient";
        public static final String CLINIC = "clinic";
        public static final String CUSTOM_VALUES = "customValues";
        public static final String MEASURE_VALUES = "measureValues";
        public static final String EPISODE_METRICS = "episodeMetrics";
        public static final String CELL_COLOR = "cellColor";
        public static final String CARE_GROUPS = "careGroups";
    }

    public final class EpisodeMetricsTable extends BaseTable {
        public EpisodeMetricsTable(){
        }
        /**
         * The string is id, not metricsId, so this constant cannot be swapped for
         * EpisodeTable.METRICS_ID.
         */
        public static final String METRICS_ID = "id";
        public static final String METRIC_EPISODE_ID = "episodeId";
        public static final String COMPLIANCE = "compliance";
        public static final String PAIN = "pain";
        public static final String SATISFACTION = "satisfaction";
        public static final String PRE_WORKOUT_PAIN = "preWorkoutPain";
        public static final String COMPOSITE = "composite";
        public static final String RECOVERY = "recovery";
        public static final String WITHIN_GRACE_PERIOD = "withinGracePeriod";
    }

    /**
     * Declares only TYPE_ID; the inherited IDENTIFIER is its other key.
     */
    public final class EpisodeOfCareTypeTable extends BaseTable{
        public EpisodeOfCareTypeTable(){}
        public static final String TYPE_ID = "typeId";
    }

    public final class MeasureSummaryTable extends BaseTable{
        public MeasureSummaryTable(){}
        public static final String MEASURE_SUMMARY_ID = "measureSummaryId";
    }

    /**
     * AUDIO_URL, VIDEO_URL and IMAGE_URL have singular constant names but plural values
     * (audioUrls, videoUrls, imageUrls). They are separate keys from audio, video and images.
     */
    public final class MessageTable extends BaseTable {

        public MessageTable(){
        }

        public static final String MESSAGE_ID = "messageId";
        public static final String EPISODE_OF_CARE_ID = "episodeOfCareId";
        public static final String FROM_PATIENT = "fromPatient";
        public static final String READ = "read";
        public static final String TIMESTAMP = "timestamp";
        public static final String UPLOAD_URL = "uploadUrl";
        public static final String LOCAL_MEDIA_URL = "localMediaUrl";
        public static final String MEDIA_GUID = "mediaGUID";
        public static final String CREATED = "created";
        public static final String EDITED = "edited";
        public static final String TEXT = "text";
        public static final String AUDIO = "audio";
        public static final String VIDEO = "video";
        public static final String IMAGES = "images";
        public static final String AUDIO_URL = "audioUrls";
        public static final String VIDEO_URL = "videoUrls";
        public static final String IMAGE_URL = "imageUrls";
    }

    public final class MessageSenderTable extends BaseTable {

        public MessageSenderTable(){
        }

        public static final String SENDER_ID = "senderId";
        public static final String USERNAME = "username";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String EDITED = "edited";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URL = "thumbnailUrl";
        public static final String CREATED = "created";
    }

    /**
     * Keeps two thumbnail pairs, thumbnail/thumbnailUrl and
     * exerciseThumbnail/exerciseThumbnailUrl. NAME maps to exerciseName, not the name string used
     * by ClinicTable, PrescriptionTable and CareGroupTable.
     */
    public final class ExerciseTable extends BaseTable {

        public ExerciseTable(){
        }

        public static final String EXERCISE_ID = "exerciseId";
        public static final String AUTHOR_ID = "authorId";
        public static final String CLINIC_ID = "clinicId";
        public static final String PATIENT = "patient";
        public static final String CREATED = "created";
        public static final String EDITED = "edited";
        public static final String NAME = "exerciseName";
        public static final String TITLE = "title";
        public static final String PURPOSE = "purpose";
        public static final String REPORT_ONLY = "reportOnly";
        public static final String ARCHIVED = "archived";
        public static final String MARKED_FOR_DELETION = "markedForDeletion";
        public static final String INSTRUCTIONS = "instructions";
        public static final String CUES_AND_TIPS = "cuesAndTips";
        public static final String ANNOUNCEMENT = "announcement";
        public static final String SETS = "sets";
        public static final String REPETITIONS = "repetitions";
        public static final String QUANTITY_TYPE = "quantityType";
        public static final String AUTHOR = "author";
        public static final String CLINIC = "clinic";
        public static final String SHARED = "shared";
        public static final String COMPLETE = "complete";
        public static final String PRIVATE_FLAG = "privateFlag";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URL = "thumbnailUrl";
        public static final String EXERCISE_VIDEO = "exerciseVideo";
        public static final String EXERCISE_THUMBNAIL = "exerciseThumbnail";
        public static final String EXERCISE_THUMBNAIL_URL = "exerciseThumbnailUrl";
        public static final String OVERVIEW_VIDEO = "overviewVideo";
        public static final String STILLS = "stills";
        /**
         * The constant name and its string value differ, so search for usages by the string
         * talsaDex as well as by IN_HAND_HEALTH.
         */
        public static final String IN_HAND_HEALTH = "talsaDex";
        public static final String SECONDS_PER_REP = "secondsPerRep";
    }
    /**
     * No id constant is declared here, so the inherited IDENTIFIER is the only id-like key.
     */
    public final class PrescriptionTable extends BaseTable {
        public PrescriptionTable(){
        }
        public static final String NAME = "name";
        public static final String INSTRUCTIONS = "instructions";
        public static final String FREQUENCY_PER_DAY = "frequencyPerDay";
        public static final String PRESCRIPTION_EXERCISES = "prescriptionExercises";
        public static final String PRESCRIBED = "prescribed";
        public static final String TRUST_CLAIMED_ALL_DONE = "trustClaimedAllDone";
    }

    public final class CareGroupTable extends BaseTable {
        public CareGroupTable(){
        }
        public static final String CARE_GROUP_ID = "careGroupId";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
    }

    /**
     * Shared parent of every table class. It is private, so only DatabaseTable and its members can
     * name it directly, and each subclass inherits IDENTIFIER from it.
     */
    private class BaseTable {
        public static final String IDENTIFIER = "identifier";
    }

}
