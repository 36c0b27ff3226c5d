// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// the options a room is joined with (the stand-in uses none of them).
package com.twilio.video;

import java.util.List;

public class ConnectOptions {
    public static class Builder {
        public Builder(String accessToken) {
        }

        public Builder roomName(String roomName) {
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions();
        }
    }
}
