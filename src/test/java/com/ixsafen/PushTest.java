/*
 * Covers push registration and messaging against the simulated game server. Setup installs Play
 * services, fills the IGG ids and registers a receiver that records each GCM broadcast's extra.
 * Tests open and close notifications, deliver pushes, and call IGGMobileDeviceService directly.
 * They check broadcasts, stored ids and GameServer records, including what happens when the server
 * is stopped.
 */
package com.ixsafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;
import host.UnityHost;

public class PushTest extends PluginTest {

    /**
     * Filled by the receiver registered in setup; tests compare its size or content to count
     * registration outcomes.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void deviceWithPlayServices() throws Exception {
        UnityHost.device("install", Arrays.asList("com.google.android.gms"));
        PushNotification.instance().InitIggid("2001", "1051019902", "Clash of Gangs", "key", false);
        // The receiver stores only the BROADCAST_EXTRA_KEY extra, so a broadcast without it adds
        // null.
        IGGGCMPushNotification.sharedInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra(IGGGCMPushNotification.BROADCAST_EXTRA_KEY));
            }
        });
    }

    /**
     * The first open broadcasts success once and stores the id both locally and on the server; the
     * second open sends no new broadcast, so the list stays at one entry.
     */
    @Test
    public void openRegistersOnServerAndStoresId() throws Exception {
        PushNotification.instance().OpenNotification();
        UnityHost.settle();
        String id = PushNotification.instance().GetRegisterId();
        assertEquals(Arrays.asList(IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO), broadcasts);
        assertTrue(GameServer.records("devices").contains("\"d_regid\":\"" + id + "\""));
        assertEquals(id, PushNotification.instance().GetID());
        PushNotification.instance().OpenNotification();
        UnityHost.settle();
        assertEquals(1, broadcasts.size());
    }

    /**
     * With the server down, registration broadcasts the fail info and GetID stays empty.
     */
    @Test
    public void unreachableServerFailsAndStoresNothing() throws Exception {
        GameServer.stop();
        PushNotification.instance().OpenNotification();
        UnityHost.settle();
        assertEquals(Arrays.asList(IGGSDKConstant.GCM_REGISTERED_FAIL_INFO), broadcasts);
        assertEquals("", PushNotification.instance().GetID());
    }

    /**
     * Writing appVersion 99 into the GCM info storage makes GetRegisterId read empty, while GetID
     * still returns a non-empty value.
     */
    @Test
    public void idOfAnotherAppVersionCountsAsNone() throws Exception {
        PushNotification.instance().OpenNotification();
        UnityHost.settle();
        new LocalStorage(RuntimeEnvironment.getApplication(), IGGSDKConstant.SHARE_GCMINFO_FILE).writeInt("appVersion", 99);
        assertEquals("", PushNotification.instance().GetRegisterId());
        assertNotEquals("", PushNotification.instance().GetID());
    }

