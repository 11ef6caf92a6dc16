/*
 * Contract for push notification support: capability check, initialization with or without an id,
 * and teardown.
 */
package com.ixsafen;

public interface IIGGPushNotification {
    boolean isSupported();
    IIGGPushNotification initialize();
    IIGGPushNotification initialize(String iggId);
    void onDestroy();
    void uninitialize();
}
