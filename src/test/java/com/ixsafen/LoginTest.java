/*
 * Drives the Google account login flows of PushNotification on a simulated device and checks what
 * Unity receives. Each test sets up accounts and Play services through UnityHost device actions.
 * It triggers a login, a binding login or the account dialog, and then plays the consent screen
 * forward with "start" and a "result". Assertions read the recorded Unity output or the intents
 * the app started.
 */
package com.ixsafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.UnityHost;

public class LoginTest extends PluginTest {

    /**
     * Runs the device action and then waits for pending work to settle, so the next step sees its
     * effects.
     */
    private void device(String action, String... args) throws Exception {
        UnityHost.device(action, Arrays.asList(args));
        UnityHost.settle();
    }

    private void deviceWith(String account) throws Exception {
        // The device gets Play services, with its consent activity, plus one account, so a login
        // for that account asks for consent.
        device("install", "com.google.android.gms", "com.google.android.gms.auth.CONSENT");
        device("account", account);
    }

    /**
     * Gives the class of the most recently started intent; it fails if nothing was started.
     */
    private String lastStarted() {
        return UnityHost.started.get(UnityHost.started.size() - 1).getComponent().getClassName();
    }

    /**
     * Login needing consent first starts ReauthorizationProxy; after the consent screen returns
     * OK, the login runs again, logs CloseNotification and hands Unity a token of the form ya29.
     * followed by hex digits and dots.
     */
    @Test
    public void loginNeedingConsentIsReplayedAfterConsent() throws Exception {
        deviceWith("login.consent@gmail.com");
        PushNotification.instance().GoogleAccountLogin("login.consent@gmail.com");
        UnityHost.settle();
        assertEquals(ReauthorizationProxy.class.getName(), lastStarted());
        device("start");
        device("result", "OK");
        String got = unity();
        assertTrue(got, got.contains("PluginDebugLog(CloseNotification)"));
        assertTrue(got, got.matches("(?s).*GooglePlayLoginSucceeded\\(ya29\\.[0-9a-f.]+\\).*"));
    }

    /**
     * A cancelled consent sends no login message at all, neither success nor failure.
     */
    @Test
    public void cancelledConsentEndsWithNoMessage() throws Exception {
        deviceWith("login.cancel@gmail.com");
        PushNotification.instance().GoogleAccountLogin("login.cancel@gmail.com");
        UnityHost.settle();
        device("start");
        device("result", "CANCELED");
        assertFalse(unity().contains("GooglePlayLogin"));
    }

    /**
     * Without Play services the login fails with the missing-services text; with services but for
     * an account not on the device, it fails with BadUsername naming that account.
     */
    @Test
    public void loginFailsWithoutPlayServicesOrForAnotherAccount() throws Exception {
        PushNotification.instance().GoogleAccountLogin("login.nogms@gmail.com");
        assertUnityGot("GooglePlayLoginFailed(Google Play services is missing on this device.)");
        deviceWith("login.one@gmail.com");
        PushNotification.instance().GoogleAccountLogin("login.stranger@gmail.com");
        assertUnityGot("GooglePlayLoginFailed(BadUsername: login.stranger@gmail.com is not an account on this device)");
    }

    /**
     * A binding login is replayed after consent like a plain login, but it must not log
     * CloseNotification.
     */
    @Test
    public void bindingLoginIsReplayedAndLeavesPushRunning() throws Exception {
        deviceWith("bind.consent@gmail.com");
        PushNotification.instance().GoogleAccountBindingLogin("bind.consent@gmail.com");
        UnityHost.settle();
        device("start");
        device("result", "OK");
        String got = unity();
        assertTrue(got, got.contains("GooglePlayBindingLoginSucceeded(ya29."));
        assertFalse(got.contains("CloseNotification"));
    }

    /**
     * The dialog lists the accounts in the order they were added; picking index 1 chooses the
     * second account, which is logged and then logged in through the binding flow.
     */
    @Test
    public void dialogListsAccountsAndPickRunsBindingLogin() throws Exception {
        deviceWith("pick.one@gmail.com");
        device("account", "pick.two@gmail.com");
        PushNotification.instance().ShowGoogleAccountLogin();
        UnityHost.settle();
        assertArrayEquals(new String[] {"pick.one@gmail.com", "pick.two@gmail.com"}, PushNotification.instance().getLocalRegisteredEmails());
        device("pick", "1");
        assertUnityGot("PluginDebugLog(pick.two@gmail.com)");
        device("start");
        device("result", "OK");
        assertUnityGot("GooglePlayBindingLoginSucceeded(ya29.");
    }

    /**
     * The proxy activity, given request code 1001 with RESULT_OK and no data, must finish itself
     * and let the pending login reach Unity.
     */
    @Test
    public void authenticationProxyRelaysResultAndFinishes() throws Exception {
        deviceWith("proxy.consent@gmail.com");
        PushNotification.instance().GoogleAccountLogin("proxy.consent@gmail.com");
        UnityHost.settle();
        IGGAuthenticationProxyActivity proxy = Robolectric.buildActivity(IGGAuthenticationProxyActivity.class).setup().get();
        proxy.onActivityResult(1001, Activity.RESULT_OK, null);
        assertTrue(proxy.isFinishing());
        assertUnityGot("GooglePlayLoginSucceeded(ya29.");
    }
}
