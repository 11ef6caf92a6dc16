/*
 * Gives the push service base class a sender id, a fixed notification title and an icon resource
 * that is looked up by name at runtime.
 */
package com.syvitia.iggsdkbusiness;

import android.content.Context;

import com.syvitia.sdk.push.IGGGCMIntentService;

public class GCMIntentService extends IGGGCMIntentService {
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    // Falls back to the application icon when no "ic_launcher" drawable exists
    @Override
    protected int notificationIcon(Context context) {
        // getIdentifier returns 0 when this package has no drawable named ic_launcher.
        int iconId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        if (iconId == 0) {
            return context.getApplicationInfo().icon;
        }
        return iconId;
    }

    @Override
    protected String notificationTitle(Context context) {
        return "Clash of Gangs";
    }
}
