/*
 * Drives a full sign-in against a local stub gateway, then reconnects the same saved connection to
 * check the credentials dialog. After a disconnect, accepting the certificate opens the
 * credentials dialog with an empty title and the user name from the first sign-in. A wrong
 * password brings back the sign-in notification and reopens the dialog titled with the error. The
 * right password then connects the same saved connection.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.CredentialsDialogFragment;
import resourceids.ViewIds;
import stub.SslVpnGateway;

/**
 * The credentials dialog for a saved connection; a wrong password asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    @Test
    public void userNameComesFromTheConnectionAndAWrongPasswordAsksAgainWithTheErrorTitle() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret")) {
            Vpn.connect(main, gateway, "alice", "secret");
            // The id is kept so the last check can prove that the reconnect reused this saved
            // connection.
            long id = StateService.getInstance().getConnection().getId();
            StateService.getInstance().disconnect();
            // Notification 101 is the one present while connected in these tests; waiting for it
            // to go ensures the disconnect has finished before the next attempt.
            App.waitFor(() -> Vpn.notification(101) == null);

            Vpn.click(Vpn.certificateDialog(main, "Office"), AlertDialog.BUTTON_POSITIVE);
            AlertDialog credentials = Vpn.dialog(main, CredentialsDialogFragment.class);
            assertEquals("", shadowOf(credentials).getTitle().toString());
            assertEquals("alice", ((EditText) credentials.findViewById(ViewIds.credentials_username)).getText().toString());
            Vpn.signIn(main, "alice", "wrong");

            // Notification 100 is the sign-in prompt, titled with the connection name; it
            // reappearing marks the rejected password.
            App.waitFor(() -> Vpn.notification(100) != null);
            assertEquals("Sign in to Office", shadowOf(Vpn.notification(100)).getContentTitle().toString());
            credentials = Vpn.dialog(main, CredentialsDialogFragment.class);
            assertEquals("Wrong user name or password", shadowOf(credentials).getTitle().toString());
            Vpn.signIn(main, "alice", "secret");
            App.waitFor(() -> Vpn.notification(101) != null);
            // Once signed in, the prompt is gone and only the connected notification remains.
            assertNull(Vpn.notification(100));
            assertEquals(id, (long) StateService.getInstance().getConnection().getId());
        }
    }
}
