package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.view.View;

import com.belsario.sslvpn.service.ConnectionRepository;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.connection.Connection;
import stub.SslVpnGateway;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tunnel set up from the gateway's settings, the new connection stored and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * Counts the non-overlapping literal matches of part; Pattern.quote keeps the dots and slashes
     * of addresses from acting as regex syntax, so count("a.b\nazb\n", "a.b\n") is 1, not 2.
     */
    private static int count(String text, String part) {
        Matcher matcher = Pattern.compile(Pattern.quote(part)).matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    @Test
    public void tunnelTakesTheGatewaySettingsAndTheNewConnectionIsStoredAndShown() throws Exception {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        View list = App.list(main);
        try (SslVpnGateway gateway = Vpn.gateway("Office", "user=alice", "password=secret",
                "address=10.8.0.2/24", "route=10.0.0.0/8,192.168.50.0/24", "dns=10.8.0.1",
                "domain=corp.example.com,example.com,corp.example.com")) {
            Vpn.connect(main, gateway, "alice", "secret");

            Connection connection = StateService.getInstance().getConnection();
            assertEquals("Office", connection.getGatewayName());
            // The host comes from the ssl-peer in the configuration XML that Vpn.gateway writes
            // and the gateway hands out.
            assertEquals("127.0.0.1", connection.getPeers().get(0).getHost());
            // The stored connection, looked up by the live connection's id, must hold the same
            // configuration XML.
            assertEquals(connection.getConfigXml(),
                    ConnectionRepository.getInstance().getById(connection.getId()).getConfigXml());
            assertEquals(Arrays.asList("Office", "127.0.0.1", "Connected"),
                    App.texts(App.row(list, "Office")));
            assertNull(main.getFragmentManager().findFragmentByTag("dialog"));

            Notification connected = Vpn.notification(101);
            assertEquals("SSL VPN", shadowOf(connected).getContentTitle().toString());
            assertEquals("Connected to Office", shadowOf(connected).getContentText().toString());

            // The wait is on the second search domain because it is logged after the address,
            // routes and DNS server, so the log is complete enough to check.
            App.waitFor(() -> LogFileTest.logText().contains("Added search domain example.com"));
            String log = LogFileTest.logText();
            for (String line : new String[] {"Added address 10.8.0.2", "Added route 10.0.0.0/8",
                    "Added route 192.168.50.0/24", "Added DNS server 10.8.0.1",
                    "Added search domain corp.example.com", "Endpoint selected: 127.0.0.1:" + gateway.port()}) {
                // The trailing newline stops one entry from matching as the start of a longer
                // line; the count of 1 also checks that the duplicate domain is logged only once.
                assertEquals(line, 1, count(log, line + "\n"));
            }
        }
    }
}
