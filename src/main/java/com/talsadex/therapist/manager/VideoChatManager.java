/*
 * Keeps one shared record of the video visit in progress so that it outlives any single screen.
 * postRTCRoom and deleteRTCRoomWithRoomId create and remove the visit's room record through web
 * services. saveConnectOptions joins the video room and relays its events to whichever screen
 * listener is currently set. Failure or disconnection clears the per-room state through
 * resetRoomAttributes. The class also holds audio and video tracks, the camera source and the
 * floating button's position, so a recreated screen can restore them.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.model.RTCRoom;
import com.talsadex.therapist.model.RTCRoomRequest;
import com.talsadex.therapist.utility.CameraCapturerCompat;
import com.talsadex.therapist.webservice.DeleteRTCRoomWithRoomIdWebService;
import com.talsadex.therapist.webservice.PostRTCRoomWebService;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;

import java.util.HashMap;
import java.util.List;

public class VideoChatManager {
    /**
     * Lazily created singleton; resetManager nulls it, so the next getSharedInstance call builds a
     * fresh instance with a new ClinicManager and empty state.
     */
    private static VideoChatManager videoChatManager;
    private Context managerContext;
    private RTCRoom rtcRoom;
    private Room onGoingRoom;
    private ClinicManager clinicManager;
    private static final String TAG = "VideoActivity";
    /**
     * Identifiers of the room in progress. They are filled by saveCurrentRoomRTCId and
     * saveCurrentRoomEpisodeId, read by endOngoingRoom and the disconnect handler, and nulled by
     * resetRoomAttributes.
     */
    private String rtcRoomId, episodeId;
    private LocalAudioTrack localAudioTrack;
    private VideoTrack remoteVideoTrack;
    private RemoteAudioTrack remoteAudioTrack;
    /**
     * Set to true when roomDisconnect ends a live room or through saveUserCancelCallStatus, and
     * set back to false on each successful connect; onDisconnected uses it to tell a user hang-up
     * from a dropped call.
     */
    private Boolean isCallCancelledByUser = false;

    /**
     * The check-then-create is unsynchronized, so it relies on callers using it from one thread.
     */
    public static VideoChatManager getSharedInstance() {
        if (videoChatManager == null) {
            videoChatManager = new VideoChatManager();
            videoChatManager.managerContext = IHHTherapistApplication.getAppContext();
            videoChatManager.clinicManager = new ClinicManager(IHHTherapistApplication.getAppContext());
        }
        return videoChatManager;
    }

    /**
     * The clinic and episode go in the URL path; the body carries a Patient with only its id set.
     */
    public void postRTCRoom(String patientId, String episodeId, RTCRoomListener rtcRoomListener) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("episodeId", episodeId);

        RTCRoomRequest request = new RTCRoomRequest();
        Patient patient = new Patient();
        patient.setId(patientId);
        request.setPatient(patient);
        new PostRTCRoomWebService(pathParams, null, request, new PostRTCRoomWebService.PostRTCRoomWebServiceListener() {
            @Override
            public void onComplete(Object object, AppError appError) {
                // An error code of 0 is treated as success; any other code is reported through
                // onError.
                if (appError.getErrorCode() == 0) {
                    if (rtcRoomListener != null) {
                        // The room is cached for getRTCRoom only when a listener was given; with a
                        // null listener the response is dropped and the cache is left as it was.
                        VideoChatManager.this.rtcRoom = (RTCRoom) object;
                        rtcRoomListener.onComplete((RTCRoom) object);
                    }
                } else {
                    if (rtcRoomListener != null) {
                        VideoChatManager.this.rtcRoom = null;
                        rtcRoomListener.onError(appError);
                    }
                }
            }
        }).execute();
    }

    public void getRTCRoomWithRoomId(String rtcRoomId, RTCRoomListener rtcRoomListener) {
    }

    public void getRTCRooms(String patientId, GetRTCRoomsListener getRTCRoomsListener) {
    }

    /**
     * Sends nothing unless both episodeId and a listener are non-null; the listener receives the
     * AppError whether or not the delete succeeded.
     */
    public void deleteRTCRoomWithRoomId(String rtcRoomId, String episodeId, DeleteRTCRoomListener deleteRTCRoomListener) {
        if (episodeId != null) {
            if (deleteRTCRoomListener != null) {
                HashMap<String, String> pathParams = new HashMap<>();
                pathParams.put("clinicId", clinicManager.getCurrentClinicId());
                pathParams.put("episodeId", episodeId);
                pathParams.put("rtc-room-id", rtcRoomId);

                new DeleteRTCRoomWithRoomIdWebService(pathParams, new DeleteRTCRoomWithRoomIdWebService.DeleteRTCRoomListener() {
                    @Override
                    public void onComplete(Object object, AppError appError) {
                        if (deleteRTCRoomListener != null) {
                            deleteRTCRoomListener.onComplete(appError);
                        }
                    }
                }).execute();
            }
        }
    }

    private HashMap<String, String> buildPathParams(String rtcRoomId) {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        pathParams.put("rtc-room-id", rtcRoomId);
        return pathParams;
    }

    private HashMap<String, String> buildPathParams() {
        HashMap<String, String> pathParams = new HashMap<>();
        pathParams.put("clinicId", clinicManager.getCurrentClinicId());
        return pathParams;
    }

    /**
     * Query parameters pairing the patient with the signed-in therapist, whose id comes from
     * TherapistManager.
     */
    private HashMap<String, String> buildQueryParams(String patientId) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("patientId", patientId);
        queryParams.put("therapistId", TherapistManager.getSharedInstance().getCurrentTherapistId());
        return queryParams;
    }

    public Boolean isVirtualCallInBackgroundEnable() {
        return false;
    }

    public static void resetManager() {
        videoChatManager = null;
    }

    public RTCRoom getRTCRoom() {
        return rtcRoom;
    }

    public void saveLocalAudioTrack(LocalAudioTrack localAudioTrack) {
        this.localAudioTrack = localAudioTrack;
    }

    public LocalAudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public void saveRemoteVideoTrack(VideoTrack remoteVideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack;
    }

    public VideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    public Room getOnGoingRoom() {
        return onGoingRoom;
    }

    /*VideoChatMangerListener Listener*/
    private VideoChatMangerListener videoChatMangerListener = null;

    /**
     * Lets a recreated screen take over the room's events; the wrapper built in saveConnectOptions
     * reads this field at event time, so the swap affects the room already connected.
     */
    public void setListener(VideoChatMangerListener videoChatMangerListener) {
        this.videoChatMangerListener = videoChatMangerListener;
    }

    /**
     * Replaces the listener, then connects; every forwarding method below re-reads the field and
     * checks it for null, so events arriving while no screen is attached (after destroyView) are
     * dropped instead of crashing.
     */
    public void saveConnectOptions(ConnectOptions connectOptions, VideoChatMangerListener videoChatMangerListener) {
        this.videoChatMangerListener = videoChatMangerListener;
        // Connect to room
        onGoingRoom = Video.connect(managerContext, connectOptions, roomListener(new VideoChatMangerListener() {
            @Override
            public void onConnected(Room room) {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onConnected(room);
                }
            }

            @Override
            public void onConnectFailure() {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onConnectFailure();
                }
            }

            @Override
            public void onDisconnected() {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onDisconnected();
                }
            }

            @Override
            public void onReconnecting() {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onReconnecting();
                }
            }

            @Override
            public void onReconnected() {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onReconnected();
                }
            }

            @Override
            public void onParticipantConnected(RemoteParticipant remoteParticipant) {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onParticipantConnected(remoteParticipant);
                }
            }

            @Override
            public void onParticipantDisconnected(RemoteParticipant remoteParticipant) {
                if (VideoChatManager.this.videoChatMangerListener != null) {
                    VideoChatManager.this.videoChatMangerListener.onParticipantDisconnected(remoteParticipant);
                }
            }

        }));
    }

    /**
     * Adapts the video room's callbacks to the narrower VideoChatMangerListener; the passed
     * listener is called without a null check, so it must be non-null.
     */
    private Room.Listener roomListener(VideoChatMangerListener getRoomConnectListener) {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // A new connection starts with no user cancellation on record, so a later
                // unexpected drop is handled as one.
                isCallCancelledByUser = false;
                getRoomConnectListener.onConnected(room);
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                getRoomConnectListener.onConnectFailure();
                // The listener is told first, while the ids and tracks are still set, and only
                // then is the per-room state cleared.
                resetRoomAttributes();
            }

            @Override
            public void onReconnecting(Room room, TwilioException twilioException) {
                getRoomConnectListener.onReconnecting();
            }

            @Override
            public void onReconnected(Room room) {
                getRoomConnectListener.onReconnected();
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                getRoomConnectListener.onDisconnected();
                // Background handling needs three things: the feature on, no screen listening, and
                // a disconnect the user did not start. When all three hold, a local
                // "refreshVirtualVisitCall" broadcast goes out and deletion of the cached room is
                // requested.
                if (isVirtualCallInBackgroundEnable() && videoChatMangerListener == null && !isCallCancelledByUser) {
                    Intent intent = new Intent("refreshVirtualVisitCall");
                    LocalBroadcastManager.getInstance(managerContext).sendBroadcast(intent);
                    if (rtcRoom != null) {
                        VideoChatManager.this.deleteRTCRoomWithRoomId(rtcRoom.getId(), episodeId, null);
                    }
                }
                // Runs on every disconnect, whether user-initiated or not, so the next call starts
                // from default state.
                resetRoomAttributes();
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                getRoomConnectListener.onParticipantConnected(remoteParticipant);
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                getRoomConnectListener.onParticipantDisconnected(remoteParticipant);
            }

            @Override
            public void onRecordingStarted(Room room) {
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                Log.d(TAG, "onRecordingStopped");

            }
        };
    }

    /**
     * With background calls off, a visit ends where the app would otherwise leave it running
     * (leaving Home, switching clinic, signing out): the room is deleted on the server, then left.
     */
    public void endOngoingRoom() {
        // Does nothing when no room is held. The server record is asked to be deleted before the
        // room is left, using the saved rtcRoomId and episodeId rather than the cached rtcRoom.
        if (onGoingRoom != null) {
            // An empty lambda is passed instead of null because deleteRTCRoomWithRoomId skips the
            // request when its listener is null.
            deleteRTCRoomWithRoomId(rtcRoomId, episodeId, appError -> { });
            roomDisconnect();
        }
    }

    public void saveUserCancelCallStatus(Boolean isCallCancelledByUser) {
        this.isCallCancelledByUser = isCallCancelledByUser;
    }

    /**
     * Clears the state of a single room but keeps rtcRoom, the screen listener, the remote video
     * track and the button's x/y coordinates.
     */
    public void resetRoomAttributes() {
        onGoingRoom = null;
        rtcRoomId = null;
        episodeId = null;
        cameraSource = null;
        remoteAudioTrack = null;
        // Video goes back to enabled so the next call starts with the camera track on.
        enableVideoTrack = true;
        getSharedInstance().saveFABPosition(false);
        // The local audio track is released and nulled together, so repeated resets or a following
        // roomDisconnect never release it twice.
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
    }

    /**
     * Callbacks for screens; the manager calls them with the room details already stripped except
     * for the connected Room and participants.
     */
    public interface VideoChatMangerListener {
        void onConnected(Room room);

        void onConnectFailure();

        void onDisconnected();

        void onParticipantConnected(RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(RemoteParticipant remoteParticipant);

        void onReconnecting();

        void onReconnected();
    }

    public interface RTCRoomListener {
        void onComplete(RTCRoom rtcRoom);

        void onError(AppError appError);
    }

    public interface GetRTCRoomsListener {
        void onComplete(List<RTCRoom> rtcRooms);

        void onError(AppError appError);
    }

    /**
     * Gets the AppError from the delete request, whether it succeeded or failed.
     */
    public interface DeleteRTCRoomListener {
        void onComplete(AppError appError);
    }

    public void saveCurrentRoomEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getCurrentRoomEpisodeId() {
        return episodeId;
    }

    public void saveCurrentRoomRTCId(String rtcRoomId) {
        this.rtcRoomId = rtcRoomId;
    }

    public String getCurrentRoomRTCId() {
        return rtcRoomId;
    }

    /**
     * Disconnects only a room that is not already DISCONNECTED, and then marks the call as
     * user-cancelled so the disconnect handler skips background handling. Local audio is released
     * even when no room is held.
     */
    public void roomDisconnect() {
        if (onGoingRoom != null) {
            if (onGoingRoom.getState() != Room.State.DISCONNECTED) {
                onGoingRoom.disconnect();
                isCallCancelledByUser = true;
            }
        }
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
    }

    /**
     * Detaches the screen so room events are dropped until setListener or saveConnectOptions sets
     * a new listener; the room itself stays connected.
     */
    public void destroyView() {
        this.videoChatMangerListener = null;
    }

    public void saveRemoteAudioTrack(RemoteAudioTrack remoteAudioTrack) {
        this.remoteAudioTrack = remoteAudioTrack;
    }

    public RemoteAudioTrack getRemoteAudioTrack() {
        return remoteAudioTrack;
    }

    /**
     * Whether the local video track should be on; defaults to true and is restored to true by
     * resetRoomAttributes.
     */
    private Boolean enableVideoTrack = true;
    public void saveVideoTrackControl(Boolean isVideoTrackEnable){
        this.enableVideoTrack = isVideoTrackEnable;
    }

    public Boolean getVideoTrackControl(){
        return enableVideoTrack;
    }

    /**
     * Whether the floating button has been moved; resetRoomAttributes sets it back to false, while
     * the saved coordinates stay.
     */
    private Boolean isFABPositionUpdated = false;

    public void saveFABPosition(Boolean isFABPositionUpdated){
        this.isFABPositionUpdated = isFABPositionUpdated;
    }

    public Boolean getIsFABPositionUpdated(){
        return isFABPositionUpdated;
    }

    /**
     * Floating button coordinates, 0 until saved; they persist across calls because
     * resetRoomAttributes does not clear them.
     */
    private float FABx = 0F;
    public void saveFABXPosition(Float FABx){
        this.FABx = FABx;
    }

    public Float getFABXPosition(){
        return FABx;
    }

    private float FABy = 0F;
    public void saveFABYPosition(Float FABy){
        this.FABy = FABy;
    }

    public Float getFABYPosition(){
        return FABy;
    }

    /**
     * Camera in use for the current call, kept so a recreated screen reopens the same camera;
     * cleared to null on each room reset.
     */
    private CameraCapturerCompat.Source cameraSource = null;

    public void saveCameraInstance(CameraCapturerCompat.Source cameraSource) {
        this.cameraSource = cameraSource;
    }

    public CameraCapturerCompat.Source getCameraInstance() {
        return cameraSource;
    }

}
