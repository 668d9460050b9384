/*
 * Checks the main list of saved connections: with none saved it shows a hint text, and after two
 * are saved a fresh launch shows one row per connection with its name, the current date and a
 * not-connected status. The EULA is accepted first so that launching reaches the list rather than
 * the agreement screen.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.text.format.DateFormat;
import android.widget.ListView;

import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    @Test
    public void showsTheEmptyTextThenTheSavedConnections() {
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        App.list(main);
        assertNotNull(App.withText(main.getWindow().getDecorView(),
                "No saved connections. Choose Connect to add one."));

        App.save("Office", "vpn.example.com:443");
        App.save("Branch", "branch.example.com:8443", "backup.example.com:443");
        // The rows are read from a new launch made after both saves.
        ListView rows = App.list(App.launch());
        assertEquals(2, rows.getChildCount());
        // Both connections were saved during this test, so their date column must equal today's
        // date in the same format.
        String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        // Branch comes before Office although it was saved second, so the rows are in name order.
        assertEquals(Arrays.asList("Branch", today, "Not connected"), App.texts(rows.getChildAt(0)));
        assertEquals(Arrays.asList("Office", today, "Not connected"), App.texts(rows.getChildAt(1)));
    }
}
