/*
 * Stand-in for Unity's UnityPlayerActivity (the engine is not part of this app): a plain Activity
 * that makes itself the activity the game runs in.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
