/*
 * One slide entry holding its position, an int media type code and a media URL, made Parcelable so
 * it can travel through Android Parcels. writeToParcel and the private Parcel constructor must use
 * the same order: position, mediaUrl, mediaType. That order differs from the field declaration
 * order, and changing only one side would misread the data.
 */
package com.talsadex.therapist.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SlideImageVideo implements Parcelable {

    private int position;
    private int mediaType;
    private String mediaUrl;

    public SlideImageVideo() {
    }

    public SlideImageVideo(int position, int mediaType, String mediaUrl) {
        this.position = position;
        this.mediaType = mediaType;
        this.mediaUrl = mediaUrl;
    }

    private SlideImageVideo(Parcel in) {
        this.position = in.readInt();
        this.mediaUrl = in.readString();
        this.mediaType = in.readInt();
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.position);
        out.writeString(this.mediaUrl);
        out.writeInt(this.mediaType);
    }

    /**
     * Android locates this by the exact name CREATOR to rebuild instances, so it must stay public,
     * static and final.
     */
    public static final Parcelable.Creator<SlideImageVideo> CREATOR = new Parcelable.Creator<SlideImageVideo>() {
        public SlideImageVideo createFromParcel(Parcel in) {
            return new SlideImageVideo(in);
        }

        public SlideImageVideo[] newArray(int size) {
            return new SlideImageVideo[size];
        }
    };

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
