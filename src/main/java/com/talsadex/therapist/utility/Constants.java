/*
 * Gathers the keys, codes, folder names, path templates and URL builders that screens,
 * preferences, intents, requests and file storage must agree on into one holder that cannot be
 * instantiated. Most fields are compile-time constants, which callers copy in at build time. The
 * URL pieces instead read the API base and suffix from the shared APIManager. BASE_MEDIA_URL, the
 * arrays, SHOULD_REFRESH_PATIENT_LIST and the static methods all touch the class itself, so the
 * first use of any of them runs class initialization, which queries APIManager to build
 * BASE_MEDIA_URL.
 */
package com.talsadex.therapist.utility;

import android.Manifest;

import com.talsadex.therapist.manager.APIManager;

/**
 * Final with a private constructor, so it is never subclassed or instantiated; every member is
 * static.
 */
public final class Constants {

    //region VARIABLES

    //region BASE URL
    public static final String BASE_MEDIA_URL = getBaseUrl() + (!getBaseUrl().contains("com/") ? "/" : "") + getAPISuffix();
    /**
     * Folder names end in '/' so they can be appended straight after a path or URL prefix and
     * followed by a file name.
     */
    public static final String AUDIO_DIRECTORY = "audio/";
    public static final String IMAGE_DIRECTORY = "image/";
    public static final String VIDEO_DIRECTORY = "video/";
    //endregion

    //region Redirect Query Param
    public static final String REDIRECT = "?redirect=true";
    /**
     * AND_REDIRECT is the form to append when the URL already has a query string; REDIRECT, with
     * '?', only fits a URL with none, e.g. path + REDIRECT but path + "?x=1" + AND_REDIRECT.
     */
    public static final String AND_REDIRECT = "&redirect=true";
    //endregion

    //region Path key
    public static final String PATH_KEY_APPLICATION_ID = "applicationId";
    /**
     * Names written in braces in the path templates further down must match these texts exactly,
     * e.g. PATH_KEY_CLINIC_ID and {clinicId}.
     */
    public static final String PATH_KEY_PERSON_ID = "personId";
    public static final String PATH_KEY_DEVICE_ID = "deviceId";
    public static final String PATH_KEY_CLINIC_ID = "clinicId";
    public static final String PATH_KEY_PATIENT_ID = "patientId";
    public static final String PATH_KEY_STAFF_ID = "staffId";
    /**
     * Hyphenated, unlike its neighbours, because it matches the {rtc-room-id} placeholder in
     * DELETE_RTC_ROOM_PATH_URL; changing one without the other puts them out of step.
     */
    public static final String PATH_KEY_ROOM_ID = "rtc-room-id";
    public static final String PATH_KEY_MESSAGE_ID = "messageId";
    public static final String PATH_KEY_EXERCISE_ID = "exerciseId";
    public static final String PATH_KEY_EPISODE_ID = "episodeId";
    public static final String PATH_KEY_CLINIC_GROUP_ID = "clinicGroupId";
    public static final String PATH_KEY_THERAPIST_ID = "therapistId";
    public static final String PATH_KEY_ACTIVE = "active";
    public static final String PATH_KEY_ALERT_ID = "alertId";
    public static final String PATH_KEY_COMPLETE = "complete";
    public static final String PATH_KEY_COPY = "copy";
    public static final String PATH_KEY_END = "end";
    public static final String PATH_KEY_ENDED = "ended";
    public static final String PATH_KEY_LEAD = "lead";
    public static final String PATH_KEY_RESUME = "resume";
    public static final String PATH_KEY_USERNAME = "username";
    public static final String PATH_KEY_COUNT = "count";
    public static final String PATH_KEY_CLIENT_ID = "clientId";
    public static final String PATH_KEY_PERIOD = "period";
    public static final String PATH_KEY_LEAN = "lean";
    public static final String PATH_KEY_CONTENT_TYPE = "contentType";
    public static final String PATH_KEY_LIMIT = "limit";
    public static final String PATH_KEY_ORDER = "order";
    public static final String PATH_KEY_CONTEXT_TYPE = "contextType";
    public static final String PATH_KEY_PRIVATE = "private";
    public static final String PATH_KEY_PRESCRIPTION_ID = "prescriptionId";
    public static final String PATH_KEY_RESOURCE_MATERIAL_ID = "resourceMaterialId";
    public static final String PATH_KEY_SESSION_ID = "sessionId";
    public static final String PATH_KEY_NAME = "name";
    //endregion

