/*
 * Registers for push notifications on the IGG platform and relays each received broadcast as a
 * success message. The IGG id is either passed in or read from the current account session. The
 * cached IGGID and the notification object live on one shared instance. init(String) therefore
 * sets the id before delegating to init(), and onDestroy can release the notification only after
 * init has created it. A wrong platform or a missing id is reported through FailedCallBack rather
 * than thrown.
 */
package com.syvitia.iggsdkbusiness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixsafen.IGGGCMPushNotification;
import com.ixsafen.IGGPushNotification;
import com.ixsafen.IGGSDK;
import com.ixsafen.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;

public class GCMRegister {
    public static final String TAG = "GCMRegister";
    private static GCMRegister instance;
    String IGGID;
    IGGGCMPushNotification notification;
    String SuccessfulCallBack = "GCMRegisterSuccessfulCallBack";
    String FailedCallBack = "GCMRegisterFailedCallBack";

    public static GCMRegister sharedInstance() {
        if (instance == null) {
            instance = new GCMRegister();
        }
        return instance;
    }

    void CallBack(String pFunctionName, String pCallBackString) {
        Log.i("log:", pFunctionName + ":" + pCallBackString);
        IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName, pCallBackString);
    }

    public void init() {
        if (IGGSDK.sharedInstance().getPlatform() != IGGSDKConstant.IGGPlatform.IGG) {
            CallBack(this.FailedCallBack, "GCM推送服务针对的必须是IGG平台，否则不能用");
            return;
        }
        // A cached id takes priority, and the session is used only when none is stored. The id is
        // checked again afterwards because the session may have none either.
        if (this.IGGID == null || this.IGGID.equals("")) {
            this.IGGID = IGGAccountSession.currentSession.getIGGId();
        }
        if (this.IGGID == null || this.IGGID.equals("")) {
            CallBack(this.FailedCallBack, "IGGID doesnot exist");
            return;
        }
        this.notification = (IGGGCMPushNotification) IGGPushNotification.sharedInstance().initialize(this.IGGID);
        this.notification.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The value stored under BROADCAST_EXTRA_KEY is appended to a fixed prefix before
                // it is sent.
                String action = intent.getExtras().getString(IGGGCMPushNotification.BROADCAST_EXTRA_KEY);
                CallBack(SuccessfulCallBack, "Pushnotification tips：" + action);
            }
        });
    }

    /**
     * Rejects a wrong platform or an empty IggId, else caches IggId and runs init().
     */
    public void init(String IggId) {
        // The platform is checked here and again in init(), so a wrong platform is reported before
        // the id is cached.
        if (IGGSDK.sharedInstance().getPlatform() != IGGSDKConstant.IGGPlatform.IGG) {
            CallBack(this.FailedCallBack, "GCM推送服务针对的必须是IGG平台，否则不能用");
        } else if (IggId == null || IggId.equals("")) {
            CallBack(this.FailedCallBack, "IGGID doesnot exist");
        } else {
            this.IGGID = IggId;
            init();
        }
    }

    public void onDestroy() {
        // The platform check matches the one in init, and the null check covers calls made before
        // init or after a rejected init.
        if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.IGG && this.notification != null) {
            this.notification.onDestroy();
        }
    }
}
