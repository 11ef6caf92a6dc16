package com.syvitia.sdk.service;

/**
 * An app config file as the config server gave it.
 */
public class IGGAppConfig {

    private final String rawString;

    public IGGAppConfig(String rawString) {
        this.rawString = rawString;
    }

    public String getRawString() {
        return rawString;
    }
}
