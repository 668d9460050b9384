/*
 * Checks the connect timeout against a loopback server socket that is never accepted, so the TCP
 * connect completes in its backlog but no TLS reply ever comes. The test enters that address,
 * gives consent and sees the connecting dialog, then expects the state to be still CONNECTING
 * after 29 seconds and DISCONNECTED one second later. After that the dialog must be gone and a
 * toast must say the server cannot be reached.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.dialog.ConnectingDialogFragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

/**
 * A gateway that never answers is dropped after the timeout, and the connecting dialog goes.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTest {
    @Test
    public void connectionStillConnectingAfterTheTimeoutIsDropped() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        // Port 0 lets the system pick a free port, which is then typed into the address dialog;
        // the socket stays open for the whole test so that connects reach it and then stall.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Vpn.enter(Vpn.addressDialog(main), "127.0.0.1", String.valueOf(silent.getLocalPort()));
            Vpn.consentAndStart(main);
            Vpn.dialog(main, ConnectingDialogFragment.class);
            // Twenty-nine seconds is one short of the thirty at which the connection must be
            // dropped, so this proves the drop does not come early.
            App.idleFor(Duration.ofSeconds(29));
            assertEquals(StateService.ConnectionState.CONNECTING, StateService.getInstance().getConnectionState());

            App.idleFor(Duration.ofSeconds(1));
            Vpn.waitForState(StateService.ConnectionState.DISCONNECTED);
            // Waiting for the loop to end makes sure the engine thread is finished before the try
            // block closes the silent socket.
            App.waitFor(() -> LogFileTest.logText().contains("SslVpn loop ended"));
            assertNull(main.getFragmentManager().findFragmentByTag("dialog"));
            assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
        }
    }
}
