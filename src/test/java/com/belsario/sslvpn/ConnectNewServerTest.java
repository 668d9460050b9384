/*
 * Checks the new-server address dialog's validation and the path from a valid address to a started
 * VPN service. A blank host and port 0 both get errors, a non-numeric port keeps the port error
 * while the host error clears, and an unresolvable host reports that it was not found without
 * asking for VPN consent. A reachable local gateway first triggers the consent request; only after
 * an OK result is the service started with host and port extras, and the certificate dialog then
 * appears.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.belsario.sslvpn.service.SslVpnService;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.CertificateDialogFragment;
import resourceids.ViewIds;
import stub.SslVpnGateway;

/**
 * Connecting to a new server through the address dialog and VPN consent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectNewServerTest {
    @Test
    public void addressDialogChecksHostAndPortThenConsentStartsTheVpnService() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        AlertDialog dialog = Vpn.addressDialog(main);
        EditText host = dialog.findViewById(ViewIds.server_host);
        EditText port = dialog.findViewById(ViewIds.server_port);

        Vpn.enter(dialog, " ", "0");
        assertEquals("Enter a server address", host.getError().toString());
        assertEquals("Enter a port from 1 to 65535", port.getError().toString());
        Vpn.enter(dialog, "127.0.0.1", "https");
        assertNull(host.getError());
        assertEquals("Enter a port from 1 to 65535", port.getError().toString());
        Vpn.enter(dialog, "no-such-host.invalid", "443");
        // The not-found error arrives only after background work, so the test waits for it.
        App.waitFor(() -> host.getError() != null);
        assertEquals("Server address not found", host.getError().toString());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret")) {
            Vpn.enter(dialog, "127.0.0.1", String.valueOf(gateway.port()));
            App.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            // No service is started until consent is granted.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
            Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);

            App.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            assertEquals("127.0.0.1", service.getStringExtra(SslVpnService.HOSTNAME));
            assertEquals(gateway.port(), service.getIntExtra(SslVpnService.PORT, 0));
            Vpn.startService();
            Vpn.dialog(main, CertificateDialogFragment.class);
        }
    }
}
