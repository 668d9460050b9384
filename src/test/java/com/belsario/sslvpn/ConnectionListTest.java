package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import com.belsario.sslvpn.service.ConnectionRepository;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.connection.Connection;
import app.vpn.connection.ParsedConfig;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    static Connection save(String name, String... peers) {
        StringBuilder xml = new StringBuilder("<ssl-tunnel name=\"" + name + "\">");
        for (String peer : peers) {
            String[] hostPort = peer.split(":");
            xml.append("<ssl-peer port=\"").append(hostPort[1]).append("\">").append(hostPort[0])
                    .append("</ssl-peer>");
        }
        Connection connection = new Connection.ConnectionBuilder(peers[0].split(":")[0], 443)
                .setConfig(new ParsedConfig(xml + "</ssl-tunnel>")).build();
        ConnectionRepository.getInstance().getAll();
        return ConnectionRepository.getInstance().save(connection);
    }

    static ListView list(Activity main) {
        ListView list = main.findViewById(android.R.id.list);
        App.waitFor(() -> list.getVisibility() == View.VISIBLE || list.getEmptyView() != null
                && list.getEmptyView().getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void showsTheEmptyTextThenTheSavedConnections() {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        list(main);
        assertNotNull(App.withText(main.getWindow().getDecorView(),
                "No saved connections. Choose Connect to add one."));

        save("Office", "vpn.example.com:443");
        save("Branch", "branch.example.com:8443", "backup.example.com:443");
        ListView rows = list(App.launch());
        assertEquals(2, rows.getChildCount());
        String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        assertEquals(Arrays.asList("Branch", today, "Not connected"), App.texts(rows.getChildAt(0)));
        assertEquals(Arrays.asList("Office", today, "Not connected"), App.texts(rows.getChildAt(1)));
    }
}
