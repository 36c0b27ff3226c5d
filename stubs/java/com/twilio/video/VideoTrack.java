// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// a video track without frames.
package com.twilio.video;

public class VideoTrack {
}
