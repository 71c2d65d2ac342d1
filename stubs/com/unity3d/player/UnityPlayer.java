/*
 * Stand-in for Unity's player (the engine is not part of this app): it holds the activity the game
 * runs in, and UnitySendMessage, which on a device hands a message to a script of the game, here
 * prints "object.method message" on one line and logs it under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        System.out.println(line);
        Log.i("Unity", line);
    }
}