    /**
     * Closing clears the stored id, so the next open registers again and gets a different id,
     * which makes two success broadcasts. After onNotificationDestroy, a NOTIFICATION_ACTION
     * broadcast no longer reaches the receiver, so the count stays at two.
     */
    @Test
    public void closeClearsIdSoNextOpenRegistersAnewAndDestroyDropsReceivers() throws Exception {
        PushNotification.instance().OpenNotification();
        UnityHost.settle();
        String first = PushNotification.instance().GetRegisterId();
        PushNotification.instance().CloseNotification();
        assertEquals("", PushNotification.instance().GetRegisterId());
        PushNotification.instance().OpenNotification();
        UnityHost.settle();
        assertNotEquals(first, PushNotification.instance().GetRegisterId());
        assertEquals(2, broadcasts.size());
        PushNotification.instance().onNotificationDestroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixsafen.NOTIFICATION_ACTION"));
        UnityHost.settle();
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void pushIsMarkedAndNotifiedByBothPlugins() throws Exception {
        // One push must mark message q-7 with status "2" on the server, and both the demo service
        // and the business GCMIntentService must start and post the same notification text; the
        // two titles differ in case.
        UnityHost.device("push", Arrays.asList("\"Troops ready", "q-7"));
        assertTrue(GameServer.records("messages").contains("\"q_status\":\"2\",\"qid\":\"q-7\""));
        String shown = " text=Troops ready icon=com.syvitia.android.clashofgangs_en:drawable/app_icon tap=com.unity3d.player.UnityPlayerActivity";
        assertUnityGot("device: service started com.ixsafen.GCMIntentDemoService\n");
        assertUnityGot("device: notification title=Clash Of Gangs" + shown);
        assertUnityGot("device: service started com.syvitia.iggsdkbusiness.GCMIntentService\n");
        assertUnityGot("device: notification title=Clash of Gangs" + shown);
    }

    @Test
    public void messageInFrontIsMarkedOnline() throws Exception {
        // With the app in front, onMessage marks the message with status "5" instead.
        UnityHost.device("foreground", Arrays.asList("true"));
        IGGGCMPushNotification.onMessage(RuntimeEnvironment.getApplication(), new Intent().putExtra("msg", "hi").putExtra("m_qid", "q-8"));
        UnityHost.settle();
        assertTrue(GameServer.records("messages").contains("\"q_status\":\"5\",\"qid\":\"q-8\""));
    }

    /**
     * For the configured game the server returns types 1, 2 and 5 with no error. After the game id
     * changes to 999, the listener gets a BUSINESS error and null types.
     */
    @Test
    public void messageTypesOfKnownAndUnknownGames() throws Exception {
        final AtomicReference<Object[]> got = new AtomicReference<Object[]>();
        IGGMobileDeviceService.MessageTypesListener listener = new IGGMobileDeviceService.MessageTypesListener() {
            public void onMessageTypesLoadFinished(IGGError error, String[] types) {
                got.set(new Object[] {error.getType(), types});
            }
        };
        new IGGMobileDeviceService().loadMessageTypes(listener);
        UnityHost.settle();
        assertEquals(IGGError.Type.NONE, got.get()[0]);
        assertArrayEquals(new String[] {"1", "2", "5"}, (String[]) got.get()[1]);
        // Changes the shared IGGSDK, so this affects later calls in this test only; PluginTest
        // resets the singleton before the next test.
        IGGSDK.sharedInstance().setGameId("999");
        new IGGMobileDeviceService().loadMessageTypes(listener);
        UnityHost.settle();
        assertEquals(IGGError.Type.BUSINESS, got.get()[0]);
        assertNull(got.get()[1]);
    }

    /**
     * Both calls run against a stopped server. Loading types yields a SYSTEM error with null
     * types, and marking yields false; the list is checked with containsAll, since the completion
     * order is not fixed.
     */
    @Test
    public void unreachableServerIsReportedToListeners() throws Exception {
        final List<Object> results = new ArrayList<Object>();
        GameServer.stop();
        new IGGMobileDeviceService().loadMessageTypes(new IGGMobileDeviceService.MessageTypesListener() {
            public void onMessageTypesLoadFinished(IGGError error, String[] types) {
                results.add(error.getType());
                results.add(types);
            }
        });
        new IGGMobileDeviceService().markMessage("q-10", "4", new IGGMobileDeviceService.messageMarkingListener() {
            public void onMessageMarkingFinished(IGGError error, boolean marked) {
                results.add(marked);
            }
        });
        UnityHost.settle();
        assertTrue(results.toString(), results.containsAll(Arrays.asList(IGGError.Type.SYSTEM, null, false)));
    }

    /**
     * Registers reg-a, renames it to reg-b and sets user message types "1,2", then unregisters
     * reg-b and marks q-9 with status "7", checking server records after each settle.
     */
    @Test
    public void deviceCallsReachServer() throws Exception {
        final List<Object> results = new ArrayList<Object>();
        IGGMobileDeviceService.DeviceRegistrationListener done = new IGGMobileDeviceService.DeviceRegistrationListener() {
            public void onDeviceRegistrationFinished(IGGError error) {
                results.add(error.getType());
            }
        };
        IGGMobileDeviceService service = new IGGMobileDeviceService();
        service.registerDevice("reg-a", done);
        UnityHost.settle();
        // The update replaces the record, so afterwards the server holds reg-b and no reg-a.
        service.updateRegisterDevice(new IGGMobileDeviceInfo("reg-a"), "reg-b", "", done);
        service.updateUser("1,2", new IGGMobileDeviceService.UpdateUserListener() {
            public void onUpdateUserListenerFinished(IGGError error) {
                results.add("user");
            }
        });
        UnityHost.settle();
        assertTrue(GameServer.records("devices").contains("\"reg-b\":{"));
        assertFalse(GameServer.records("devices").contains("\"reg-a\":{"));
        assertTrue(GameServer.records("users").contains("\"mt_ids\":\"1,2\",\"nickname\":\"2001\""));
        service.unregisterDevice("reg-b", done);
        service.markMessage("q-9", "7", new IGGMobileDeviceService.messageMarkingListener() {
            public void onMessageMarkingFinished(IGGError error, boolean marked) {
                results.add(marked);
            }
        });
        UnityHost.settle();
        assertFalse(GameServer.records("devices").contains("\"reg-b\":{"));
        assertTrue(results.contains(false));
        // Five results means every call answered once: register, update, the user update,
        // unregister and the mark, which came back false.
        assertEquals(5, results.size());
    }
}
