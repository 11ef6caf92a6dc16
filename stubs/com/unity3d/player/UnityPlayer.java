// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): Unity is not rebuilt here.
// It holds the current activity and prints every message sent to Unity, one line each.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
