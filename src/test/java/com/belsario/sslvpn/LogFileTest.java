/*
 * Checks the app log at files/logs/sslvpn.log. Verbose lines are dropped; each line has a
 * timestamp, a level and a bracketed tag; newlines inside a message are removed; and an
 * exception's message follows the text. logFile and logText are reused by other tests to read the
 * log, and callers poll logText because lines show up after the log call returns.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsario.sslvpn.service.LogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The log file under files/logs, and its rotation at 5 MiB.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest {
    static File logFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/" + name);
    }

    static String logText() {
        try {
            File file = logFile("sslvpn.log");
            // A missing file reads as empty, so polls made before anything is written keep waiting
            // instead of failing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void writesLevelTagAndMessageLinesAndRotatesAtFiveMebibytes() throws IOException {
        LogService.verbose("LogFileTest", "not written");
        LogService.debug("LogFileTest", "first\nline");
        LogService.error("LogFileTest", "failed", new IOException("disk full"));
        App.waitFor(() -> logText().contains("disk full"));
        String text = logText();
        // The (?s) flag lets .* cross earlier lines. The first line's timestamp is matched field
        // by field, while the second only has to be digits, dashes, spaces and colons in brackets.
        assertTrue(text, text.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] DEBUG \\[LogFileTest] firstline\n"
                + "\\[[-\\d :]+] ERROR \\[LogFileTest] failed disk full\n"));
        assertFalse(text.contains("not written"));

        // One five-mebibyte line takes the file past the limit, which brings on the rename to
        // sslvpn.log.1.
        LogService.info("LogFileTest", "x".repeat(5 * 1024 * 1024));
        // The reopen after the rename makes the new sslvpn.log; a line logged before it would
        // still go to sslvpn.log.1.
        App.waitFor(() -> logFile("sslvpn.log.1").exists() && logFile("sslvpn.log").exists());
        LogService.info("LogFileTest", "after rotation");
        App.waitFor(() -> logText().contains("after rotation"));
        // The rotated file holds the big line plus the earlier ones, so it is over five mebibytes,
        // and the new file has none of it.
        assertTrue(logFile("sslvpn.log.1").length() > 5 * 1024 * 1024);
        assertFalse(logText().contains("xxxx"));
    }
}
