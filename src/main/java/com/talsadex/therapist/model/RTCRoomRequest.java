package com.talsadex.therapist.model;

/**
 * Body of the request that opens a video-call room with a patient.
 */
public class RTCRoomRequest {

    private Patient patient;

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}
