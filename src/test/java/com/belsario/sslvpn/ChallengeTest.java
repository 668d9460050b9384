/*
 * Runs a sign-in against a gateway that asks a challenge question: after the certificate is
 * accepted and the user signs in, the challenge dialog shows the gateway's question, and the typed
 * answer completes the connection.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.ChallengeDialogFragment;
import resourceids.ViewIds;
import stub.SslVpnGateway;

/**
 * The gateway's challenge question and the user's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
    @Test
    public void gatewayQuestionIsShownAndTheAnswerCompletesTheSignIn() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret",
                "challenge=Code from your token?", "answer=123 456")) {
            Vpn.click(Vpn.certificateDialog(main, gateway), AlertDialog.BUTTON_POSITIVE);
            Vpn.signIn(main, "alice", "secret");

            AlertDialog challenge = Vpn.dialog(main, ChallengeDialogFragment.class);
            assertEquals("Code from your token?", SavedConnectionTest.texts(challenge).get(0));
            ((EditText) challenge.findViewById(ViewIds.challenge_response)).setText("123 456");
            Vpn.click(challenge, AlertDialog.BUTTON_POSITIVE);
            // Notification 101 is the connected notification, posted when the state becomes
            // CONFIGURED, so this waits for the whole sign-in to finish.
            App.waitFor(() -> Vpn.notification(101) != null);
            assertEquals(StateService.ConnectionState.CONFIGURED, StateService.getInstance().getConnectionState());
        }
    }
}
