package com.syvitia.sdk.account;

import android.app.Activity;

import com.ixsafen.IGGAccountLogin;
import com.ixsafen.IGGError;
import com.ixsafen.IGGSDK;
import com.ixsafen.IGGService;
import com.ixsafen.IGGURLHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Binds a Google account to the current session's IGG account on the cgi server.
 */
public class IGGAccountBind extends IGGService {

    public interface BindListener {
        void onBindFinished(boolean isSuccess, boolean isRepeatBound, boolean isFirstAuth);
    }

    /**
     * Gets the account's Google token, then asks the server to bind the account to the current
     * session's IGG id. An account already bound to another IGG id is refused as repeat bound.
     */
    public void bindToGooglePlay(final String account, Activity activity, final BindListener listener) {
        new IGGAccountLogin().loginWithGooglePlay(account, activity, new IGGAccountLogin.LoginListener() {
            @Override
            public void onLoginFinished(boolean success, String token) {
                if (!success) {
                    listener.onBindFinished(false, false, false);
                    return;
                }
                IGGAccountSession session = IGGAccountSession.currentSession;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("g_id", IGGSDK.sharedInstance().getGameId());
                params.put("iggid", session.getIGGId() == null ? "" : session.getIGGId());
                params.put("access_key", session.getAccesskey() == null ? "" : session.getAccesskey());
                params.put("email", account);
                params.put("token", token);
                CGIRequest(IGGURLHelper.getCGIURL("/api/bind_google.php"), params, new CGIRequestListener() {
                    @Override
                    public void onCGIRequestFinished(IGGError error, JSONObject result, String responseString) {
                        if (error.isOccurred() || result == null)
                            listener.onBindFinished(false, false, false);
                        else if (result.optString("bound").equals("1"))
                            listener.onBindFinished(true, false, false);
                        else
                            listener.onBindFinished(false, !result.optString("bound_to").equals(""), false);
                    }
                });
            }
        });
    }
}
