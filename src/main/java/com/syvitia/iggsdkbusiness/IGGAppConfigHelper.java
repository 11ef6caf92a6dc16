/*
 * Loads two named remote configurations, "server_config" and "event_config", through
 * IGGAppConfigService. Each raw string goes to a fixed success callback via
 * IGGSDKPlugin.SendMessageToUnity. Each load has its own pair of success and failure callback
 * names. Failure is reported from the listener when an error is set or no config arrives, or from
 * the catch when starting the load throws.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixsafen.IGGError;
import com.ixsafen.IGGSDKConstant;
import com.syvitia.sdk.service.IGGAppConfig;
import com.syvitia.sdk.service.IGGAppConfigService;

public class IGGAppConfigHelper {
    private static IGGAppConfigHelper instance;
    String EventCarnivalCallBackSuccessful = "EventCarnivalCallBackSuccessful";
    String EventCarnivalCallBackFailed = "EventCarnivalCallBackFailed";
    String GameMaintanceCallBackSuccessful = "GameMaintanceCallBackSuccessful";
    String GameMaintanceCallBackFailed = "GameMaintanceCallBackFailed";

    void CallBack(String pFunctionName, String pCallBackString) {
        IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName, pCallBackString);
    }

    /**
     * Loads "server_config" and sends the raw string to GameMaintanceCallBackSuccessful. A failure
     * sends GameMaintanceCallBackFailed.
     */
    public void LoadGameConfig() {
        try {
            IGGAppConfigService configService = new IGGAppConfigService();
            configService.load("server_config", IGGSDKConstant.IGGAppConfigContentFormat.DEFAULT, new IGGAppConfigService.AppConfigListener() {
                @Override
                public void onAppConfigLoadFinished(IGGError error, IGGAppConfig appconfig) {
                    // Either an error or a missing config sends an empty message. The raw string
                    // is sent only when both checks pass.
                    if (!error.isNone() || appconfig == null) {
                        CallBack(GameMaintanceCallBackFailed, "");
                    } else {
                        CallBack(GameMaintanceCallBackSuccessful, appconfig.getRawString());
                    }
                }
            });
        } catch (Exception ex) {
            // A synchronous exception sends its message instead, and getMessage may be null.
            CallBack(this.GameMaintanceCallBackFailed, ex.getMessage());
        }
    }

    /**
     * Same flow as LoadGameConfig, but it loads "event_config" and reports through the
     * EventCarnival callbacks.
     */
    public void LoadEventConfig() {
        try {
            IGGAppConfigService configService = new IGGAppConfigService();
            configService.load("event_config", IGGSDKConstant.IGGAppConfigContentFormat.DEFAULT, new IGGAppConfigService.AppConfigListener() {
                @Override
                public void onAppConfigLoadFinished(IGGError error, IGGAppConfig appconfig) {
                    if (!error.isNone() || appconfig == null) {
                        CallBack(EventCarnivalCallBackFailed, "");
                    } else {
                        CallBack(EventCarnivalCallBackSuccessful, appconfig.getRawString());
                    }
                }
            });
        } catch (Exception ex) {
            CallBack(this.EventCarnivalCallBackFailed, ex.getMessage());
        }
    }

    private void OpenUrl(String pUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(pUrl));
        getActivity().startActivity(intent);
    }

    /**
     * The first call creates the shared instance, and later calls return that same object.
     */
    public static IGGAppConfigHelper sharedInstance() {
        if (instance == null) {
            instance = new IGGAppConfigHelper();
        }
        return instance;
    }

    private Activity getActivity() {
        return IGGSDKPlugin.instance().getActivity();
    }
}
