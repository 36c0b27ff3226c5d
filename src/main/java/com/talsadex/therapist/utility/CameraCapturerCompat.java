/*
 * Wraps a Twilio CameraCapturer so that callers pick a camera by facing. The constructor lists the
 * camera2 ids once, keeps the first front id and the first back id in cameraIds, and opens the
 * capturer on the id for the requested source. switchCamera then looks up the other facing in the
 * same map and records the new source in cameraSource.
 */
package com.talsadex.therapist.utility;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Twilio camera capturer addressed by front or back camera instead of camera ids.
 */
public class CameraCapturerCompat {

    private static final String TAG = "CameraCapturerCompat";
    private final Map<Source, String> cameraIds = new EnumMap<>(Source.class);
    private final CameraCapturer cameraCapturer;
    private Source cameraSource;

    public CameraCapturerCompat(Context context, Source cameraSource) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // A lens that faces neither front nor back, or that reports no facing, maps to
                // null and is skipped.
                Source source = facing == null ? null : facing == CameraCharacteristics.LENS_FACING_FRONT ? Source.FRONT_CAMERA
                        : facing == CameraCharacteristics.LENS_FACING_BACK ? Source.BACK_CAMERA : null;
                // The first id for each facing wins: ids 0 back, 1 front and 2 back keep back 0
                // and front 1.
                if (source != null && !cameraIds.containsKey(source)) {
                    cameraIds.put(source, id);
                }
            }
        } catch (CameraAccessException e) {
            // The map keeps whatever was found before the failure, possibly nothing, and
            // construction carries on.
            Log.e(TAG, "Cameras could not be listed", e);
        }
        this.cameraSource = cameraSource;
        // The id passed is null when no camera with the requested facing was found.
        this.cameraCapturer = new CameraCapturer(context, cameraIds.get(cameraSource));
    }

    public Source getCameraSource() {
        return cameraSource;
    }

    /**
     * Switches between front and back; nothing happens if the device lacks the other camera.
     */
    public void switchCamera() {
        // With only two sources, this toggles between front and back.
        Source other = cameraSource == Source.FRONT_CAMERA ? Source.BACK_CAMERA : Source.FRONT_CAMERA;
        if (cameraIds.containsKey(other)) {
            cameraCapturer.switchCamera(cameraIds.get(other));
            cameraSource = other;
        }
    }

    public VideoCapturer getVideoCapturer() {
        return cameraCapturer;
    }

    public enum Source {
        FRONT_CAMERA, BACK_CAMERA
    }
}
