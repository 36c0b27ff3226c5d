// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// another person in the room (the stand-in room never has one).
package com.twilio.video;

public class RemoteParticipant {
}
