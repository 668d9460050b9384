/*
 * Checks both ways of closing an active tunnel. The first is asking for a new server address while
 * connected, which warns and then disconnects. The second is the Disconnect item in the connected
 * row's action menu. assertDisconnected is shared with RevokeTest and checks the same end state
 * each time.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialog.ReconnectDialogFragment;
import app.dialog.ServerAddressDialogFragment;
import stub.SslVpnGateway;

import java.util.Arrays;

/**
 * Disconnecting from the menu or from the active connection's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    /**
     * Counts the engine's loop-end markers in the log. Each log line ends in a newline, so
     * splitting gives one piece more than there are markers, and length > loops means at least
     * loops endings were logged. Each disconnect in one test adds a marker, so callers pass 1
     * after the first and 2 after the second. Then the state, both notifications and the Office
     * row must all read as disconnected.
     */
    static void assertDisconnected(View list, int loops) {
        App.waitFor(() -> LogFileTest.logText().split("SslVpn loop ended").length > loops);
        assertEquals(StateService.ConnectionState.DISCONNECTED, StateService.getInstance().getConnectionState());
        assertNull(Vpn.notification(100));
        assertNull(Vpn.notification(101));
        assertEquals("Not connected", App.status(list, "Office"));
    }

    @Test
    public void menuItemAndRowActionBothCloseTheTunnel() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        View list = App.list(main);
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret")) {
            Vpn.connect(main, gateway, "alice", "secret");
            // Opening the address dialog while connected is what raises the reconnect warning.
            Vpn.addressDialog(main);
            AlertDialog warning = Vpn.dialog(main, ReconnectDialogFragment.class);
            assertEquals(Arrays.asList("Disconnect", "The active connection will be closed.", "Cancel", "Disconnect"),
                    SavedConnectionTest.texts(warning));
            Vpn.click(warning, AlertDialog.BUTTON_POSITIVE);
            // Confirming the warning goes on to the address dialog that was asked for.
            Vpn.dialog(main, ServerAddressDialogFragment.class);
            assertDisconnected(list, 1);

            // Reconnects the saved Office connection through its certificate and sign-in dialogs,
            // so that there is an active row to disconnect from.
            Vpn.click(Vpn.certificateDialog(main, "Office"), AlertDialog.BUTTON_POSITIVE);
            Vpn.signIn(main, "alice", "secret");
            App.waitFor(() -> Vpn.notification(101) != null);
            // While connected, the row menu offers Disconnect where the idle menu in
            // SavedConnectionTest has Remove and Open.
            AlertDialog actions = SavedConnectionTest.actions(StateService.getInstance().getConnection());
            assertEquals(Arrays.asList("Details", "Disconnect", "Add shortcut"), Arrays.asList(shadowOf(actions).getItems()));
            shadowOf(actions).clickOnItem(1);
            // actions launched another main activity, so the list is taken from the dialog's
            // owner.
            assertDisconnected(App.list(actions.getOwnerActivity()), 2);
        }
    }
}
