// Small replacement of FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg; its bundled binary is for Android devices only):
// thrown by loadBinary when there is no ffmpeg to run.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
