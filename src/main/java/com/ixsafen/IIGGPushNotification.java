package com.ixsafen;

public interface IIGGPushNotification {
    boolean isSupported();
    IIGGPushNotification initialize();
    void onDestroy();
    void uninitialize();
}
