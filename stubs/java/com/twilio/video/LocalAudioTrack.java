// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// the own microphone track, with no audio.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack();
    }

    public void release() {
    }
}
