/*
 * Validates and submits an incident report through IGGIncidentCollector, then turns each outcome
 * into a message sent via IGGSDKPlugin.SendMessageToUnity. Local checks on the application version
 * and server node report to setValueCallback without contacting the collector. After submission,
 * the collector's result code picks the callback: setValueCallback for empty-field errors,
 * collectFailedCallBack for other errors and collectSuccessfulCallBack on success.
 */
package com.syvitia.iggsdkbusiness;

import android.util.Log;

import com.ixsafen.IGGSDKConstant;
import com.syvitia.sdk.incident.IGGIncident;
import com.syvitia.sdk.incident.IGGIncidentCollector;

public class CollectionInformation {
    public static final String TAG = "CollectionInformation";
    private static CollectionInformation instance = null;
    public static String lastAccount = "";
    String SuccessfulCallBack = "collectSuccessfulCallBack";
    String FailedCallBack = "collectFailedCallBack";
    String setValueCallback = "setValueCallback";

    public static CollectionInformation sharedInstance() {
        if (instance == null) {
            instance = new CollectionInformation();
        }
        return instance;
    }

    void CallBack(String pFunctionName, String pCallBackString) {
        Log.i("log:", pFunctionName + ":" + pCallBackString);
        IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName, pCallBackString);
    }

    public void saveIncident(IGGIncident pIncident, String pApplicationVersion, IGGSDKConstant.IGGIDC pIdc) {
        // The version is checked before the IDC, so a call missing both reports only the version
        // message.
        if (pApplicationVersion == null || pApplicationVersion.equals("")) {
            CallBack(this.setValueCallback, "客户端版本号不能为空");
        } else if (pIdc == null) {
            CallBack(this.setValueCallback, "服务器节点类型不能为空");
        } else {
            new IGGIncidentCollector().saveIncident(pIncident, pApplicationVersion, pIdc, new IGGIncidentCollector.IncidentListener() {
                @Override
                public void onFinished(boolean isSuccess, String code, String message) {
                    // Codes 101 to 103 name an empty field and go to setValueCallback, while 105
                    // and 106 go to FailedCallBack. Any other failure code sends nothing, and so
                    // does success with a code other than "0".
                    if (!isSuccess) {
                        if (code.equals("101")) {
                            CallBack(setValueCallback, "标题不能为空");
                        } else if (code.equals("102")) {
                            CallBack(setValueCallback, "描述不能为空");
                        } else if (code.equals("103")) {
                            CallBack(setValueCallback, "类型不能为空");
                        } else if (code.equals("105")) {
                            CallBack(FailedCallBack, "出现异常错误");
                        } else if (code.equals("106")) {
                            CallBack(FailedCallBack, "类型不能为空");
                        }
                    } else if (code.equals("0")) {
                        CallBack(SuccessfulCallBack, "提交成功");
                    }
                }
            });
        }
    }
}
