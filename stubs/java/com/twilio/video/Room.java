// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// a room that connects (on the main looper) and disconnects, with no remote participants.
package com.twilio.video;

import android.os.Handler;

/**
 * Reaches CONNECTED on a later main-looper turn unless disconnected first. In this stub no
 * participant, reconnect, recording or failure callback ever fires, unlike Twilio Video.
 */
public class Room {
    public enum State {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    private final Listener listener;
    private final Handler handler;
    private State state = State.CONNECTING;

    Room(Listener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    void connect() {
        handler.post(() -> {
            if (state == State.CONNECTING) {
                state = State.CONNECTED;
                listener.onConnected(this);
            }
        });
    }

    public State getState() {
        return state;
    }

    public void disconnect() {
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED;
            handler.post(() -> listener.onDisconnected(this, null));
        }
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }
}
