// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// a camera capturer that opens no camera; it only remembers which camera it was given.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer implements VideoCapturer {
    private String cameraId;

    public CameraCapturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
    }
}
