/*
 * Describes one media entry for progress display: a label, a media URL, an image-or-video type, an
 * optional sort index and a date string. It is Parcelable so it can be passed through an Android
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order:
 * label, URL, type name, a presence byte with the optional index, then date.
 */
package com.talsadex.therapist.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgressItem implements Parcelable {

    public static final Creator<ProgressItem> CREATOR = new Creator<ProgressItem>() {
        @Override
        public ProgressItem createFromParcel(Parcel in) {
            return new ProgressItem(in);
        }

        @Override
        public ProgressItem[] newArray(int size) {
            return new ProgressItem[size];
        }
    };
    private MediaType mediaType;
    private String itemLabel;
    private String mediaURL;
    private Integer sortIndex;
    private String date;

    public ProgressItem(String itemLabel, String mediaURL, MediaType mediaType, Integer sortIndex, String date) {
        this.itemLabel = itemLabel;
        this.mediaURL = mediaURL;
        this.mediaType = mediaType;
        this.sortIndex = sortIndex;
        this.date = date;
    }

    protected ProgressItem(Parcel in) {
        itemLabel = in.readString();
        mediaURL = in.readString();
        String mediaString = in.readString();
        // Any type name other than IMAGE, including an unknown one, becomes VIDEO.
        if (mediaString.contentEquals(MediaType.IMAGE.name())) {
            mediaType = MediaType.IMAGE;
        } else {
            mediaType = MediaType.VIDEO;
        }
        // A zero byte marks a null sortIndex; otherwise an int follows. For example, an index of 3
        // is written as byte 1 followed by int 3.
        if (in.readByte() == 0) {
            sortIndex = null;
        } else {
            sortIndex = in.readInt();
        }
        date = in.readString();
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemLabel);
        dest.writeString(mediaURL);
        // Requires mediaType to be non-null, since name() is called on it.
        dest.writeString(mediaType.name());
        if (sortIndex == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(sortIndex);
        }
        dest.writeString(date);
    }

    public enum MediaType {
        IMAGE, VIDEO
    }
}
