// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// the own camera track, fed by a capturer that captures nothing.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return new LocalVideoTrack();
    }

    public void release() {
    }
}
