/*
 * Checks the share-log menu item. It opens a chooser titled Share log around a send intent for a
 * zip served through the app's file provider. The test reads that zip back through the content
 * resolver and maps each entry name to its text. The log entry must hold a line written just
 * before sharing, and each saved connection appears as its configuration XML under its id and
 * name.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belsario.sslvpn.service.LogService;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.connection.Connection;
import resourceids.ViewIds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The share-log menu item sends a zip of the log and the saved configurations.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLogTest {
    @Test
    public void shareSendsAZipOfTheLogAndEachSavedConfiguration() throws IOException {
        StateService.getInstance().acceptEula();
        Connection office = App.save("Main office", "vpn.example.com:443");
        Activity main = App.launch();
        LogService.info("ShareLogTest", "before sharing");
        // Waits until the line is in the file, so the zip built from the log must contain it.
        App.waitFor(() -> LogFileTest.logText().contains("before sharing"));

        shadowOf(main).clickMenuItem(ViewIds.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share log", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is served under the provider's logs path with a fixed file name.
        assertEquals("content://com.belsario.sslvpn.fileprovider/logs/sslvpn-log.zip", uri.toString());

        Map<String, String> entries = new HashMap<>();
        try (InputStream in = main.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry returns null after the last entry, and readAllBytes reads to the end of
            // the current entry only.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.get("sslvpn.log").contains("INFO [ShareLogTest] before sharing"));
        // The entry name is the id, a dash, and the name with its space turned into an underscore:
        // with id 5, Main office becomes 5-Main_office.xml.
        assertEquals(office.getConfigXml(), entries.get(office.getId() + "-Main_office.xml"));
    }
}