    //region Path value
    public static final String PATH_VALUE_THERAPIST = "therapist";
    public static final String PATH_VALUE_CLINIC = "clinic";
    public static final String PATH_VALUE_RECENT = "Recent";
    //endregion

    //region REQUEST CONSTANTS

    // Constants for Authentication header
    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    /**
     * REQUEST_CONTENT_TYPE_PDF and REQUEST_CONTENT_TYPE_VIDEO hold the same strings as
     * MEDIA_TYPE_RESOURCE_PDF and MEDIA_TYPE_RESOURCE_VIDEO below, so a change to one pair should
     * be made to the other as well.
     */
    public static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String REQUEST_CONTENT_TYPE_AUDIO = "audio/x-wav";
    public static final String REQUEST_CONTENT_TYPE_IMAGE = "image/png";
    public static final String REQUEST_CONTENT_TYPE_VIDEO = "video/mp4";
    public static final String REQUEST_CONTENT_TYPE_PDF = "application/pdf";


    /**
     * Page sizes: 30 items by default, 20 for episodes, and 1000 as a large cap.
     */
    public static final int REQUEST_LIMIT_DEFAULT = 30;
    public static final int REQUEST_EPISODE_LIMIT = 20;
    public static final int REQUEST_LIMIT_1000 = 1000;

    //endregion

    //region SHARED PREFERENCE CONSTANTS
    // Shared preference constants
    public static final String SHARED_PREFERENCE_CREDENTIALS_NAME = "IHH_Therapist_Credentials";
    /**
     * Preferences are looked up by exact key within a given file, so changing any of these strings
     * leaves values already saved under the old text unreadable.
     */
    public static final String SHARED_PREFERENCE_KEY_USERNAME = "IHH_Therapist_Credentials_username";
    public static final String SHARED_PREFERENCE_KEY_PASSWORD = "IHH_Therapist_Credentials_password";
    public static final String SHARED_PREFERENCE_KEY_PERSONID = "IHH_Therapist_Credentials_person_id";
    public static final String SHARED_PREFERENCE_KEY_CURRENT_THERAPIST = "IHH_Therapist_Current_Therapist";
    public static final String SHARED_PREFERENCE_KEY_CURRENT_CLINIC = "IHH_Therapist_Current_Clinic";
    public static final String SHARED_PREFERENCE_KEY_CURRENT_CLINIC_GROUP_RES_ID = "IHH_Therapist_Current_Clinic_group_resource";
    public static final String SHARED_PREFERENCE_KEY_SESSIONID = "IHH_Therapist_Credentials_session_id";
    public static final String SHARED_PREFERENCE_KEY_SESSION_EXPIRATION = "IHH_Therapist_Credentials_session_expiration";
    public static final String SHARED_PREFERENCE_KEY_USER_LOGIN_DATA = "user_login_data";
    public static final String SHARED_PREFERENCE_KEY_IS_DB_DELETED = "isOldDatabaseDeleted";
    public static final String SHARED_PREFERENCE_KEY_API_BASE_URL = "IHH_Therapist_api_base_url";
    public static final String SHARED_PREFERENCE_KEY_API_URL_SUFFIX = "IHH_Therapist_api_url_suffix";
    public static final String SHARED_PREFERENCE_KEY_VERSION_CODE = "versionCode";


    // Shared preference constants for user settings
    public static final String SHARED_PREFERENCE_SETTINGS_NAME = "IHH_Therapist_User_Settings";
    public static final String KEY_DISMISSIBLE = "dismissible";
    public static final String KEY_RESUME_EPISODE = "resumeEpisodes";
    public static final String KEY_RESUME_EXERCISE = "resumeExercises";
    public static final String KEY_RESUME_PRESET = "resumePresetMessages";
    public static final String SHARED_PREFERENCE_KEY_USER_APP_SETTINGS = "IHH_Therapist_user_application_setting";

    // Shared preference constants for user usage data
    public static final String SHARED_PREFERENCE_USAGE_DATA_NAME = "IHH_Therapist_Usage_Data";
    public static final String SHARED_PREFERENCE_KEY_USAGE_DATA = "IHH_Therapist_user_usage_data";
    public static final String SHARED_PREFERENCE_KEY_FILENAME_INDEX = "IHH_Therapist_filename_index";

