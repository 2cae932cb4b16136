// Stand-in for the Unity engine, which hosts the plug-in in a game and can't be had here: it holds
// the game's Activity and logs each message that a game object would get. Left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * This stub only logs the message under the object's tag; Unity delivers it to that game
     * object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(gameObject, method + " " + message);
    }
}
