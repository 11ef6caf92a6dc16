// Stand-in for the Tapjoy SDK (com.tapjoy.TapjoyConnect), which cannot be had here: a connect
// request always connects, and the offer wall is printed instead of shown.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class TapjoyConnect {

    private static TapjoyConnect instance;
    private final String userId;

    private TapjoyConnect(String userId) {
        this.userId = userId;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags,
            TapjoyConnectNotifier notifier) {
        instance = new TapjoyConnect(String.valueOf(flags.get("user_id")));
        System.out.println("Tapjoy: connected app " + appId + " for user " + instance.userId);
        notifier.connectSuccess();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void showOffers(TapjoyOffersNotifier notifier) {
        System.out.println("Tapjoy: offer wall shown for user " + userId);
        notifier.getOffersResponse();
    }
}