    //for user last login time
    public static final String SHARED_PREFERENCE_USER_LOGIN_DATA_NAME = "IHH_User_Login_Data";

    //for user data
    public static final String SHARED_PREFERENCE_USER_DETAIL_NAME = "IHH_User_Detail";

    public static final String SHARED_PREFERENCE_USER_DETAIL_USERNAME = "user_name";
    //endregion

    public static final String SHARED_PREFERENCE_DB = "IHH_DB_Preference";

    //To keep the status of background alarms
    public static final String SHARED_PREFERENCE_ALARMS = "IHH_PATIENT_BACKGROUND_FETCH_ALARM";
    public static final String SHARED_PREFERENCE_ALARMS_STATUS = "isAlarmSet";

    // Default messages
    public static final String SYSTEM_TYPE_PROGRESS = "progress";


    //region Intent Query Data
    public static final String INTENT_QUERY_PARAM_USERNAME = "username";
    /**
     * Same texts as INTENT_KEY_USERNAME and INTENT_KEY_PASSWORD below.
     */
    public static final String INTENT_QUERY_PARAM_PASSWORD = "password";
    //endregion

    //region Intent extra keys
    public static final String INTENT_KEY_PATIENT = "patient";
    /**
     * Extras share one namespace per Intent or Bundle, so constants with equal text overwrite each
     * other if both are put on the same Intent. For example, INTENT_KEY_DESCRIPTION and
     * INTENT_KEY_EPISODE_DESCRIPTION are both "description".
     */
    public static final String INTENT_KEY_EPISODE = "episode";
    public static final String INTENT_KEY_USERNAME = "username";
    public static final String INTENT_KEY_PASSWORD = "password";
    public static final String INTENT_KEY_AUDIO_URI = "audio";
    public static final String INTENT_KEY_VIDEO_URI = "video";
    public static final String INTENT_KEY_IMAGE_URI = "image";
    public static final String INTENT_KEY_INSTRUCTIONS = "instructions";
    public static final String INTENT_KEY_ASSOCIATE = "associate";
    public static final String INTENT_KEY_FIRST_NAME = "firstName";
    public static final String INTENT_KEY_LAST_NAME = "lastName";
    public static final String INTENT_KEY_TEXT = "text";
    public static final String INTENT_KEY_DESCRIPTION = "description";
    public static final String INTENT_KEY_PRIVATE_EXERCISE = "shouldStartPrivateExercise";
    public static final String INTENT_KEY_PRIVATE_RESOURCE = "shouldStartPrivateResource";
    public static final String INTENT_KEY_EDITING = "editing";
    public static final String INTENT_KEY_RESOURCE_FLAG = "resource";
    public static final String INTENT_KEY_RESOURCE_PROCESSING_FLAG = "processing";
    public static final String INTENT_KEY_NEW_VERSION = "newVersion";
    public static final String INTENT_SCHEME_LOGIN_USER = "LoginUser";
    public static final String INTENT_KEY_PATIENT_ID = "patientId";
    public static final String INTENT_KEY_TIP_TYPE = "tipType";
    public static final String INTENT_KEY_PRIVATE_RESOURCE_FLAG = "privateResource";

    public static final String INTENT_KEY_HTML_CONTENT = "htmlContent";

    public static final String INTENT_KEY_MESSAGE_ID = "messageId";

    public static final String INTENT_KEY_EPISODE_DESCRIPTION = "description";
    public static final String INTENT_KEY_FILE_URL = "fileURL";
    public static final String INTENT_KEY_INSTRUCTIONS_TEXT = "instructionsText";
    public static final String INTENT_KEY_IS_RESOURCE_VIDEO_INSTRUCTIONS = "resourceVideoInstructionsText";
    public static final String INTENT_KEY_PDF_FLAG = "isPDFFlagEnabled";

    public static final String INTENT_KEY_MESSAGE_CLINICAL = "clinical";

    public static final String INTENT_KEY_SHOULD_HIDE_SELECT_BUTTON = "hideButton";
    public static final String INTENT_KEY_IS_INSTRUCTIONS = "isInstructions";
    //endregion

    // Request code constants
    public static final int REQUEST_CODE_INSTRUCTIONS = 0;
    public static final int REQUEST_CODE_CUES = 1;
    /**
     * Shares the value 0 with REQUEST_CODE_INSTRUCTIONS, so a result handler that can receive both
     * cannot tell them apart by request code alone.
     */
    public static final int REQUEST_CODE_VIEW_MESSAGE = 0;

