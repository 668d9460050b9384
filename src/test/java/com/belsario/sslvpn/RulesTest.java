/*
 * Checks the rules behind the screens without running a tunnel. These are how ConfigParser reads a
 * gateway configuration, how a connection's error codes choose a status message, how state codes
 * map to states, and how ConnectionRepository orders connections.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsario.sslvpn.service.ConnectionRepository;
import com.belsario.sslvpn.service.StateService.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.connection.Connection;
import app.vpn.connection.GatewayPeer;
import app.vpn.connection.ParsedConfig;
import app.vpn.connection.TunnelConfig;
import app.vpn.support.ConfigParser;
import resourceids.StringIds;

/**
 * The rules that the app rests on: the gateway configuration, error codes, states and list order.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void configParserReadsTheFirstTunnelAndItsPeersInOrder() {
        // Only the first ssl-tunnel is read. Peers nested in a group still count and keep document
        // order, and a missing id or id-type becomes an empty string.
        TunnelConfig config = ConfigParser.parse("<config><ssl-tunnel name=\"Office\">"
                + "<ssl-peer id=\"a\" id-type=\"dns\" port=\"443\">vpn1</ssl-peer>"
                + "<group><ssl-peer port=\"8443\">vpn2</ssl-peer></group></ssl-tunnel>"
                + "<ssl-tunnel name=\"Second\"/></config>");
        assertEquals("Office", config.getName());
        assertEquals(new GatewayPeer("a", "dns", 443, "vpn1"), config.getPeers().get(0));
        assertEquals(new GatewayPeer("", "", 8443, "vpn2"), config.getPeers().get(1));

        // A config with no tunnel and text that is not XML both give null instead of throwing.
        assertNull(ConfigParser.parse("<config/>"));
        assertNull(ConfigParser.parse("not xml"));
    }

    @Test
    public void certificateErrorsWinInOrderAndPendingAuthIsKeptApart() {
        Connection connection = new Connection.ConnectionBuilder("vpn", 443).build();
        // Code 13 sets pending authentication only; with no certificate code present, the message
        // id is status_certificate_error.
        connection.addError(13);
        assertTrue(connection.hasPendingAuth());
        assertFalse(connection.hasCertificateError());
        assertEquals(StringIds.status_certificate_error, connection.getErrorMessageId());

        // Adding 16, then 15, then 14 moves the message to invalid, mismatch and then untrusted in
        // turn, with 13 still held.
        connection.addError(16);
        assertEquals(StringIds.status_certificate_invalid, connection.getErrorMessageId());
        connection.addError(15);
        assertEquals(StringIds.status_certificate_mismatch, connection.getErrorMessageId());
        connection.addError(14);
        assertEquals(StringIds.status_certificate_untrusted, connection.getErrorMessageId());

        // clearErrors drops the pending authentication as well as the certificate codes.
        connection.clearErrors();
        assertFalse(connection.hasCertificateError() || connection.hasPendingAuth());
    }

    @Test
    public void unknownStateCodesMeanDisconnected() {
        // Code 9 maps to CONFIGURED, while 0 and an unknown 42 both give DISCONNECTED instead of
        // failing.
        assertEquals(ConnectionState.CONFIGURED, ConnectionState.fromCode(9));
        assertEquals(ConnectionState.DISCONNECTED, ConnectionState.fromCode(0));
        assertEquals(ConnectionState.DISCONNECTED, ConnectionState.fromCode(42));
    }

    @Test
    public void connectionsSortByGatewayNameThenId() {
        String xml = "<ssl-tunnel name=\"Same\"/>";
        // Both carry the same tunnel name, so the order comes from the id: 1 sorts before 2.
        Connection first = new Connection.ConnectionBuilder("a", 1).setId(1L)
                .setConfig(new ParsedConfig(xml)).build();
        Connection second = new Connection.ConnectionBuilder("b", 1).setId(2L)
                .setConfig(new ParsedConfig(xml)).build();
        // This third connection has no parsed configuration, and it must still sort after the
        // first one.
        Connection unconfigured = new Connection.ConnectionBuilder("c", 1).setId(3L).build();
        assertTrue(ConnectionRepository.NAME_ORDER.compare(first, second) < 0);
        assertTrue(ConnectionRepository.NAME_ORDER.compare(unconfigured, first) > 0);
    }
}
