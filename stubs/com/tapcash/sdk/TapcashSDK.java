// Stand-in for the Tapcash offer-wall SDK (com.tapcash.sdk.TapcashSDK), which cannot be had here:
// it prints what it is told instead of showing Tapcash's wall.
package com.tapcash.sdk;

import android.content.Context;

public class TapcashSDK {

    public static void appLaunch(Context context, String appId, String secretKey) {
        System.out.println("Tapcash: launched for app " + appId);
    }

    public static void showOffers(Context context, String userId, String custom) {
        System.out.println("Tapcash: offer wall shown for user " + userId);
    }

    public static void destroyed() {
        System.out.println("Tapcash: destroyed");
    }
}
