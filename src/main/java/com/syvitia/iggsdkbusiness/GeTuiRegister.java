/*
 * Registers GeTui push notifications for an IGG id, but only when the SDK platform is M176.
 * init(String) rejects an empty id, then caches the id and delegates to init(). init() falls back
 * to the current account session's id when none is cached. Failures go to
 * GeTuiRegisterFailedCallBack, and success sends no message.
 */
package com.syvitia.iggsdkbusiness;

import android.util.Log;

import com.ixsafen.IGGSDK;
import com.ixsafen.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.push.IGGGeTuiPushNotification;

public class GeTuiRegister {
    public static final String TAG = "GeTuiRegister";
    private static GeTuiRegister instance;
    String IGGID;
    String SuccessfulCallBack = "GeTuiRegisterSuccessfulCallBack";
    String FailedCallBack = "GeTuiRegisterFailedCallBack";

    public static GeTuiRegister sharedInstance() {
        if (instance == null) {
            instance = new GeTuiRegister();
        }
        return instance;
    }

    void CallBack(String pFunctionName, String pCallBackString) {
        Log.i("log:", pFunctionName + ":" + pCallBackString);
        IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName, pCallBackString);
    }

    /**
     * Unlike GCMRegister, the id is cached before init() checks the platform. A non-empty id
     * therefore stays stored even when the platform check fails.
     */
    public void init(String IggId) {
        if (IggId == null || IggId.equals("")) {
            CallBack(this.FailedCallBack, "IGGID 不存在无法注册");
        } else {
            this.IGGID = IggId;
            init();
        }
    }

    public void init() {
        if (IGGSDK.sharedInstance().getPlatform() != IGGSDKConstant.IGGPlatform.M176) {
            CallBack(this.FailedCallBack, "个推服务针对的必须是176平台，否则不能用");
            return;
        }
        if (this.IGGID == null || this.IGGID.equals("")) {
            this.IGGID = IGGAccountSession.currentSession.getIGGId();
        }
        if (this.IGGID == null || this.IGGID.equals("")) {
            CallBack(this.FailedCallBack, "IGGID 不存在无法注册");
        } else {
            IGGGeTuiPushNotification.sharedInstance().initialize(this.IGGID);
        }
    }
}
