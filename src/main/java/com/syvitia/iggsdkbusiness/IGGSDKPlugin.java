package com.syvitia.iggsdkbusiness;

import android.app.Activity;

import com.ixsafen.PushNotification;

/**
 * The plug-in object of the IGGSDKPlugin helpers: the PushNotification plug-in whose results go to
 * Unity's game object "IGGSDKPlugin".
 */
public class IGGSDKPlugin extends PushNotification {

    private static IGGSDKPlugin _instance;

    public static IGGSDKPlugin instance() {
        if (_instance == null)
            _instance = new IGGSDKPlugin();
        return _instance;
    }

    public void SendMessageToUnity(String pFunctionName, String pContext) {
        UnitySendMessage("IGGSDKPlugin", pFunctionName, pContext);
    }

    @Override
    protected Activity getActivity() {
        return super.getActivity();
    }
}
