/*
 * Bridges device account lookup and Google Play binding to the host side. getGoogleAccount reports
 * the locally registered emails, and bindingGoogle hands an account to IGGAccountBind. Both send
 * their results through IGGSDKPlugin.SendMessageToUnity under fixed callback names. Callers share
 * one lazily created instance.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;
import android.util.Log;

import com.syvitia.sdk.account.IGGAccountBind;

public class BindingGoogleAccount {
    public static final String TAG = "BindingGoogleAccount";
    private static BindingGoogleAccount instance = null;
    /**
     * Static and overwritten on every bindingGoogle call before the bind starts, so it holds the
     * most recently requested account whether or not that bind succeeded.
     */
    public static String lastAccount = "";
    String SuccessfulCallBack = "BindingGoogleSuccessfulCallBack";
    String FailedCallBack = "BindingGoogleFailedCallBack";
    String callBack = "GetGoogleAccountCallBack";
    String CallBackString = "";

    public static BindingGoogleAccount sharedInstance() {
        if (instance == null) {
            instance = new BindingGoogleAccount();
        }
        return instance;
    }

    void CallBack(String pFunctionName, String pCallBackString) {
        Log.i("log:", pFunctionName + ":" + pCallBackString);
        IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName, pCallBackString);
    }

    public void getGoogleAccount() {
        String[] BoundAccountList = IGGSDKPlugin.instance().getLocalRegisteredEmails();
        String SendString = "";
        // Join the accounts with ':' and drop the trailing separator
        for (int i = 0; i < BoundAccountList.length; i++) {
            SendString += BoundAccountList[i] + ":";
        }
        // An empty list leaves SendString empty, so the trim is skipped and "" is sent. For
        // ["a","b"] the loop builds "a:b:", which is trimmed to "a:b".
        if (!SendString.equals("")) {
            SendString = SendString.substring(0, SendString.length() - 1);
        }
        CallBack(this.callBack, SendString);
    }

    public void bindingGoogle(String pAccount) {
        lastAccount = pAccount;
        new IGGAccountBind().bindToGooglePlay(pAccount, getActivity(), new IGGAccountBind.BindListener() {
            @Override
            public void onBindFinished(boolean isSuccess, boolean isRepeatBound, boolean isFirstAuth) {
                if (isSuccess) {
                    CallBack(SuccessfulCallBack, "0");
                } else if (!isFirstAuth) {
                    if (isRepeatBound) {
                        CallBack(FailedCallBack, "1");
                    } else {
                        CallBack(FailedCallBack, "2");
                    }
                }
            }
        });
    }

    Activity getActivity() {
        return IGGSDKPlugin.instance().getActivity();
    }
}
