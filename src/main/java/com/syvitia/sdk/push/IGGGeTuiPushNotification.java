/*
 * Registers the GeTui push client with the push server through one lazily created shared instance.
 * initialize stores the IGG id in the SDK and starts the GeTui PushManager on the SDK's context.
 * It then reads the client id and sends it to IGGMobileDeviceService.registerDevice as the
 * device's registration id, and only logs the outcome.
 */
package com.syvitia.sdk.push;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.ixsafen.IGGError;
import com.ixsafen.IGGMobileDeviceService;
import com.ixsafen.IGGSDK;
import com.ixsafen.PushNotification;

/**
 * Push through the GeTui client (M176 platform): the client's id is registered with the push
 * server as the device's registration id.
 */
public class IGGGeTuiPushNotification {

    /**
     * Created on the first sharedInstance call and kept for the life of the process.
     */
    private static IGGGeTuiPushNotification instance;

    public static IGGGeTuiPushNotification sharedInstance() {
        if (instance == null)
            instance = new IGGGeTuiPushNotification();
        return instance;
    }

    /**
     * The IGG id is stored in IGGSDK before registration is requested, and the SDK context must
     * already be set, because it is read on the next line.
     */
    public void initialize(String iggId) {
        IGGSDK.sharedInstance().setIggId(iggId);
        Context context = IGGSDK.sharedInstance().getContext();
        // PushManager is initialized before getClientid is read, and both calls use the same
        // context.
        PushManager.getInstance().initialize(context);
        final String clientId = PushManager.getInstance().getClientid(context);
        new IGGMobileDeviceService().registerDevice(clientId, new IGGMobileDeviceService.DeviceRegistrationListener() {
            @Override
            public void onDeviceRegistrationFinished(IGGError error) {
                // Success and failure are only logged through PushNotification; nothing is retried
                // and no caller is told.
                PushNotification.instance().DebugLog("IGGGeTuiPushNotification" + (error.isNone() ? "device registered, client id=" + clientId
                        : "device registration failed"));
            }
        });
    }
}
