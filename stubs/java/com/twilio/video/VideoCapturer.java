// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// what feeds a LocalVideoTrack.
package com.twilio.video;

public interface VideoCapturer {
}