    /**
     * Two-digit, zero-padded codes held as strings, so "01" keeps its leading zero when
     * concatenated.
     */
    public static final String CODE_API_CALL_1 = "01";
    public static final String CODE_API_CALL_2 = "02";
    public static final String CODE_API_CALL_3 = "03";
    public static final String CODE_API_CALL_4 = "04";

    public static final int REQUEST_CODE_VIRTUAL_VISIT = 39;
    public static final int RESULT_CODE_VIRTUAL_VISIT_BACK_PRESSED = 38;

    // Media Types
    public static final int MEDIA_TYPE_IMAGE = 0;
    /**
     * Consecutive ints from 0 to 4. The two audio formats have separate values, so code that picks
     * an extension or content type must handle 2 and 3 separately.
     */
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO_MP3 = 2;
    public static final int MEDIA_TYPE_AUDIO_WAV = 3;
    public static final int MEDIA_TYPE_PDF = 4;
    /**
     * These are MIME strings, not ints like the media types above.
     */
    public static final String MEDIA_TYPE_RESOURCE_PDF = "application/pdf";
    public static final String MEDIA_TYPE_RESOURCE_VIDEO = "video/mp4";

    // Intent Request code and Result Code

    public static final int RESULT_EXERCISE_OUT_OF_DATE = 33;
    public static final int RESULT_RESOURCE_OUT_OF_DATE = 34;
    public static final int RESULT_CODE_PRESET_MESSAGE_SELECTED = 55;


    // Settings Screen setting id
    public static final int SETTINGS_ID_SIGN_OUT = 0;
    /**
     * Setting ids (0 to 4) and row types (0 to 3) are separate scales. The divider is 2 in both,
     * but that does not make ids and row types interchangeable.
     */
    public static final int SETTINGS_ID_FAST_PRIVATE_WIZARD = 1;
    public static final int SETTINGS_ID_DIVIDER = 2;
    public static final int SETTINGS_ID_HIDE_PAPER_ONLY_PATIENTS = 3;    // Hide patients as per there clinic's plan in settings
    public static final int SETTINGS_ID_COPYRIGHT = 4;

    // Settings screen setting row type
    public static final int SETTINGS_ROW_TYPE_BUTTON = 0;
    public static final int SETTINGS_ROW_TYPE_TOGGLE = 1;
    public static final int SETTINGS_ROW_TYPE_DIVIDER = 2;
    public static final int SETTINGS_ROW_TYPE_LABEL = 3;

    // Settings screen toggle status
    public static final int SETTINGS_ROW_CHECKBOX_UNCHECKED = 0;
    /**
     * A toggle state maps to a boolean by comparing it with SETTINGS_ROW_CHECKBOX_CHECKED.
     */
    public static final int SETTINGS_ROW_CHECKBOX_CHECKED = 1;

    public static final String SESSION_TYPE_RESTRICTED = "restricted";

    // compressed video path name
    public static final String PATH_COMPRESSED_VIDEO = "CompressedVideo/";
    /**
     * Folder name and file-name prefix for compressed videos; both are bare segments with no
     * leading slash.
     */
    public static final String PATH_COMPRESSED_VIDEO_NAME = "Compressed_";

    //get ffmpeg key is loaded or not
    public static final String SHARED_PREFERENCE_KEY_FFMPEG_BINARY_LOADED = "ffmpeg_binary_loaded";
    public static final String SHARED_PREFERENCE_VIDEO_COMPRESSION = "Video_Compression";

    //path for broadcast to refresh the patient list
    public static boolean SHOULD_REFRESH_PATIENT_LIST = false;
    /**
     * SHOULD_REFRESH_PATIENT_LIST above is the only mutable field here. It is process-wide state
     * seen by every reader and writer, starts false whenever the class is loaded, and is lost when
     * the process ends. The two broadcast actions must be matched exactly by receivers; only the
     * logout action carries the app package prefix.
     */
    public static final String BROADCAST_INTENT_LOGOUT = "com.talsadex.therapist.USER_LOGGED_OUT";
    public static final String BROADCAST_VIRTUAL_VISIT_CALL = "refreshVirtualVisitCall";

