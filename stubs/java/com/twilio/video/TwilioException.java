// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// the error a room reports (the stand-in room never fails).
package com.twilio.video;

public class TwilioException extends Exception {
}
