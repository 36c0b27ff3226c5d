// Small replacement of FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg; its bundled binary is for Android devices only):
// thrown by execute while another command runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
