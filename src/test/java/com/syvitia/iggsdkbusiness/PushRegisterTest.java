/*
 * Checks that GCM and GeTui push registration report to Unity and record the device on the game
 * server under the IGG id in use. Before each test, Play services are installed and the plug-in
 * starts with an empty first id. So the IGG id comes from a session or from the argument to init.
 * The platform decides which service is allowed: GCM on the default platform, GeTui only on M176.
 */
package com.syvitia.iggsdkbusiness;

import static org.junit.Assert.assertTrue;

import com.ixsafen.IGGSDK;
import com.ixsafen.IGGSDKConstant;
import com.ixsafen.PluginTest;
import com.syvitia.sdk.account.IGGAccountSession;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import gameserver.GameServer;
import host.UnityHost;

public class PushRegisterTest extends PluginTest {

    @Before
    public void deviceWithPlayServices() throws Exception {
        UnityHost.device("install", Arrays.asList("com.google.android.gms"));
        IGGSDKPlugin.instance().InitIggid("", "1051019902", "Clash of Gangs", "key", false);
    }

    /**
     * Sets the static current session that init() without an argument uses, as the first test
     * shows.
     */
    private void session(String iggId) {
        IGGAccountSession.currentSession = new IGGAccountSession(iggId, "key", IGGSDKConstant.IGGLoginType.GOOGLE_PLAY,
                new HashMap<String, String>(), false);
    }

    @Test
    public void gcmRegisterRegistersSessionUserAndDestroys() throws Exception {
        session("10000077");
        GCMRegister.sharedInstance().init();
        assertUnityGot("IGGSDKPlugin.GCMRegisterSuccessfulCallBack(Pushnotification tips：IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO)");
        assertTrue(GameServer.records("devices").contains("\"iggid\":\"10000077\""));
        // Destroy unregisters the receiver and reports this to Unity in a debug log.
        GCMRegister.sharedInstance().onDestroy();
        assertUnityGot("PluginDebugLog(IGGPushNotificationDestroy unregister Receiver service)");
    }

    @Test
    public void gcmRegisterRefusesWithoutIggIdOrOnM176() throws Exception {
        GCMRegister.sharedInstance().init();
        GCMRegister.sharedInstance().init("");
        String got = unity();
        // Splitting with limit -1 keeps empty trailing pieces, so 3 pieces means the failure was
        // sent exactly twice, once per init call.
        assertTrue(got, got.split("GCMRegisterFailedCallBack\\(IGGID doesnot exist\\)", -1).length == 3);
        session("10000078");
        IGGSDK.sharedInstance().setPlatform(IGGSDKConstant.IGGPlatform.M176);
        GCMRegister.sharedInstance().init("10000078");
        assertUnityGot("GCMRegisterFailedCallBack(GCM推送服务针对的必须是IGG平台，否则不能用)");
    }

    @Test
    public void givenIggIdIsRegisteredOverSession() throws Exception {
        GCMRegister.sharedInstance().init("10000080");
        assertUnityGot("GCMRegisterSuccessfulCallBack(Pushnotification tips：IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO)");
        assertTrue(GameServer.records("devices").contains("\"iggid\":\"10000080\""));
        session("10000081");
        IGGSDK.sharedInstance().setPlatform(IGGSDKConstant.IGGPlatform.M176);
        // On M176 the given id 10000082 is recorded, not the session's 10000081, under the
        // alternate platform's host.
        GeTuiRegister.sharedInstance().init("10000082");
        UnityHost.settle();
        assertTrue(GameServer.records("devices").matches(".*\"host\":\"pay.alt-platform.example\",[^}]*\"iggid\":\"10000082\".*"));
    }

    @Test
    public void geTuiRegistersClientIdOnM176Only() throws Exception {
        GeTuiRegister.sharedInstance().init("");
        assertUnityGot("GeTuiRegisterFailedCallBack(IGGID 不存在无法注册)");
        session("10000079");
        // A session alone is not enough: on the default platform GeTui refuses.
        GeTuiRegister.sharedInstance().init();
        assertUnityGot("GeTuiRegisterFailedCallBack(个推服务针对的必须是176平台，否则不能用)");
        IGGSDK.sharedInstance().setPlatform(IGGSDKConstant.IGGPlatform.M176);
        GeTuiRegister.sharedInstance().init("10000079");
        // settle() lets the registration's later work finish before the records are read.
        UnityHost.settle();
        assertTrue(GameServer.records("devices").matches(".*\"host\":\"pay.alt-platform.example\",[^}]*\"iggid\":\"10000079\".*"));
    }
}
