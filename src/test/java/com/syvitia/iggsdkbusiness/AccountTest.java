/*
 * Exercises the business plug-in's Google account features, binding, switching and the account
 * list, plus the Flurry, Tapcash and Tapjoy helpers, all against the simulated device and game
 * server. The accounts helper prepares Play services and accounts before IGGSDKPlugin is
 * initialized. Each test drives a singleton and matches the callback strings Unity receives,
 * including cases that must print nothing.
 */
package com.syvitia.iggsdkbusiness;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.ixsafen.PluginTest;
import com.syvitia.sdk.account.IGGAccountSession;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.UnityHost;

public class AccountTest extends PluginTest {

    /** The device with Play services and these Google accounts, whose consent was given. */
    static void accounts(String... emails) throws Exception {
        // Installs Play services, adds each account and calls getToken once per account. Any
        // exception from getToken is swallowed, since the call is made only for its effect on the
        // simulated device. InitIggid runs with an empty IGG id.
        UnityHost.device("install", Arrays.asList("com.google.android.gms"));
        for (String email : emails) {
            UnityHost.device("account", Arrays.asList(email));
            try {
                GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), email, "consent");
            } catch (Exception consentAsked) {
            }
        }
        IGGSDKPlugin.instance().InitIggid("", "1051019902", "Clash of Gangs", "key", false);
    }

    /**
     * With no accounts the callback carries an empty list; with two, the emails are joined by ':'
     * in the order added.
     */
    @Test
    public void googleAccountsAreJoined() throws Exception {
        BindingGoogleAccount.sharedInstance().getGoogleAccount();
        assertUnityGot("IGGSDKPlugin.GetGoogleAccountCallBack()");
        accounts("join.a@gmail.com", "join.b@gmail.com");
        BindingGoogleAccount.sharedInstance().getGoogleAccount();
        assertUnityGot("IGGSDKPlugin.GetGoogleAccountCallBack(join.a@gmail.com:join.b@gmail.com)");
    }

    /**
     * A switch to a device account makes the current session valid and reports
     * iggId;accesskey;email;1. A switch to an unknown account fails with 34109, and a cancel also
     * reports 34109.
     */
    @Test
    public void switchSetsSessionOrFails() throws Exception {
        accounts("switch.a@gmail.com");
        SwitchingGoogleAccount.sharedInstance().switchAccount("switch.a@gmail.com");
        UnityHost.settle();
        IGGAccountSession session = IGGAccountSession.currentSession;
        assertTrue(session.isValid());
        assertUnityGot("SwitchingGoogleAccountSuccessfulCallBack(" + session.getIGGId() + ";" + session.getAccesskey() + ";switch.a@gmail.com;1)");
        SwitchingGoogleAccount.sharedInstance().switchAccount("switch.stranger@gmail.com");
        assertUnityGot("SwitchingGoogleAccountFailedCallBack(34109)");
        SwitchingGoogleAccount.sharedInstance().SwitchingGoogleAccountCancel();
        assertUnityGot("SwitchingGoogleAccountCancelCallBack(34109)");
    }

    /**
     * Picking index 1 in the shown list switches to the second account.
     */
    @Test
    public void showAccountSwitchesToThePick() throws Exception {
        accounts("show.a@gmail.com", "show.b@gmail.com");
        SwitchingGoogleAccount.sharedInstance().showAccount();
        UnityHost.device("pick", Arrays.asList("1"));
        assertUnityGot(";show.b@gmail.com;1)");
    }

    /**
     * Binding account b to a's session succeeds with 0. Binding the same b from c's session fails
     * with 1, and binding an account not on the device fails with 2.
     */
    @Test
    public void bindSucceedsOnceAndIsRefusedElsewhere() throws Exception {
        accounts("bind.a@gmail.com", "bind.b@gmail.com", "bind.c@gmail.com");
        SwitchingGoogleAccount.sharedInstance().switchAccount("bind.a@gmail.com");
        UnityHost.settle();
        BindingGoogleAccount.sharedInstance().bindingGoogle("bind.b@gmail.com");
        assertUnityGot("BindingGoogleSuccessfulCallBack(0)");
        SwitchingGoogleAccount.sharedInstance().switchAccount("bind.c@gmail.com");
        UnityHost.settle();
        BindingGoogleAccount.sharedInstance().bindingGoogle("bind.b@gmail.com");
        assertUnityGot("BindingGoogleFailedCallBack(1)");
        BindingGoogleAccount.sharedInstance().bindingGoogle("bind.stranger@gmail.com");
        assertUnityGot("BindingGoogleFailedCallBack(2)");
    }

    /**
     * Ending Flurry before InitFlurry logs nothing. After init, SetUserGender(false) is logged as
     * gender 1, and that line must come right before the session end.
     */
    @Test
    public void flurrySessionEndsOnlyAfterInit() throws Exception {
        FlurryHelper.sharedInstance().DestroyFlurry(UnityHost.activity);
        assertFalse(unity().contains("Flurry: session ended"));
        FlurryHelper.sharedInstance().InitFlurry(UnityHost.activity, "KEY", false, true, false);
        FlurryHelper.sharedInstance().SetUserGender(false);
        FlurryHelper.sharedInstance().DestroyFlurry(UnityHost.activity);
        String got = unity();
        assertTrue(got, got.contains("Flurry: session started with key KEY\n") && got.contains("Flurry: user gender 1\nFlurry: session ended"));
    }

    /**
     * Destroying Tapcash before any wall is shown logs nothing. After a switch, both offer walls
     * must name the current session's IGG id, and building the TapjoyView activity is what shows
     * the Tapjoy wall.
     */
    @Test
    public void offerWallsShowForSessionUser() throws Exception {
        TapcashView.sharedInstance().onDestroy();
        assertFalse(unity().contains("Tapcash: destroyed"));
        accounts("wall.a@gmail.com");
        SwitchingGoogleAccount.sharedInstance().switchAccount("wall.a@gmail.com");
        UnityHost.settle();
        String user = IGGAccountSession.currentSession.getIGGId();
        TapcashView.sharedInstance().showOfferWall(UnityHost.activity);
        TapcashView.sharedInstance().onDestroy();
        assertUnityGot("Tapcash: launched for app YOUR_TAPCASH_APP_ID\nTapcash: offer wall shown for user " + user + "\nTapcash: destroyed");
        TapjoyHelper.sharedInstance().InitTapjoy();
        Robolectric.buildActivity(TapjoyView.class).setup();
        assertUnityGot("Tapjoy: connected app YOUR_TAPJOY_APP_ID for user " + user + "\nTapjoy: offer wall shown for user " + user);
    }
}
