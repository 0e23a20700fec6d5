/*
 * Exercises the VPN API under Robolectric, with ShadowVpnBuilder installed as a shadow. Each test
 * starts the SDK with Sdk.start. systemStartsVpnService plays the system's part: it builds the
 * ZVpnService from the intent the SDK started and hands that service's binder back to any bind.
 * The tests cover the consent-and-start flow of ZDefendVpn, the service started on its own, and
 * the partner ZSendPacketVpn, each releasing its instance or service in a finally block.
 */
package com.prinevia.api.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.VpnService;

import androidx.core.app.NotificationCompat;

import com.prinevia.Sdk;
import com.prinevia.api.v5.ZDefendVpnStatus.ZVpnRunningState;
import com.prinevia.zdetection.service.ZVpnService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnApiTest {

    /** Starts the service the SDK asked for, as the system does, bound to the SDK's connection. */
    private static ServiceController<ZVpnService> systemStartsVpnService(Application app) throws Exception {
        // getNextStartedService takes the intent the SDK passed to startService, so this helper
        // must run after a call that starts the service, such as startVpn or ZVpnService.start.
        ServiceController<ZVpnService> service = Robolectric.buildService(ZVpnService.class, shadowOf(app).getNextStartedService());
        // Registering this instance's binder for the ZVpnService component means a bindService
        // from the SDK receives this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZVpnService.class), service.get().binder);
        // create then startCommand, with flags 0 and start id 1, run the lifecycle in the system's
        // order; settling afterwards lets the caller assert on the state the start produced.
        service.create().startCommand(0, 1);
        Sdk.settle();
        return service;
    }

    @Test
    public void startAndStopTheVpnWithAStatusCallback() throws Exception {
        Application app = Sdk.start();
        List<ZVpnRunningState> states = new ArrayList<>();
        // Each reported status is reduced to its running state, so the final assertion checks only
        // the order of transitions.
        ZDefendVpnStatusChangeRegistration registration = ZDefendVpn.addVpnStatusChangeCallback(status -> states.add(status.getRunningState()));
        ZDefendVpn vpn = ZDefendVpn.getInstance();
        try {
            // Starting before VPN consent has been given fails with IllegalStateException.
            assertThrows(IllegalStateException.class, vpn::startVpn);
            List<Boolean> authorized = new ArrayList<>();
            // The answer arrives through the callback, so the list is read only after settling.
            vpn.hasVpnAuthorization(app, authorized::add);
            Sdk.settle();
            // While consent is missing, the SDK offers an intent for the system consent screen.
            assertTrue(vpn.getVpnAuthorizationIntent(app) != null);
            // With a null prepare result, VpnService.prepare returns null, which the platform uses
            // to mean consent is already given; the second check therefore adds true, giving
            // [false, true].
            ShadowVpnService.setPrepareResult(null);   // the user consents to the VPN
            vpn.hasVpnAuthorization(app, authorized::add);
            Sdk.settle();
            assertEquals(List.of(false, true), authorized);
            // The notification built here is the one the service shows in the foreground; the
            // check below reads its title from the extras under "android.title".
            vpn.addVpnNotificationRequiredCallback(context -> new NotificationCompat.Builder(context, "vpn").setContentTitle("Protected").build());
            vpn.startVpn();
            // isVpnRunning turns true only after the system side has started the service.
            ServiceController<ZVpnService> service = systemStartsVpnService(app);
            assertTrue(ZDefendVpn.isVpnRunning());
            assertEquals("Protected", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));

            vpn.stopVpn();
            Sdk.settle();
            assertFalse(ZDefendVpn.isVpnRunning());
            // stopVpn makes the service stop itself; destroying it afterwards runs onDestroy as
            // the system would.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // The leading STOPPED precedes the start, so the callback reports the stopped state
            // once before the VPN runs.
            assertEquals(List.of(ZVpnRunningState.ZVPN_STOPPED, ZVpnRunningState.ZVPN_RUNNING, ZVpnRunningState.ZVPN_STOPPED), states);
        } finally {
            // Cleanup in finally runs even when an assertion fails, so neither the callback nor
            // the ZDefendVpn instance carries into later tests.
            registration.deregister();
            vpn.closeInstance();
        }
    }

    @Test
    public void vpnServiceAnswersForItsNetworkAndMayBeStoppedWithoutMdmProfile() throws Exception {
        Application app = Sdk.start();
        // The service is started directly, without the ZDefendVpn consent flow.
        ZVpnService.start(app);
        ServiceController<ZVpnService> service = systemStartsVpnService(app);
        try {
            assertTrue(ZVpnService.isRunning());
            List<String> network = new ArrayList<>();
            // The request goes to the module registry by name with an empty JSON object; the
            // answer arrives as a JSON string whose "flags" field is 1.
            a5.ModuleRegistry.getInstance().request("com.prinevia.zvpn.get_network_configuration", "{}", network::add);
            assertEquals(1, new org.json.JSONObject(network.get(0)).getInt("flags"));
            assertTrue(ZVpnService.canBeStopped());
        } finally {
            service.destroy();
        }
        // Checked after destroy and outside the try, so a destroyed service no longer counts as
        // running.
        assertFalse(ZVpnService.isRunning());
    }

    @Test
    public void sendPacketVpnTakesIpPacketsWhileItsInterfaceIsSet() throws Exception {
        Sdk.start();
        // The partner VPN wraps a plain VpnService, and while it is open ZDefendVpn.getInstance
        // refuses with IllegalStateException.
        ZSendPacketVpn vpn = ZDefendPartner.getZSendPacketVpnInstance(Robolectric.setupService(VpnService.class));
        try {
            assertThrows(IllegalStateException.class, ZDefendVpn::getInstance);
            byte[] packet = new byte[40];
            // Sending before setVpnInterface has supplied a tunnel throws instead of returning
            // false.
            assertThrows(IllegalStateException.class, () -> vpn.sendPacket(packet, 0, 40));
            vpn.setVpnInterface(ShadowVpnBuilder.tunnel());
            // An all-zero 40-byte buffer is refused. Setting the first byte to 0x45 marks an IPv4
            // header (version 4, five-word header), and both the blocking and the async send then
            // accept the buffer.
            assertFalse(vpn.sendPacket(packet, 0, 40));
            packet[0] = 0x45;
            assertTrue(vpn.sendPacket(packet, 0, 40));
            assertTrue(vpn.sendPacketAsync(packet, 0, 40));
            // Setting the interface is enough to count as running, and stopVpn clears it.
            assertTrue(ZDefendVpn.isVpnRunning());
            vpn.stopVpn();
            assertFalse(ZDefendVpn.isVpnRunning());
        } finally {
            vpn.closeInstance();
        }
        ZSendPacketVpn next = ZSendPacketVpn.getInstance(Robolectric.setupService(VpnService.class));
        // Closing the stale reference a second time leaves the new instance open, and
        // getInstance(null) returns that open instance without needing a service.
        vpn.closeInstance();   // again, on the old reference
        assertTrue(next == ZSendPacketVpn.getInstance(null));
        next.closeInstance();
    }
}
