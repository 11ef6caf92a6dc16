// Stand-in for the GeTui push client (com.igexin.sdk.PushManager), which cannot be had here:
// starting it gives this app a client id, kept for later starts.
package com.igexin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();
    private final Map<String, String> clientIds = new HashMap<String, String>();

    public static PushManager getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context) {
        if (!clientIds.containsKey(context.getPackageName()))
            clientIds.put(context.getPackageName(), UUID.randomUUID().toString().replace("-", ""));
        System.out.println("GeTui: push client started for " + context.getPackageName());
    }

    /** The client id of this app, or null before the client started. */
    public synchronized String getClientid(Context context) {
        return clientIds.get(context.getPackageName());
    }
}