    //for stats screen
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_ONE_WEEK = 2;
    /**
     * Number of x-axis labels on the stats graph for each period: 2 for a week, 5 for a month, 9
     * for two months, and 2 for the whole history.
     */
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_ONE_MONTH = 5;
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_TWO_MONTH = 9;
    public static final int STATS_GRAPH_X_AXIS_LABEL_COUNT_ALL = 2;
    public static final String STATS_GRAPH_METRIC_RECOVERY = "Recovery";
    public static final String STATS_GRAPH_METRIC_PAIN = "Pain";
    public static final String STATS_GRAPH_METRIC_COMPLIANCE = "Compliance";
    public static final String STATS_GRAPH_METRIC_COMPOSITE = "Composite";
    public static final String STATS_GRAPH_METRIC_SATISFACTION = "Satisfaction";
    public static final String STATS_GRAPH_METRIC_PRE_PAIN = "PrePain";
    /**
     * Same text as STATS_GRAPH_METRIC_COMPOSITE, so the two select the same metric and cannot be
     * told apart by value.
     */
    public static final String STATS_GRAPH_METRIC_CARE_INDEX = "Composite";
    public static final String[] STATS_GRAPH_RECOVERY_Y_AXIS_LABELS = {"", "50%", "100%"}; //This array should have an empty element in the beginning so that there can be an empty first tick in the graph
    public static final String[] STATS_GRAPH_PAIN_Y_AXIS_LABELS = {"", "5", "10"}; //This array should have an empty element in the beginning so that there can be an empty first tick in the graph
    public static final String[] STATS_GRAPH_COMPLIANCE_Y_AXIS_LABELS = {"", "5", "10"}; //This array should have an empty element in the beginning so that there can be an empty first tick in the graph
    /**
     * The maximums match the last y-axis labels: 10 for pain and compliance, and 100 for recovery,
     * whose labels read 50% and 100%. Changing a maximum means changing its label array too.
     */
    public static final int STATS_GRAPH_PAIN_MAX_Y_VALUE = 10;
    public static final int STATS_GRAPH_COMPLIANCE_MAX_Y_VALUE = 10;
    public static final int STATS_GRAPH_RECOVERY_MAX_Y_VALUE = 100;

    /**
     * Tip types run from 0 to 10 without gaps: five for the home, stats and messages screens and
     * six for wizard steps.
     */
    public static final int TIP_TYPE_HOME_ALL_TABS = 0;
    public static final int TIP_TYPE_HOME_PATIENT_TAB = 1;
    public static final int TIP_TYPE_HOME_EXERCISES_TAB = 2;
    public static final int TIP_TYPE_STATS = 3;
    public static final int TIP_TYPE_MESSAGES = 4;
    public static final int TIP_TYPE_WIZARD_NAME = 5;
    public static final int TIP_TYPE_WIZARD_VIDEO = 6;
    public static final int TIP_TYPE_WIZARD_ADD_STILLS = 7;
    public static final int TIP_TYPE_WIZARD_SELECT_STILLS = 8;
    public static final int TIP_TYPE_WIZARD_INSTRUCTIONS = 9;
    public static final int TIP_TYPE_WIZARD_ANNOUNCEMENT = 10;

