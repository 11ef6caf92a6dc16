/*
 * Wraps FlurryAgent calls in a lazily created shared instance that tracks whether a session was
 * started. The parameterized InitFlurry stores the API key, applies the agent settings, marks the
 * helper live and opens a session with that key. DestroyFlurry ends the session only after that
 * has happened, and it logs any exception instead of passing it on. The logging, timed-event,
 * error, page-view and user-profile methods pass straight through to FlurryAgent without checking
 * that flag.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryHelper {
    private static FlurryHelper instance = null;
    /**
     * OnStartSession reads this field, so calling it before InitFlurry starts a session with the
     * initial value.
     */
    String FlurryApiKey = "YOUR_FLURRY_API_KEY";
    String FlurryCallBack = "FlurryCallBack";
    /**
     * Set only by the parameterized InitFlurry and never reset in this class, so after that call
     * every DestroyFlurry tries to end a session.
     */
    boolean FlurryIsLive = false;

    void CallBack(String pFunctionName, String pCallBackString) {
        IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName, pCallBackString);
    }

    public void InitFlurry() {
    }

    public void DestroyFlurry(Context pContext) {
        if (this.FlurryIsLive) {
            try {
                OnStStopSession(pContext);
            } catch (Exception e) {
                Log.i("FlurryAgent", e.getMessage());
            }
        }
    }

    public void InitFlurry(Context pContext, String apikey, boolean pEnableLog, boolean pEnableCrashReport, boolean pEnableDebugMode) {
        this.FlurryApiKey = apikey;
        FlurryAgent.setUseHttps(pEnableLog);
        FlurryAgent.setCaptureUncaughtExceptions(pEnableCrashReport);
        // The flag is set before the session starts, so DestroyFlurry will still try to end a
        // session even if OnStartSession throws.
        this.FlurryIsLive = true;
        OnStartSession(pContext);
    }

    public void LogEvent(String pEventId, Map<String, String> pParameters, boolean pIsTimed) {
        FlurryAgent.logEvent(pEventId, pParameters, pIsTimed);
    }

    public void LogEvent(String pEventId, Map<String, String> pParameters) {
        FlurryAgent.logEvent(pEventId, pParameters);
    }

    public void LogEvent(String pEventId) {
        FlurryAgent.logEvent(pEventId);
    }

    public void LogEvent(String pEventId, boolean pIsTimed) {
        FlurryAgent.logEvent(pEventId, pIsTimed);
    }

    /**
     * Ends an event that was started by a LogEvent overload with pIsTimed true, matched by the
     * same event id.
     */
    public void EndTimedEvent(String pEventId, Map<String, String> pParameters) {
        FlurryAgent.endTimedEvent(pEventId, pParameters);
    }

    public void EndTimedEvent(String pEventId) {
        FlurryAgent.endTimedEvent(pEventId);
    }

    public void LogError(String pErrorId, String pMessage, String pError) {
        FlurryAgent.onError(pErrorId, pMessage, pError);
    }

    public void LogPageview() {
        FlurryAgent.onPageView();
    }

    public void FlurrySetUserId(String Id) {
        FlurryAgent.setUserId(Id);
    }

    public void FlurrySetUserAge(int Age) {
        FlurryAgent.setAge(Age);
    }

    /**
     * A female flag sends gender byte 0; any other value sends 1.
     */
    public void SetUserGender(boolean pIsFemale) {
        if (pIsFemale) {
            FlurryAgent.setGender((byte) 0);
        } else {
            FlurryAgent.setGender((byte) 1);
        }
    }

    public void SetUserLocation(float lat, float lon) {
        FlurryAgent.setLocation(lat, lon);
    }

    public void SetSessionTimeout(int aSeconds) {
    }

    public void setLogEvents(boolean pEnabled) {
        FlurryAgent.setLogEvents(pEnabled);
    }

    public void OnStartSession(Context pContext) {
        FlurryAgent.onStartSession(pContext, this.FlurryApiKey);
    }

    public void OnStStopSession(Context pContext) {
        FlurryAgent.onEndSession(pContext);
    }

    /**
     * Lets callers check whether the instance exists without creating it, which sharedInstance
     * would do.
     */
    public static boolean IsNull() {
        return instance == null;
    }

    public static FlurryHelper sharedInstance() {
        if (instance == null) {
            instance = new FlurryHelper();
        }
        return instance;
    }

    private Activity getActivity() {
        return IGGSDKPlugin.instance().getActivity();
    }
}
