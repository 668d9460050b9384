package com.belsario.sslvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belsario.sslvpn.service.SslVpnService;
import com.belsario.sslvpn.service.StateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dialog.CertificateDialogFragment;
import app.dialog.CredentialsDialogFragment;
import resourceids.ViewIds;
import stub.SslVpnGateway;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives connections as a user and the system would, against the gateway stand-in.
 */
public final class Vpn {
    /**
     * Created on the first startService and reused afterwards, so a later start reaches the
     * running service rather than a new one.
     */
    private static ServiceController<SslVpnService> service;
    /**
     * Raised before each startCommand, so starts get the ids 1, 2, 3 and so on in order.
     */
    private static int startId;

    private Vpn() {
    }

    /**
     * Starts a gateway stand-in on a free port, with a configuration that points back at it.
     */
    public static SslVpnGateway gateway(String name, String... settings) throws Exception {
        // The port must be known before the gateway starts, because the configuration XML written
        // below points its ssl-peer at it; a socket on port 0 is opened only to learn a free port.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File config = File.createTempFile("gateway", ".xml");
        Files.write(config.toPath(), ("<ssl-tunnel name=\"" + name + "\"><ssl-peer port=\"" + port
                + "\">127.0.0.1</ssl-peer></ssl-tunnel>").getBytes());
        // Copied into a list because the varargs array has a fixed size; port and config are added
        // after the caller's settings, e.g. user=alice, password=secret, port=N,
        // config=/tmp/gateway….xml.
        List<String> args = new ArrayList<>(Arrays.asList(settings));
        args.add("port=" + port);
        args.add("config=" + config);
        return new SslVpnGateway(args.toArray(new String[0]));
    }

    /**
     * The server address dialog that the menu item opens while no connection is active.
     */
    public static AlertDialog addressDialog(Activity main) {
        // The menu item with this id opens the address dialog while no connection is active, as
        // the javadoc above says.
        shadowOf(main).clickMenuItem(ViewIds.action_disconnect);
        App.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills in host and port and presses OK; the port is a string because it is typed into a text
     * field.
     */
    public static void enter(AlertDialog dialog, String host, String port) {
        ((EditText) dialog.findViewById(ViewIds.server_host)).setText(host);
        ((EditText) dialog.findViewById(ViewIds.server_port)).setText(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /**
     * Gives VPN consent as a user does, then starts the service that the app asked for.
     */
    public static Intent consentAndStart(Activity main) {
        // The app asks for consent by starting an activity for a result; waiting for it first
        // keeps getNextStartedActivityForResult from returning null.
        App.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answering with RESULT_OK is taken as the user's consent, after which the app starts the
        // service that startService then runs.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        return startService();
    }

    /**
     * The system's part: creates the service that the app started, or hands it the new start.
     */
    public static Intent startService() {
        Application app = RuntimeEnvironment.getApplication();
        App.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Only the first start creates the service; a later intent is handed to the same instance
        // through withIntent.
        if (service == null) {
            service = Robolectric.buildService(SslVpnService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        return intent;
    }

    /**
     * Waits until the activity shows a dialog of that type.
     */
    public static AlertDialog dialog(Activity main, Class<? extends DialogFragment> type) {
        // All dialog fragments share the tag "dialog", so the wait checks the type: another dialog
        // may still be showing under that tag.
        App.waitFor(() -> type.isInstance(main.getFragmentManager().findFragmentByTag("dialog")));
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        App.idle();
    }

    public static void signIn(Activity main, String user, String password) {
        AlertDialog credentials = dialog(main, CredentialsDialogFragment.class);
        ((EditText) credentials.findViewById(ViewIds.credentials_username)).setText(user);
        ((EditText) credentials.findViewById(ViewIds.credentials_password)).setText(password);
        click(credentials, AlertDialog.BUTTON_POSITIVE);
    }

    public static void waitForState(StateService.ConnectionState state) {
        App.waitFor(() -> StateService.getInstance().getConnectionState() == state);
    }

    /**
     * Taps the saved connection's row.
     */
    public static void tap(Activity main, String name) {
        ListView list = App.list(main);
        View row = App.row(list, name);
        // performItemClick needs the row's position and id, both looked up from the row view so
        // that the click matches what a tap on it would send.
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        App.idle();
    }

    /**
     * Asks for the gateway through the address dialog, gives consent and waits for its certificate.
     */
    public static AlertDialog certificateDialog(Activity main, SslVpnGateway gateway) {
        enter(addressDialog(main), "127.0.0.1", String.valueOf(gateway.port()));
        consentAndStart(main);
        return dialog(main, CertificateDialogFragment.class);
    }

    /**
     * Taps the saved connection's row, gives consent and waits for its gateway's certificate.
     */
    public static AlertDialog certificateDialog(Activity main, String name) {
        tap(main, name);
        consentAndStart(main);
        return dialog(main, CertificateDialogFragment.class);
    }

    /**
     * Connects to a new server through the address dialog, accepts its certificate and signs in.
     */
    public static void connect(Activity main, SslVpnGateway gateway, String user, String password) {
        click(certificateDialog(main, gateway), AlertDialog.BUTTON_POSITIVE);
        signIn(main, user, password);
        // Notification 101 means the tunnel is up, so connect returns only after the connection is
        // established.
        App.waitFor(() -> notification(101) != null);
    }

    /**
     * StateService's notification: 100 asks to sign in, 101 tells that the tunnel is up.
     */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