    /**
     * Some bundle keys share text with intent keys: BUNDLE_KEY_RESOURCE with
     * INTENT_KEY_RESOURCE_FLAG, BUNDLE_KEY_EPISODE with INTENT_KEY_EPISODE, BUNDLE_KEY_PATIENT
     * with INTENT_KEY_PATIENT, and BUNDLE_KEY_SELECTED_WIZARD_TYPE with
     * INTENT_KEY_SELECTED_WIZARD_TYPE. Each pair reads and writes the same entry.
     */
    public static final String BUNDLE_KEY_RESOURCE = "resource";
    public static final String BUNDLE_KEY_RESOURCE_ID = "resource_id";
    public static final String BUNDLE_KEY_PROGRESS_LIST = "progress_list";
    public static final String BUNDLE_KEY_COMPARE_PROGRESS_LIST = "compare_progress_list";
    public static final String BUNDLE_KEY_PROGRESS_POSITION = "progress_position";
    public static final String BUNDLE_KEY_CREATING = "creating";
    public static final String BUNDLE_KEY_RESOURCE_URL = "resource_url";
    public static final String BUNDLE_KEY_SLIDE_IMAGE_VIDEO = "slide_image_video";
    public static final String BUNDLE_KEY_RESOURCE_VIDEO_PATH = "video_path";
    public static final String BUNDLE_KEY_CAMPAIGN_AUDIO_PATH = "audio_path";
    public static final String BUNDLE_KEY_UPDATE_LAST_VIEW = "update_last_view";
    public static final String BUNDLE_KEY_SLIDE_CURRENT_POSITION = "current_position";
    public static final String BUNDLE_KEY_EXERCISE_ID = "exercise_id";
    public static final String BUNDLE_KEY_EPISODE_ID = "episode_id";
    public static final String BUNDLE_KEY_CLINIC_ID = "clinic_id";
    public static final String BUNDLE_KEY_EDIT_MODE = "in_edit_mode";
    public static final String BUNDLE_KEY_EPISODE = "episode";
    public static final String BUNDLE_KEY_PATIENT = "patient";
    public static final String BUNDLE_KEY_ROOM = "room";
    public static final String BUNDLE_KEY_SET_PROFILE_IMAGE = "set_profile_image";
    /**
     * Scale targets for images by orientation: 480 for portrait and 640 for landscape.
     */
    public static final int IMAGE_SCALE_SIZE_PORTRAIT = 480;
    public static final int IMAGE_SCALE_SIZE_LANDSCAPE = 640;
    public static final String FILE_CACHE_FOLDER = "CachedImages";
    /**
     * Every target directory here and below starts with the text of DEVICE_FILE_LOCATION followed
     * by FILE_TYPE_MEDIA, and has no trailing slash.
     */
    public static final String RESOURCE_PDF_TARGET_DIRECTORY = "/IHH/Therapist/Media/Resource/PDF";
    public static final String RESOURCE_THUMBNAIL_TARGET_DIRECTORY = "/IHH/Therapist/Media/Resource/thumbnail";
    public static final String RESOURCE_VIDEO_TARGET_DIRECTORY = "/IHH/Therapist/Media/Resource/video";

    /**
     * DEVICE_FILE_LOCATION + FILE_TYPE_MEDIA + CAMPAIGN gives this same folder plus a final '/',
     * so the two spellings must be kept in step.
     */
    public static final String CAMPAIGN_MEDIA_TARGET_DIRECTORY = "/IHH/Therapist/Media/Campaign";
    public static final String BUNDLE_KEY_SELECTED_WIZARD_TYPE = "selectedWizardType";
    public static final String INTENT_KEY_SELECTED_WIZARD_TYPE = "selectedWizardType";
    /**
     * Equals DEVICE_FILE_LOCATION + FILE_TYPE_MEDIA + WIZARD_FILES + HEADER_THUMBNAIL_DIRECTORY
     * with the final '/' dropped.
     */
    public static final String WIZARD_HEADER_THUMBNAIL_TARGET_DIRECTORY = "/IHH/Therapist/Media/wizard_files/header_thumbnail";
    //endregion

    public static final String WIZARD_IMAGES_TARGET_DIRECTORY = "/IHH/Therapist/Media/wizard_files/image";
    public static final String WIZARD_VIDEOS_TARGET_DIRECTORY = "/IHH/Therapist/Media/wizard_files/video";

    //region VARIABLES FOR CAPTURED MEDIA
    public static final String IHH_THERAPIST_ALBUM = "/IHH/Therapist/Captured Media";  //for album(folder) to be created under "DCIM" directory in sdcard
    public static final String DEVICE_FILE_LOCATION = "/IHH/Therapist/";                     // for saving downloaded and compressed media files
    public static final String MESSAGE_AUDIO_FILE = "messageAudio.wav";
    /**
     * Extensions include their leading dot, so a name is built as base + extension, e.g. "clip" +
     * FILE_EXTENSION_VIDEO gives "clip.mp4".
     */
    public static final String FILE_EXTENSION_IMAGE_JPG = ".jpg";
    public static final String FILE_EXTENSION_VIDEO = ".mp4";
    public static final String FILE_EXTENSION_AUDIO_MP3 = ".mp3";
    public static final String FILE_EXTENSION_AUDIO_WAVE = ".wav";
    public static final String FILE_EXTENSION_PDF = ".pdf";
    /**
     * These segments have no leading slash and end in '/', so they chain after
     * DEVICE_FILE_LOCATION with no doubled or missing separators.
     */
    public static final String CAPTURED_MEDIA_FOLDER = "IHH_Captured/";
    public static final String FILE_TYPE_MEDIA = "Media/";
    public static final String HEADER_THUMBNAIL_DIRECTORY = "header_thumbnail/";
    public static final String WIZARD_FILES = "wizard_files/";
    public static final String CAMPAIGN = "Campaign/";
    public static final String RESOURCE = "Resource/";

