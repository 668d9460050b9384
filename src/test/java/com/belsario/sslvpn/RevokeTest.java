/*
 * Calls onRevoke on a connected service, as the system does when it takes the VPN away.
 * DisconnectTest's helper then checks that the loop ended once and that the state, the
 * notifications and the row all show disconnected.
 */
package com.belsario.sslvpn;

import android.app.Activity;

import com.belsario.sslvpn.service.SslVpnService;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SslVpnGateway;

/**
 * The system revokes the VPN.
 */
@RunWith(RobolectricTestRunner.class)
public class RevokeTest {
    @Test
    public void revokeClosesTheTunnelAndReportsDisconnected() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret")) {
            Vpn.connect(main, gateway, "alice", "secret");
            SslVpnService.getInstance().onRevoke();
            // Lets the work queued by the revoke run before the state is checked.
            App.idle();
            DisconnectTest.assertDisconnected(App.list(main), 1);
        }
    }
}
