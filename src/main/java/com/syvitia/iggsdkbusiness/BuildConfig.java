package com.syvitia.iggsdkbusiness;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
