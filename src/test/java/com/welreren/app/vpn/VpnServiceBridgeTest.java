/*
 * Tests VpnServiceBridge and AppVpnService together under Robolectric: startVpn either starts the
 * service right away or first shows the system consent prompt, and stopVpn or a revoke brings the
 * tunnel down. ShadowVpnService.setPrepareResult(null) makes prepare report that consent is
 * already given. Without it, the bridge shows the prompt and keeps the config until the result
 * comes back. Robolectric only records started services, so runStartedService plays the host's
 * part by building the service from the recorded intent and running onStartCommand. On the test
 * classpath, the shadow Builder's establish returns one end of a pipe, so startTunnel can succeed.
 */
package com.welreren.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welreren.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceBridgeTest {
    /**
     * Carries both keys that startTunnel reads: an address with a /32 prefix and one DNS server.
     */
    private static final String CONFIG = "{\"address\": \"10.8.0.2/32\", \"dns\": \"1.1.1.1\"}";
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Does the host's part: runs the service for the next intent that the app started. */
    private AppVpnService runStartedService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Flags 0 and start id 1. create must run before startCommand, as it would on a device.
        return Robolectric.buildService(AppVpnService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void startVpnWithConsentBringsTunnelUp() {
        ShadowVpnService.setPrepareResult(null);
        VpnServiceBridge.startVpn(activity, CONFIG);
        // The test uses peek rather than get, so the intent stays queued for runStartedService.
        assertEquals(CONFIG, shadowOf(activity.getApplication()).peekNextStartedService().getStringExtra("config"));
        AppVpnService service = runStartedService();
        assertTrue(VpnServiceBridge.isVpnRunning());
        // onStartCommand enters the foreground before it builds the tunnel, so a notification must
        // be recorded.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Stopping clears the static AppVpnService instance, so the next test starts with no
        // tunnel up.
        service.stopVpn();
    }

    @Test
    public void invalidConfigStopsTheService() {
        ShadowVpnService.setPrepareResult(null);
        // With no "address" key, getString throws. startTunnel then returns an error, and
        // onStartCommand leaves the foreground and stops itself.
        VpnServiceBridge.startVpn(activity, "{\"dns\": \"1.1.1.1\"}");
        AppVpnService service = runStartedService();
        assertFalse(VpnServiceBridge.isVpnRunning());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void grantedConsentStartsTheKeptConfig() {
        VpnServiceBridge.startVpn(activity, CONFIG);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Without a prepare result of null, the bridge shows the consent prompt with request code
        // 1000 and starts no service yet.
        assertEquals(1000, prompt.requestCode);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // Delivers the prompt's result to the activity, which makes the bridge start the service
        // with the config it kept.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(CONFIG, shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("config"));
    }

    @Test
    public void deniedConsentDropsTheConfig() {
        VpnServiceBridge.startVpn(activity, CONFIG);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);

        ShadowVpnService.setPrepareResult(null);
        // After the cancel, a later OK for the same prompt must start nothing, because the kept
        // config was dropped.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void withoutActivityAnErrorIsReported() {
        // With no activity registered, the bridge only logs under its tag and shows no prompt.
        VpnServiceBridge.setActivity(null);
        VpnServiceBridge.startVpn(activity, CONFIG);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("VpnServiceBridge").stream()
                .anyMatch(log -> log.msg.equals("Native method not linked yet")));
    }

    @Test
    public void stopVpnStopsTheRunningService() {
        ShadowVpnService.setPrepareResult(null);
        VpnServiceBridge.startVpn(activity, CONFIG);
        AppVpnService service = runStartedService();
        VpnServiceBridge.stopVpn(activity);
        // The bridge's stop takes effect only after the main looper runs, so the tunnel is still
        // up until idle().
        assertTrue(VpnServiceBridge.isVpnRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnServiceBridge.isVpnRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The system taking the VPN away stops it the same way.
        VpnServiceBridge.startVpn(activity, CONFIG);
        // onRevoke calls stopVpn directly, so the state is false without idling the looper.
        runStartedService().onRevoke();
        assertFalse(VpnServiceBridge.isVpnRunning());
    }

    @Test
    public void stopVpnWithoutServiceSendsStopIntent() {
        VpnServiceBridge.stopVpn(activity);
        // With no running service, the bridge sends a STOP intent. Running it takes the STOP
        // branch of onStartCommand, which stops the service.
        assertEquals("STOP", shadowOf(activity.getApplication()).peekNextStartedService().getAction());
        assertTrue(shadowOf(runStartedService()).isStoppedBySelf());
    }
}
