/*
 * Checks the certificate dialog shown when connecting to a local gateway: its title, subject and
 * SHA-256 fingerprint, and that reject and cancel each leave no active connection and no accepted
 * hash, while accept stores the hash and moves on to the credentials dialog with the connection
 * still active.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.CredentialsDialogFragment;
import stub.SslVpnGateway;

import java.util.List;

/**
 * The gateway certificate dialog; accept goes on, reject or cancel disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    @Test
    public void showsSubjectAndFingerprintAndOnlyAcceptGoesOn() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        StateService state = StateService.getInstance();
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret")) {
            AlertDialog dialog = Vpn.certificateDialog(main, gateway);
            List<String> texts = SavedConnectionTest.texts(dialog);
            assertEquals("Verify server certificate", texts.get(0));
            assertEquals("CN=127.0.0.1,O=SSL VPN gateway stand-in", texts.get(1));
            // Zero-width spaces in the displayed fingerprint are removed so it can be compared
            // with the stored hash.
            String sha256 = texts.get(2).replace("\u200B", "");
            // Thirty-two colon-separated uppercase hex pairs, the 32 bytes of a SHA-256 digest.
            assertTrue(sha256, sha256.matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"));
            assertEquals("Reject", texts.get(3));
            Vpn.click(dialog, AlertDialog.BUTTON_NEGATIVE);
            assertFalse(state.hasActiveConnection() || state.matchesAcceptedCertificateHash(sha256));

            dialog = Vpn.certificateDialog(main, gateway);
            // Cancels through the dialog's cancel path rather than a button, which must also end
            // the connection.
            dialog.cancel();
            App.idle();
            assertFalse(state.hasActiveConnection() || state.matchesAcceptedCertificateHash(sha256));

            Vpn.click(Vpn.certificateDialog(main, gateway), AlertDialog.BUTTON_POSITIVE);
            assertTrue(state.matchesAcceptedCertificateHash(sha256));
            Vpn.dialog(main, CredentialsDialogFragment.class);
            assertTrue(state.hasActiveConnection());
        }
    }
}
