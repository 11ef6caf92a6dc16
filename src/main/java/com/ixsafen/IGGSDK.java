/*
 * Holds the game's settings in one lazily created object returned by sharedInstance; plug-ins fill
 * it through the setters and services read the values back as stored. getDeviceRegisterId reads
 * from storage through the context given to setContext, so setContext must be called before it.
 */
package com.ixsafen;

import android.content.Context;

/**
 * The one holder of the game's IGG settings, filled by the plug-ins and read by the services.
 */
public class IGGSDK {

    private static IGGSDK instance;

    private Context context;
    private String iggId;
    private String gameId;
    private String gameName;
    private String secretKey;
    private String paymentKey;
    private String gcmSenderId;
    /**
     * IGG until setPlatform replaces it.
     */
    private IGGSDKConstant.IGGPlatform platform = IGGSDKConstant.IGGPlatform.IGG;

    /**
     * The first call creates the object; every later call returns that same object.
     */
    public static IGGSDK sharedInstance() {
        if (instance == null)
            instance = new IGGSDK();
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getIggid() {
        return iggId;
    }

    public void setIggId(String iggId) {
        this.iggId = iggId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getPaymentKey() {
        return paymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    public String getGCMSenderId() {
        return gcmSenderId;
    }

    public void setGCMSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public IGGSDKConstant.IGGPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(IGGSDKConstant.IGGPlatform platform) {
        this.platform = platform;
    }

    /**
     * The GCM registration id kept by IGGGCMPushNotification, or "" when none is stored.
     */
    public String getDeviceRegisterId() {
        // Nothing is cached here: each call builds a LocalStorage over the GCM info file with the
        // context last set.
        return new LocalStorage(context, IGGSDKConstant.SHARE_GCMINFO_FILE).readString(IGGGCMPushNotification.PROPERTY_REG_ID);
    }
}
