/*
 * Checks switching from an active connection to another saved one by tapping its row. Two stub
 * gateways run side by side: Branch is saved with its local port before launch, and Office is
 * connected first. Tapping Branch shows the disconnect warning, and confirming asks for VPN
 * consent and starts the service with Branch's saved configuration. After its certificate and
 * sign-in, the connected notification names Branch and the active connection has the saved id.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.belsario.sslvpn.service.SslVpnService;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.CertificateDialogFragment;
import app.dialog.ReconnectDialogFragment;
import app.vpn.connection.Connection;
import stub.SslVpnGateway;

/**
 * Opening a saved connection, after a warning when another one is active.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSavedConnectionTest {
    @Test
    public void openingAnotherSavedConnectionWarnsThenSwitchesToItsSavedConfiguration() throws Exception {
        StateService.getInstance().acceptEula();
        try (SslVpnGateway office = Vpn.gateway("Office", "user=alice", "password=secret");
             SslVpnGateway branch = Vpn.gateway("Branch", "user=bob", "password=hunter2")) {
            Connection saved = App.save("Branch", "127.0.0.1:" + branch.port());
            Activity main = App.launch();
            Vpn.connect(main, office, "alice", "secret");

            Vpn.tap(main, "Branch");
            AlertDialog warning = Vpn.dialog(main, ReconnectDialogFragment.class);
            assertEquals("Disconnect", shadowOf(warning).getTitle().toString());
            Vpn.click(warning, AlertDialog.BUTTON_POSITIVE);
            Intent start = Vpn.consentAndStart(main);
            // The service is started with exactly Branch's saved configuration XML.
            assertEquals(saved.getConfigXml(), start.getStringExtra(SslVpnService.CONFIG));

            Vpn.click(Vpn.dialog(main, CertificateDialogFragment.class), AlertDialog.BUTTON_POSITIVE);
            Vpn.signIn(main, "bob", "hunter2");
            App.waitFor(() -> Vpn.notification(101) != null);
            // Equal ids show that the saved record became the active connection.
            assertEquals(saved.getId(), StateService.getInstance().getConnection().getId());
            assertEquals("Connected to Branch", shadowOf(Vpn.notification(101)).getContentText().toString());
        }
    }
}
