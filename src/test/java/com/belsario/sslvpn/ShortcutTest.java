/*
 * Checks the Add shortcut action and what the shortcut does. Another connection is saved first, so
 * the shortcut has to pick out Office. The install broadcast carries the name, the icon and the
 * intent for the launcher to start. Starting the app with that intent asks for VPN consent, and
 * once it is granted the VPN service starts with Office's saved configuration.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;

import com.belsario.sslvpn.service.SslVpnService;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vpn.connection.Connection;

import java.util.List;

/**
 * A home-screen shortcut for a saved connection, and starting the app from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    @Test
    public void addShortcutSendsTheInstallBroadcastAndTheShortcutOpensThatConnection() {
        StateService.getInstance().acceptEula();
        App.save("Other", "other.example.com:443");
        Connection office = App.save("Office", "vpn.example.com:443");
        // Item 3 is Add shortcut in the idle menu.
        shadowOf(SavedConnectionTest.actions(office)).clickOnItem(3);

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the install request.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Office", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.belsario.sslvpn:drawable/ic_vpn", icon.resourceName);

        Activity main = App.start(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        // Consent is asked by starting, for a result, the same component that VpnService.prepare
        // returns.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VpnService.prepare(app).getComponent(), consent.getComponent());
        // Granting consent is what lets the app go on to start the service.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // The service start can come after the result is handled, so it is waited for before being
        // taken.
        App.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(service.getComponent().getClassName().equals(SslVpnService.class.getName()));
        assertEquals(office.getConfigXml(), service.getStringExtra(SslVpnService.CONFIG));
    }
}
