/*
 * Static helpers for Robolectric tests that start activities through their full lifecycle, find
 * and click views by their visible text, and pump the main looper. Each action ends with idle so
 * queued main-thread work has run before the test asserts, and waitFor polls with real sleeps so
 * the app's background threads can finish meanwhile. save and database reach ConnectionRepository
 * directly, database through reflection on its private helper field.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsario.sslvpn.service.ConnectionRepository;

import app.vpn.connection.Connection;
import app.vpn.connection.ParsedConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers that drive the app as the system and a user would.
 */
public final class App {
    private App() {
    }

    /**
     * Starts the activity that the launcher intent resolves to.
     */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher intent to an explicit component, which start
        // needs.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity that an explicit intent names, through its whole start.
     */
    public static Activity start(Intent intent) {
        try {
            // Loads the component's class by name, so the intent must be explicit; an intent
            // without a component fails here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible, so the returned activity
            // is on screen.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so a bad component name fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the next activity that the given one asked for.
     */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each start request is handed
        // out once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        return start(intent);
    }

    /**
     * Saves a connection through the repository, as a connection that reached CONFIGURED is; each
     * peer is "host:port".
     */
    public static Connection save(String name, String... peers) {
        StringBuilder xml = new StringBuilder("<ssl-tunnel name=\"" + name + "\">");
        for (String peer : peers) {
            // A peer without a colon has no index 1 and throws.
            String[] hostPort = peer.split(":");
            xml.append("<ssl-peer port=\"").append(hostPort[1]).append("\">").append(hostPort[0])
                    .append("</ssl-peer>");
        }
        // The connection's own port is always 443; the peers' ports exist only in the config.
        Connection connection = new Connection.ConnectionBuilder(peers[0].split(":")[0], 443)
                .setConfig(new ParsedConfig(xml + "</ssl-tunnel>")).build();
        return ConnectionRepository.getInstance().save(connection);
    }

    /**
     * The repository's own database: the app's singletons keep the context of the first test that
     * ran in this JVM.
     */
    public static SQLiteDatabase database() {
        try {
            // Reads the repository singleton's private dbHelper field, so renaming that field
            // breaks this helper at run time.
            Field helper = ConnectionRepository.class.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            return ((SQLiteOpenHelper) helper.get(ConnectionRepository.getInstance())).getReadableDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The main screen's list, once its loader has delivered.
     */
    public static ListView list(Activity main) {
        ListView list = main.findViewById(android.R.id.list);
        // Done once the list or its empty view is visible; && binds tighter than ||, so the
        // empty-view check is one alternative.
        App.waitFor(() -> list.getVisibility() == View.VISIBLE || list.getEmptyView() != null
                && list.getEmptyView().getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * The list row whose title is the gateway name.
     */
    public static View row(View list, String name) {
        // Climbs two parents from the title view, so the row layout must nest the title exactly
        // two levels deep; a missing title throws here.
        return (View) withText(list, name).getParent().getParent();
    }

    /**
     * The status text of that row.
     */
    public static String status(View list, String name) {
        List<String> texts = texts(row(list, name));
        // Takes the row's last visible text; a row with no visible text throws.
        return texts.get(texts.size() - 1);
    }

    /**
     * Runs the main looper until the condition holds, letting background threads work meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A thirty-second real-time limit; each round sleeps 10 ms and then runs the looper again.
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static void idle() {
        // Runs only tasks already due on the paused main looper; idleFor advances its clock for
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock run on, for animations and delayed events.
     */
    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * The texts of the visible text views below root, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE contributes nothing, and neither do its children.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty text views are skipped, so blank labels do not shift the positions that tests
        // index into.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof WebView) {
            // A web view contributes its last loaded URL in place of text.
            texts.add(shadowOf((WebView) root).getLastLoadedUrl());
        }
        if (root instanceof ViewGroup) {
            // Depth-first with children in index order, which gives the layout order tests compare
            // against.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The visible view below root that shows the text, or null.
     */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters only, so styled text still matches; the first match in
        // depth-first order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the visible view that shows the text.
     */
    public static void click(View root, String text) {
        TextView view = withText(root, text);
        // Fails with the missing text named instead of a NullPointerException.
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        // Idles after the click so its main-thread work has run by the time this returns.
        idle();
    }
}
