/*
 * Stand-in for the game engine's UnityPlayer: only the field the plug-in reads. The engine sets it
 * to its activity; here the example or a test does. Left out of the packaged jar.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds only currentActivity, which nothing here sets; in Unity the engine assigns it its
 * activity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