    //endregion

    //region PERMISSIONS ARRAY
    public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    /**
     * Each names array runs parallel to its permissions array, with the same length and order, so
     * index i of VIDEO_PERMISSION_NAMES labels index i of VIDEO_PERMISSIONS. A final array field
     * still has writable elements, so writing one changes it for every user.
     */
    public static final String[] CAMERA_PERMISSION_NAMES = new String[]{"Camera"};
    public static final String[] AUDIO_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};
    public static final String[] AUDIO_PERMISSION_NAMES = new String[]{"Microphone"};
    public static final String[] VIDEO_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    public static final String[] VIDEO_PERMISSION_NAMES = new String[]{"Camera", "Microphone"};
    //endregion


    //region Custom fonts
    public static final String FONT_SANS_SERIF_MEDIUM = "sans-serif-medium";
//endregion

    //region CONSTRUCTOR
    private Constants() {
    }
    //endregion

    //region Redirect URL

    //Base Url
    public static String getBaseUrl() {
        // Read from the shared APIManager on each call. BASE_MEDIA_URL calls this twice during
        // class initialization and keeps the result. It inserts '/' before the suffix only when
        // the base contains no "com/" anywhere, e.g. base "B" and suffix "api/v2" give "B/api/v2",
        // while a base containing "com/" gets the suffix appended directly. Later changes to the
        // base never reach BASE_MEDIA_URL.
        return APIManager.getSharedAPIManager().getUserAPIBase();
    }

    public static String getAPISuffix() {
        // Like getBaseUrl, fetched on every call rather than cached here.
        return APIManager.getSharedAPIManager().getAPISuffix();

    }

    public static String getMessageThumbnailImageUrl(String clinicID, String episodeID, String messageID, String thumbnailImageName) {
        // Builds a relative path with no leading slash, joining the parts as given, e.g.
        // ("c1","e2","m3","t.png") gives "clinics/c1/episodes/e2/messages/m3/media/t.png". A null
        // argument becomes the text "null".
        return "clinics/" + clinicID + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + thumbnailImageName;
    }

    public static String getMessageVideoUrl(String clinicID, String episodeID, String messageID, String videoName) {
        // Same template as the thumbnail builder; only the file name argument differs.
        return "clinics/" + clinicID + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + videoName;
    }

    public static String getMessageAudioUrl(String clinicID, String episodeID, String messageID, String audioName) {
        // Same template again, so thumbnail, video and audio paths differ only in the file name
        // passed in.
        return "clinics/" + clinicID + "/episodes/" + episodeID + "/messages/" + messageID + "/media/" + audioName;
    }

    public static String getProfileImageUrl(String personId, String name) {
        // Unlike the message builders, this path starts with '/'. For example, ("p1","a.png")
        // builds "/persons/p1/media/a.png", which is passed to Common.getRedirectQueryParamUrl,
        // and that method's result is returned as is.
        return Common.getRedirectQueryParamUrl("/persons/" + personId + "/media/" + name);
    }

    public static String getBaseUrlDefault() {
        // Same value as BASE_URL_PROD, not BASE_URL_DEFAULT, which points at the feature host.
        return "https://prod.backend.example";
    }

    public static String getDefaultApiUrlSuffix() {
        // Same text as DEFAULT_API_URL_SUFFIX, with no leading or trailing slash, which fits how
        // BASE_MEDIA_URL inserts the '/'.
        return "api/v2";
    }

    // Base URLs
    public static final String BASE_URL_FEATURE = "https://feature.backend.example";
    public static final String BASE_URL_QA = "https://qa.backend.example";
    public static final String BASE_URL_PROD = "https://prod.backend.example";
    /**
     * These are aliases of the hosts above. They remain compile-time constants, so reading them
     * does not trigger class initialization.
     */
    public static final String BASE_URL_DEFAULT = BASE_URL_FEATURE;
    public static final String BASE_URL_DEFAULT_PROD = BASE_URL_PROD;
    /**
     * Scheme and colon only, with no "//".
     */
    public static final String BASE_PROTOCOL = "https:";
    public static final String DEFAULT_API_URL_SUFFIX = "api/v2";

    // TAG
    public static final String TAG_NAME_FEATURE_FLAG = "Feature Flag";
    public static final String TAG_VALUE_PDF_MESSAGES = "PDF Messages";

    //endregion

    //region API Paths
    public static final String FORGOT_PASSWORD_PATH_URL = "passwords";
    /**
     * In these path templates, names in braces are placeholders matching PATH_KEY_* text. All
     * start with '/' except FORGOT_PASSWORD_PATH_URL, which is a bare segment. Several templates
     * share one string: the GET and PUT person paths, and GET_METRICS_PATH_URL with the episode
     * paths.
     */
    public static final String RESET_PASSWORD_PATH_URL = "/persons/{personId}/password";
    public static final String PUT_PERSON_PATH_URL = "/persons/{personId}";
    public static final String GET_PERSON_PATH_URL = "/persons/{personId}";
    public static final String GET_PERSONS_PATH_URL = "/persons";
    /**
     * Templates under "/clinic/clinics/{clinicId}" (care groups, clinic resource materials, preset
     * messages, exercises) have an extra leading segment compared with GET_CLINIC_PATH_URL; the
     * two prefixes are not interchangeable.
     */
    public static final String GET_CARE_GROUPS_PATH_URL = "/clinic/clinics/{clinicId}/care-groups";
    public static final String GET_CLINIC_PATH_URL = "/clinics/{clinicId}";
    public static final String GET_ASSOCIATE_BY_CLINIC_PROFESSIONAL_PATH_URL = "/clinics/{clinicId}/associate-by-professional/{staffId}";
    public static final String GET_PATIENT_BY_ID_PATH_URL = "/clinics/{clinicId}/patients/{patientId}";
    public static final String PUT_PATIENT_PATH_URL = "/clinics/{clinicId}/patients/{patientId}";
    public static final String GET_RESOURCE_MATERIALS_MY_CLINIC_PATH_URL = "/clinic/clinics/{clinicId}/resource-materials";
    public static final String GET_PRESET_MESSAGES_PATH_URL = "/clinic/clinics/{clinicId}/preset-messages";
    public static final String GET_RESOURCE_MATERIALS_PATH_URL = "/resource-materials";
    public static final String GET_RESOURCE_MATERIAL_BY_ID_PATH_URL = "/resource-materials/{resourceMaterialId}";
    public static final String PUT_RESOURCE_MATERIAL_PATH_URL = "/resource-materials/{resourceMaterialId}";
    public static final String POST_RESOURCE_MATERIAL_PATH_URL = "/resource-materials";
    public static final String GET_EXERCISE_WITH_FILTER_PATH_URL = "/clinic/clinics/{clinicId}/exercises";
    public static final String GET_EPISODE_BY_ID_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}";
    public static final String PUT_EPISODE_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}";
    public static final String GET_METRICS_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}";

    public static final String POST_EPISODE_RESOURCE_MATERIAL_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}/episode-resource-materials";
    public static final String GET_SESSIONS_PATH_URL = "/sessions/{sessionId}";

    /**
     * Needs three placeholders filled; the hyphenated one matches PATH_KEY_ROOM_ID.
     */
    public static final String DELETE_RTC_ROOM_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}/rtc-rooms/{rtc-room-id}";

    /**
     * Holds the same path as DELETE_NOTIFICATION_TOKEN_PATH_URL.
     */
    public static final String POST_NOTIFICATION_PATH_URL = "/persons/{personId}/applications/{applicationId}/devices/{deviceId}";
    public static final String DELETE_NOTIFICATION_TOKEN_PATH_URL = "/persons/{personId}/applications/{applicationId}/devices/{deviceId}";
//endregion

    public static final String KEY_EMAIL_ID = "email";

    /**
     * Same text as FILE_EXTENSION_PDF.
     */
    public static final String PDF = ".pdf";

    public static final String SHARED_PREFERENCE_API_DEPRECATION = "IHH_API_Deprecation";

    /**
     * Bitrate defaults are held as the string "0" rather than as ints.
     */
    public static final String PREF_SENDER_MAX_AUDIO_BITRATE_DEFAULT = "0";
    public static final String PREF_SENDER_MAX_VIDEO_BITRATE_DEFAULT = "0";

}
