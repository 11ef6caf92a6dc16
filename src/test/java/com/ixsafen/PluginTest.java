/*
 * Base for plug-in tests run under the UnityHost runner. Before each test it resets the listed
 * static singletons by reflection, sends System.out into an in-memory buffer and starts the
 * simulated Unity host. Subclasses read everything printed so far through unity(), and
 * restoreConsole puts the real stream back after the test.
 */
package com.ixsafen;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import host.UnityHost;

/**
 * Starts the game as Unity does, with fresh plug-in singletons, and records what Unity receives.
 */
@RunWith(UnityHost.Runner.class)
public abstract class PluginTest {

    /**
     * Each pair is a class name and its static field. Every field is set to null before a test,
     * except currentSession, which gets a fresh instance so code reading the session never sees
     * null.
     */
    private static final String[][] SINGLETONS = {{"com.ixsafen.PushNotification", "_instance"},
            {"com.ixsafen.IGGGCMPushNotification", "instance"}, {"com.ixsafen.IGGSDK", "instance"},
            {"com.syvitia.iggsdkbusiness.IGGSDKPlugin", "_instance"}, {"com.syvitia.sdk.account.IGGAccountSession", "currentSession"},
            {"com.syvitia.iggsdkbusiness.BindingGoogleAccount", "instance"}, {"com.syvitia.iggsdkbusiness.SwitchingGoogleAccount", "instance"},
            {"com.syvitia.iggsdkbusiness.FlurryHelper", "instance"}, {"com.syvitia.iggsdkbusiness.TapcashView", "instance"},
            {"com.syvitia.iggsdkbusiness.TapjoyHelper", "instance"}, {"com.syvitia.iggsdkbusiness.GCMRegister", "instance"},
            {"com.syvitia.iggsdkbusiness.GeTuiRegister", "instance"}};

    /**
     * Collects everything printed during the test; unity() returns it as a whole, so assertions
     * match against all output so far.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void startGame() throws Exception {
        for (String[] s : SINGLETONS) {
            try {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                // currentSession's type needs a public no-argument constructor; a class that
                // cannot be found is skipped, but a missing field still fails the test.
                f.set(null, s[1].equals("currentSession") ? f.getType().getConstructor().newInstance() : null);
            } catch (ClassNotFoundException e) {
            }
        }
        console = System.out;
        // Autoflush is on, so each println reaches the buffer at once; the stream is swapped
        // before UnityHost.start so start-up output is captured too.
        System.setOut(new PrintStream(out, true));
        UnityHost.start();
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    /**
     * Settles pending work first, so asynchronous callbacks have printed before the buffer is
     * read.
     */
    protected String unity() throws InterruptedException {
        UnityHost.settle();
        return out.toString();
    }

    protected void assertUnityGot(String message) throws InterruptedException {
        String got = unity();
        assertTrue("Unity did not get " + message + " in:\n" + got, got.contains(message));
    }
}
