// Stand-in for Google Play services' GoogleAuthUtil (Google's sign-in is not reachable here).
// It answers as a device would: only the device's Google accounts get a token; the first request
// for an account needs the user's consent; a token stays cached until it is invalidated.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    private static final Set<String> asked = new HashSet<String>();
    private static final Map<String, String> tokens = new HashMap<String, String>();

    public static synchronized String getToken(Context context, String account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean onDevice = false;
        for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
            onDevice |= a.name.equals(account);
        if (!onDevice)
            throw new GoogleAuthException("BadUsername: " + account + " is not an account on this device");
        if (asked.add(account)) {
            Intent consent = new Intent(ACTION_CONSENT).putExtra("authAccount", account).putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        String key = account + " " + scope;
        if (!tokens.containsKey(key))
            tokens.put(key, "ya29." + Integer.toHexString(key.hashCode()) + "." + UUID.randomUUID().toString().replace("-", ""));
        return tokens.get(key);
    }

    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
