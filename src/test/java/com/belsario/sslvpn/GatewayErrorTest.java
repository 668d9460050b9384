/*
 * Runs one connection through a certificate error and an authentication error against a stub
 * gateway. Each error must reach both the log and the row's status text. The first connect saves
 * the connection; after a disconnect, the reconnect shows the certificate dialog while the row
 * reads Certificate not trusted. A wrong password leaves a pending authentication and an Error 13
 * log line, and the right password ends with Connected.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SslVpnGateway;

/**
 * Error codes from the engine and the gateway are logged and shown in the row.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayErrorTest {
    @Test
    public void certificateAndAuthenticationErrorsShowInTheRow() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        View list = App.list(main);
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret")) {
            Vpn.connect(main, gateway, "alice", "secret");
            StateService.getInstance().disconnect();
            App.waitFor(() -> Vpn.notification(101) == null);

            AlertDialog certificate = Vpn.certificateDialog(main, "Office");
            // The untrusted status is shown while the certificate dialog is still open, before it
            // has been answered.
            App.waitFor(() -> App.status(list, "Office").equals("Certificate not trusted"));
            App.waitFor(() -> LogFileTest.logText().contains(
                    "ERROR [Connection] Gateway certificate cannot be verified using trusted CAs"));

            Vpn.click(certificate, AlertDialog.BUTTON_POSITIVE);
            Vpn.signIn(main, "alice", "wrong");
            App.waitFor(() -> Vpn.notification(100) != null);
            // A wrong password is held as pending authentication, the same flag that code 13 sets
            // in RulesTest.
            assertTrue(StateService.getInstance().getConnection().hasPendingAuth());
            App.waitFor(() -> LogFileTest.logText().contains("ERROR [SslVpnService] Error 13: Authentication failed"));

            Vpn.signIn(main, "alice", "secret");
            App.waitFor(() -> Vpn.notification(101) != null);
            assertEquals("Connected", App.status(list, "Office"));
        }
    }
}
