// Stand-in for the Unity engine's player class (the host program, not rebuilt): it holds the
// current activity and takes the messages that the SDK bridges send to the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Receives each message to the engine; the host example prints them, tests collect them. */
    public interface MessageReceiver {
        void onMessage(String gameObject, String method, String message);
    }

    public static Activity currentActivity;
    public static MessageReceiver receiver;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        MessageReceiver r = receiver;
        if (r != null) r.onMessage(gameObject, method, message);
    }
}
