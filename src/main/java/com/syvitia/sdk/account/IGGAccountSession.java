package com.syvitia.sdk.account;

import com.ixsafen.IGGSDKConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * The IGG account the game is logged in with. currentSession is never null: before any login it
 * holds no IGG id and the login type NONE.
 */
public class IGGAccountSession {

    public static IGGAccountSession currentSession = new IGGAccountSession();

    private final String iggId;
    private final String accesskey;
    private final IGGSDKConstant.IGGLoginType loginType;
    private final Map<String, String> extra;
    private final boolean hasBind;

    public IGGAccountSession() {
        this(null, null, IGGSDKConstant.IGGLoginType.NONE, new HashMap<String, String>(), false);
    }

    public IGGAccountSession(String iggId, String accesskey, IGGSDKConstant.IGGLoginType loginType, Map<String, String> extra, boolean hasBind) {
        this.iggId = iggId;
        this.accesskey = accesskey;
        this.loginType = loginType;
        this.extra = extra;
        this.hasBind = hasBind;
    }

    public String getIGGId() {
        return iggId;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public IGGSDKConstant.IGGLoginType getLoginType() {
        return loginType;
    }

    /** Login details by name; "email" for a Google Play login. */
    public Map<String, String> getExtra() {
        return extra;
    }

    public boolean isHasBind() {
        return hasBind;
    }

    /** A session is valid with both an IGG id and an access key. */
    public boolean isValid() {
        return iggId != null && !iggId.equals("") && accesskey != null && !accesskey.equals("");
    }
}
