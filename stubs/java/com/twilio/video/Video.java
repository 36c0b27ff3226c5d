// Stand-in for Twilio Video (com.twilio:video-android; native media code and a hosted service, neither runs here):
// connect() gives a Room that reports connected to its listener on the main looper, with no media.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        Room room = new Room(roomListener, new Handler(Looper.getMainLooper()));
        room.connect();
        return room;
    }
}
