/*
 * Writes timestamped log lines to a file in the app's private logs directory, and echoes error,
 * info and warning messages to Logcat. Opening, writing and rotating the file all run as tasks
 * posted to the WorkerThread, not on the caller's thread. The static helpers go through one
 * instance that init must create first; otherwise they throw IllegalStateException. When the file
 * reaches 5 MB it is renamed to the rotated name and a new file is opened in append mode.
 * createArchive zips both log files with every saved connection's XML config and returns a
 * FileProvider content URI for the zip.
 */
package com.belsario.sslvpn.service;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import resourceids.StringIds;

import app.vpn.connection.Connection;
import app.vpn.support.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * LogService provides an access point to write log messages. It writes the log in a rotated file
 * and echoes the messages into LogCat too.
 */
public class LogService {
    /**
     * Set once by init and never cleared, and every static logging call goes through it.
     */
    private static LogService instance;

    private final Context context;
    private final DateFormat dateFormat;
    private final File logDir;
    private final WorkerThread thread;

    /**
     * Both fields are replaced only inside worker tasks. If the file cannot be opened, logStream
     * stays null and each write then falls into the Logcat error path.
     */
    private File logFile;
    private OutputStream logStream = null;

    /**
     * Made on the first createArchive call and reused after it, so each new archive overwrites the
     * previous one.
     */
    private File archiveFile = null;

