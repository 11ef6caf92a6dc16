// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which cannot be had
// here: it prints what it is told instead of reporting it to Flurry.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

    private static void print(String what) {
        System.out.println("Flurry: " + what);
    }

    public static void setUseHttps(boolean useHttps) {
        print("use https " + useHttps);
    }

    /**
     * No handler is installed here, so uncaught exceptions are not sent to Flurry, which captures
     * and reports them when this is true.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
        print("capture uncaught exceptions " + capture);
    }

    public static void setLogEvents(boolean enabled) {
        print("log events " + enabled);
    }

    /**
     * No session starts here and the key is only printed, whereas Flurry starts an analytics
     * session with it.
     */
    public static void onStartSession(Context context, String apiKey) {
        print("session started with key " + apiKey);
    }

    public static void onEndSession(Context context) {
        print("session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        print("event " + eventId + " " + parameters + (timed ? " timed" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        print("timed event ended " + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        endTimedEvent(eventId, null);
    }

    public static void onError(String errorId, String message, String errorClass) {
        print("error " + errorId + ": " + message + " (" + errorClass + ")");
    }

    public static void onPageView() {
        print("page view");
    }

    public static void setUserId(String userId) {
        print("user id " + userId);
    }

    public static void setAge(int age) {
        print("user age " + age);
    }

    public static void setGender(byte gender) {
        print("user gender " + gender);
    }

    public static void setLocation(float latitude, float longitude) {
        print("user location " + latitude + "," + longitude);
    }
}
