/*
 * Copies a Message's sender, text, media arrays, origin flag and media GUID into a request body.
 * The body is marked as media when any attachment array is present.
 */
package com.talsadex.therapist.webservice.request;

import com.talsadex.therapist.model.Message;
import com.talsadex.therapist.model.Therapist;

public class PostMessageRequest {
    private Therapist therapistSender;
    private String text;
    private boolean media;
    private String[] images;
    private String[] audio;
    private String[] video;
    private String[] pdf;
    private boolean fromPatient;
    private String id;

    public PostMessageRequest(Message message) {
        this.therapistSender = message.getTherapistSender();
        this.text = message.getText();
        this.media = false;
        this.images = message.getImages();
        this.audio = message.getAudio();
        this.video = message.getVideo();
        this.pdf = message.getPdf();
        this.fromPatient = message.isFromPatient();
        // Any non-null array counts, even an empty one, so an empty images array still sets media
        // to true.
        if (message.getImages() != null || message.getAudio() != null || message.getVideo() != null || message.getPdf() != null) {
            this.media = true;
        }
        // The id sent is the message's media GUID.
        this.id = message.getMediaGUID();

    }
}
