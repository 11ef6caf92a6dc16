/*
 * Checks the non-login entry points of the PushNotification plug-in on the simulated device. These
 * are start-up and logging, IGG id set-up, store rating and store links, screen timeout,
 * home-screen shortcuts, and device queries. Device state is changed through UnityHost.device and
 * read back from Robolectric shadows or system settings, and results sent to Unity are matched in
 * the captured output.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.UnityHost;

public class PushNotificationTest extends PluginTest {

    @Test
    public void startFindsUnityActivityAndLogsToUnity() throws Exception {
        // Init must set the application context on IGGSDK; DebugLog then reaches Unity as
        // PluginDebugLog on PushNotification.
        PushNotification plugin = PushNotification.instance();
        plugin.Init();
        assertEquals(RuntimeEnvironment.getApplication(), IGGSDK.sharedInstance().getContext());
        plugin.DebugLog("hello");
        assertUnityGot("Unity <- PushNotification.PluginDebugLog(hello)");
    }

    @Test
    public void initIggidFillsSdk() throws Exception {
        // InitIggid copies the IGG id, game id and game name into IGGSDK in that order and reports
        // success to Unity.
        PushNotification.instance().InitIggid("1001", "1051019902", "Clash of Gangs", "key", true);
        IGGSDK sdk = IGGSDK.sharedInstance();
        assertEquals(Arrays.asList("1001", "1051019902", "Clash of Gangs"), Arrays.asList(sdk.getIggid(), sdk.getGameId(), sdk.getGameName()));
        assertUnityGot("PluginDebugLog(Init pushnotification successful!)");
    }

    @Test
    public void registerIdIsEmptyBeforeRegistration() {
        // With nothing registered, both ids read as an empty string, not null.
        assertEquals("", PushNotification.instance().GetRegisterId());
        assertEquals("", PushNotification.instance().GetID());
    }

    @Test
    public void rateReportsWhetherAStoreAppOpened() throws Exception {
        // With no app for the market scheme, rating reports false; after one is installed for it,
        // the same call reports true.
        PushNotification.instance().RateGooglePlayApplication("market://details?id=x");
        assertUnityGot("RateGooglePlayApplicationSucceeded(false)");
        UnityHost.device("install", Arrays.asList("com.android.vending", "market"));
        PushNotification.instance().RateGooglePlayApplication("market://details?id=x");
        assertUnityGot("RateGooglePlayApplicationSucceeded(true)");
    }

    @Test
    public void storeUrlFallsBackToStorePage() throws Exception {
        // Only a browser for https is present, so the market link is turned into the store web
        // page for the app's own package.
        UnityHost.device("install", Arrays.asList("com.android.chrome", "https"));
        PushNotification.instance().OpenGooglePlayStoreUrl("market://details?id=x");
        UnityHost.settle();
        Intent opened = UnityHost.started.get(UnityHost.started.size() - 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.syvitia.android.clashofgangs_en", opened.getDataString());
    }

    @Test
    public void screenTimeoutCodesAndSeconds() throws Exception {
        // 2 is expected to give 60000 ms, while 90 is taken as seconds and gives 90000 ms.
        PushNotification.instance().SetScreenTimeOut(2);
        assertEquals(60000, Settings.System.getInt(UnityHost.activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        PushNotification.instance().SetScreenTimeOut(90);
        assertEquals(90000, Settings.System.getInt(UnityHost.activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void shortcutsCarryNameIconAndLaunchIntent() {
        // addShortcut with true sends an uninstall broadcast first and the install broadcast
        // second; the order is asserted by index.
        PushNotification.instance().InitIggid("1001", "1", "Clash of Gangs", "key", false);
        PushNotification.instance().addShortcut("Clash of Gangs", true);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(0).getAction());
        Intent add = sent.get(1);
        assertEquals("Clash of Gangs", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is checked by resource-name suffix only; the launch intent must target
        // UnityPlayerActivity.
        assertTrue(icon.resourceName.endsWith("drawable/app_icon"));
        Intent launch = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.unity3d.player.UnityPlayerActivity", launch.getComponent().getClassName());
    }

    @Test
    public void appInstalledAndDeviceFacts() throws Exception {
        // IsAppInstalled reflects only packages installed through the device action; a fresh
        // device has no registered emails, so the array is empty rather than null.
        UnityHost.device("install", Arrays.asList("com.android.vending"));
        assertTrue(PushNotification.instance().IsAppInstalled("com.android.vending"));
        assertFalse(PushNotification.instance().IsAppInstalled("com.example.none"));
        assertEquals(35, PushNotification.instance().getSdkVersion());
        assertEquals(0, PushNotification.instance().getLocalRegisteredEmails().length);
    }
}
