// Small replacement of FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg; its bundled binary is for Android devices only):
// the callbacks of execute (message: one output line, or the whole output at the end).
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
