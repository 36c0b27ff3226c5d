// Small replacement of FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg; its bundled binary is for Android devices only):
// the callbacks of loadBinary.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