    /**
     * Private constructor ensures that only 1 instance exists
     */
    private LogService(Context context) {
        this.context = context;
        thread = new WorkerThread("LogServiceThread");

        // The pattern includes the square brackets, so each file line begins with a bracketed
        // local timestamp. The formatter is used only inside writeLine tasks, under the instance
        // lock.
        dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", Locale.getDefault());

        logDir = new File(context.getFilesDir(), "logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // The open is queued on the worker rather than done here, so the constructor can return
        // before the file is open.
        openLogFile();
    }

    /**
     * Log a debug message
     */
    public static void debug(String tag, String message) {
        getInstance().log(Log.DEBUG, tag, message, null);
    }

    /**
     * Log an error message
     */
    public static void error(String tag, String message) {
        getInstance().log(Log.ERROR, tag, message, null);
    }

    /**
     * Log an error message
     */
    public static void error(String tag, String message, Throwable throwable) {
        getInstance().log(Log.ERROR, tag, message, throwable);
    }

    /**
     * Get the instance of the service
     */
    public static LogService getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("LogService not initialized correctly");
        }
    }

    /**
     * Log an info message
     */
    public static void info(String tag, String message) {
        getInstance().log(Log.INFO, tag, message, null);
    }

    /**
     * Initialize the service
     */
    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new LogService(context);
        }
    }

    /**
     * Log a verbose message
     */
    public static void verbose(String tag, String message) {
        getInstance().log(Log.VERBOSE, tag, message, null);
    }

    private void openLogFile() {
        thread.post(new Runnable() {
            @Override
            public void run() {
                // On rotation this closes the stream that still points at the renamed file before
                // the main name is opened again. Close errors are ignored.
                if (logStream != null) {
                    try {
                        logStream.close();
                    } catch (IOException ignored) {
                    }
                }

                // After a rotation nothing exists at this path, so opening it in append mode
                // creates an empty file.
                logFile = new File(logDir, context.getString(StringIds.log_file));

                try {
                    // set to append to an existing file
                    logStream = new FileOutputStream(logFile, true);
                } catch (FileNotFoundException ignored) {
                }
            }
        });
    }

    private void writeLine(final String line) {
        thread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LogService.this) {
                    String toWrite = dateFormat.format(new Date()) + " ";
                    // Newlines are dropped so each entry stays on one line, for example "a\nb" is
                    // written as "ab".
                    toWrite += line.replace("\n", "");
                    toWrite += "\n";

                    try {
                        // getBytes uses the platform default charset.
                        logStream.write(toWrite.getBytes());
                    } catch (Exception e) {
                        Log.e("LogService", "Error while writing log", e);
                    }

                    // check for file size
                    if (logFile.length() >= 1024 * 1024 * 5) {
                        // Rotation happens at 5 × 1024 × 1024 = 5,242,880 bytes. Size is checked
                        // after each write, so a file can end a little over that. Until the queued
                        // reopen runs, logStream still writes into the renamed file.
                        File oldFile = new File(logDir, context.getString(StringIds.log_file_rotated));
                        logFile.renameTo(oldFile);

                        openLogFile();
                    }
                }
            }
        });
    }

    /**
     * Creates a zip archive of the log files and the connection configurations
     * and returns a content URI for it
     */
    public Uri createArchive() {
        // Stays null if an IOException occurs before the URI is made.
        Uri uri = null;

        // Each read copies at most 1024 bytes, so a 2,500-byte log takes at least three reads.
        byte[] data = new byte[1024];

        List<File> files = new ArrayList<>();
        files.add(logFile);
        // Both logs are listed, and any that does not exist is skipped in the loop.
        files.add(new File(logDir, context.getString(StringIds.log_file_rotated)));

        if (archiveFile == null) {
            archiveFile = new File(logDir, context.getString(StringIds.log_archive));
        }

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(archiveFile));

            for (File file : files) {
                if (file.exists()) {
                    // try-with-resources closes each input file even if copying fails; the zip
                    // stream is closed separately in finally.
                    try (FileInputStream in = new FileInputStream(file)) {
                        ZipEntry entry = new ZipEntry(file.getName());
                        out.putNextEntry(entry);

                        int count;
                        while ((count = in.read(data)) > 0) {
                            out.write(data, 0, count);
                        }

                        out.closeEntry();
                    }
                }
            }

            // ConnectionRepository.init must have run, or getInstance throws. Entry names join the
            // id and the gateway name with spaces turned to underscores, for example id 3 and
            // "Office VPN" give "3-Office_VPN.xml".
            List<Connection> connections = ConnectionRepository.getInstance().getAll();
            for (Connection connection : connections) {
                String name = connection.getId() + "-" + connection.getGatewayName().replace(" ", "_");
                ZipEntry zipEntry = new ZipEntry(name + ".xml");
                out.putNextEntry(zipEntry);
                out.write(connection.getConfigXml().getBytes());
                out.closeEntry();
            }

            // Create a FileProvider URI for the archive
            uri = FileProvider.getUriForFile(this.context, "com.belsario.sslvpn.fileprovider", archiveFile);
        } catch (IOException e) {
            error("LogService", "Error while creating log archive: ", e);
        } finally {
            // Closing the ZipOutputStream writes the zip's central directory and closes the file
            // stream under it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        return uri;
    }

    /**
     * Log a message.
     *
     * Writes to the log file and logcat too
     *
     * @param level   log level, defined by the android.util.Log class
     * @param tag     class name
     * @param message log message
     * @param t       throwable containing error message
     */
    void log(int level, String tag, String message, Throwable t) {
        // An unlisted level leaves the prefix empty and reaches no Logcat call, but it is still
        // written to the file if it is DEBUG or higher.
        String levelStr = "";
        switch (level) {
            case Log.DEBUG:
                levelStr += "DEBUG ";
                break;
            case Log.ERROR:
                levelStr += "ERROR ";
                // Logcat gets the raw message and throwable; the level prefix and bracketed tag
                // are added only to the file line.
                Log.e(tag, message, t);
                break;
            case Log.INFO:
                levelStr += "INFO ";
                Log.i(tag, message, t);
                break;
            case Log.VERBOSE:
                levelStr += "VERBOSE ";
                break;
            case Log.WARN:
                levelStr += "WARN ";
                Log.w(tag, message, t);
                break;
        }

        // For example, INFO with tag "Main" and message "ok" gives "INFO [Main] ok". A throwable
        // appends its localized message after a space.
        String fullMessage = levelStr + "[" + tag + "] " + message;
        if (t != null) {
            fullMessage += " " + t.getLocalizedMessage();
        }

        // DEBUG and higher levels go to the file, while VERBOSE never does.
        if (level >= Log.DEBUG) {
            // Log.VERBOSE is 2 and Log.DEBUG is 3, so every level from 3 up, including unlisted
            // ones, is queued.
            writeLine(fullMessage);
        }
    }
}
