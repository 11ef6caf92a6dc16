package com.ixsafen;

/**
 * The device as the push server knows it: its current registration id.
 */
public class IGGMobileDeviceInfo {

    private String d_regid;

    public IGGMobileDeviceInfo(String d_regid) {
        this.d_regid = d_regid;
    }

    public String getD_regid() {
        return d_regid;
    }
}
