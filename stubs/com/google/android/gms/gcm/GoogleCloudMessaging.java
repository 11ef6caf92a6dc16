// Stand-in for Google Play services' GoogleCloudMessaging (Google's GCM is not reachable here):
// it hands out and forgets registration ids for this app and sender, and reads a message's type.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** Registration ids by app package and sender id. */
    private static final Map<String, String> registrations = new HashMap<String, String>();

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].equals(""))
            throw new IOException("INVALID_SENDER");
        synchronized (registrations) {
            String key = packageName + "/" + String.join(",", senderIds);
            if (!registrations.containsKey(key))
                registrations.put(key, "APA91" + UUID.randomUUID().toString().replace("-", ""));
            return registrations.get(key);
        }
    }

    public void unregister() throws IOException {
        synchronized (registrations) {
            registrations.keySet().removeIf(key -> key.startsWith(packageName + "/"));
        }
    }

    public void close() {
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
