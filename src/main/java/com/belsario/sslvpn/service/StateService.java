/*
 * Keeps one process-wide record of the current VPN connection and moves it through its states,
 * posting an EventBus event and updating the notifications on each change. connect and disconnect
 * queue their work on the same worker thread, with a needed disconnect queued before the connect,
 * and disconnect's task is what calls setConnectionState. The bus calls handleMessage to show or
 * clear the ask-auth notification and to run the delayed CONNECTING timeout check. Credentials
 * live only in memory and are cleared on each connect and on disconnect, while the accepted
 * certificate hash is reset only by connect. The connection is written to ConnectionRepository
 * when it first reaches CONFIGURED or when its configuration is saved.
 */
package com.belsario.sslvpn.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.belsario.sslvpn.activity.MainActivity;

import app.vpn.connection.Connection;
import app.vpn.connection.EventType;
import app.vpn.support.EventBus;
import app.vpn.support.WorkerThread;

import resourceids.IntegerIds;
import resourceids.NotificationIds;
import resourceids.StringIds;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Process-wide holder of the current connection, its auth info and the VPN notifications. It
 * receives EventBus messages through handleMessage, and connect and disconnect do their work as
 * tasks on the worker thread.
 */
public class StateService implements Handler.Callback {
    /**
     * Set once by getOrCreate; getInstance throws while it is still null.
     */
    private static StateService instance;
    private final EventBus eventBus;
    private final ConnectionRepository connectionStore;
    /**
     * Runs the connect and disconnect tasks off the caller's thread; disconnect's state change
     * happens on this thread.
     */
    private WorkerThread worker;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Text of the resolved IP for a connection without a saved config; connect sends this field to
     * the VPN service as its host extra.
     */
    private String hostAddress;
    private Intent serviceIntent;
    private NotificationManager notificationManager;
    /**
     * Reset to null at the start of every connect, so a hash accepted during one connection never
     * matches during the next.
     */
    private String acceptedCertificateHash;
    /**
     * One-time secret handed out by consumeAuthInfo; together with username it decides
     * hasCredentials.
     */
    private String authInfo;
    private String username;
    /**
     * Replaced by connect and by the instance the repository's save returns. It stays set after
     * DISCONNECTED, so the state getters keep reading its last and previous state.
     */
    protected Connection connection;
    /**
     * True from an ask-auth request until cancelNotifications runs; exposed through
     * isNotificationShown.
     */
    private boolean notificationShown = false;

    /**
     * Hands the engine's error codes to the current connection.
     */
    public final ErrorListener errorListener = new ErrorListener();

    /**
     * Stores each code on whichever connection is current when it arrives; connect clears the
     * errors at its start and reaching CONFIGURED clears them again.
     */
    public class ErrorListener {
        public void onError(int code) {
            connection.addError(code);
        }
    }

    /**
     * Each state carries a numeric code that can be mapped back with fromCode.
     */
    public enum ConnectionState {
        DISCONNECTED(1),
        WAITING_RECONNECT(2),
        CONNECTING(3),
        CONNECTED(4),
        HANDSHAKING(5),
        AUTHENTICATING(6),
        RESTARTING(7),
        CONFIGURING(8),
        CONFIGURED(9);

        /**
         * Each constant's code is fixed in its declaration rather than taken from the ordinal, so
         * fromCode does not depend on the order of the constants.
         */
        ConnectionState(int code) {
            this.code = code;
        }

        /**
         * An unknown code maps to DISCONNECTED; for example, fromCode(0) and fromCode(42) both
         * return DISCONNECTED.
         */
        public static ConnectionState fromCode(int code) {
            ConnectionState state = DISCONNECTED;
            // A linear scan over the constants that stops at the first match.
            for (ConnectionState connectionState : values()) {
                if (connectionState.code == code) {
                    state = connectionState;
                    break;
                }
            }
            return state;
        }

        private int code;
    }

    /**
     * Registers this object as the EventBus handler, so it must exist before the bus delivers
     * ASK_AUTH, AUTH_AVAILABLE or CONNECTION_STATE_CHECK.
     */
    private StateService(Context context) {
        connectionStore = ConnectionRepository.getInstance();
        eventBus = EventBus.getInstance();
        this.context = context;
        this.worker = new WorkerThread("StateServiceThread");
        // Looked up once and used for both notification ids, 100 and 101.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after context, worker and notificationManager are set, which are the fields
        // handleMessage's paths use.
        eventBus.createHandler(this);
        // In this class the private preferences file holds only the EULA flag.
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Every state except DISCONNECTED counts as active, including WAITING_RECONNECT and
     * CONNECTING.
     */
    private boolean isActiveConnection(Connection connection) {
        return connection != null && connection.getState() != ConnectionState.DISCONNECTED;
    }

    /**
     * Removes both the ask-auth notification (100) and the connected notification (101).
     */
    private void cancelNotifications() {
        notificationShown = false;
        notificationManager.cancel(100);
        notificationManager.cancel(101);
    }

    /**
     * Requires a non-null connection. The flag is set even when the state is neither CONFIGURED
     * nor RESTARTING and nothing is posted.
     */
    private void showAskAuthNotification() {
        notificationShown = true;
        ConnectionState state = connection.getState();
        if (state == ConnectionState.CONFIGURED || state == ConnectionState.RESTARTING) {

            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Both notifications build the same MainActivity intent with request code 0 and no
            // flags, so they share one PendingIntent.
            Bitmap iconVpn = BitmapFactory.decodeResource(context.getResources(), NotificationIds.iconVpn);
            // The gateway name fills the message's format argument, and the result is the title
            // with no body text.
            String msg = context.getString(StringIds.notification_ask_auth, connection.getGatewayName());
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(msg)
                    .setSmallIcon(NotificationIds.iconNotification)
                    .setLargeIcon(iconVpn)
                    .setContentIntent(pendingIntent)
                    .build();

            // Adds vibration and sound on top of whatever defaults the builder set.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            notificationManager.notify(100, notification);
            // Only one of the two notifications stays visible.
            notificationManager.cancel(101);
        }
    }

    /**
     * Called on disconnect and at each connect; the certificate hash is reset separately, in
     * connect only.
     */
    private void clearAuthInfo() {
        username = null;
        authInfo = null;
    }

    /**
     * Throws until getOrCreate has run once.
     */
    public static StateService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("StateService not initialized properly");
        }
        return instance;
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static StateService getOrCreate(Context context) {
        // Locking on the class makes concurrent first calls create just one instance.
        synchronized (StateService.class) {
            if (instance == null) {
                instance = new StateService(context);
            }
        }
        return instance;
    }

    public boolean isEulaAccepted() {
        // False until acceptEula has written the flag.
        return preferences.getBoolean("eula_accepted", false);
    }

    /**
     * Requires a non-null connection. The fields always change in memory, but the connection is
     * stored only if it already has an id. A new connection is stored later, when it first reaches
     * CONFIGURED.
     */
    public void saveConfiguration(String configXml) {
        LogService.info("StateService", "Saving configuration");
        connection.setConfigXml(configXml);
        connection.setCreated(new Date());
        // Copies the in-memory username, which is null after a disconnect or a new connect unless
        // setUsername has run since.
        connection.setUsername(username);

        if (connection.getId() != null) {
            // The connection is replaced by the instance that save returns.
            connection = connectionStore.save(connection);
            Bundle bundle = new Bundle();
            // Read after save, so the bundle carries the id of the stored instance.
            bundle.putLong("configuration_id", connection.getId());
            eventBus.postWithData(EventType.CONNECTION_UPDATED, bundle);
        }
    }

    void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setAcceptedCertificateHash(String acceptedCertificateHash) {
        this.acceptedCertificateHash = acceptedCertificateHash;
    }

    /**
     * Does nothing when there is no connection. Events fire only when the state actually changes;
     * the one exception is setting AUTHENTICATING again, which reposts the authenticating event.
     */
    public void setConnectionState(ConnectionState state) {
        LogService.debug("StateService", "setConnectionState: " + state);
        Bundle bundle = new Bundle();

        // The id is read before any save below, so the bundle has no configuration_id for a
        // connection that does not have an id yet.
        if (connection != null && connection.getId() != null) {
            bundle.putLong("configuration_id", connection.getId());
        }

        // Compares with the current state, so a repeated state posts nothing; for example
        // CONNECTING set twice posts one CONNECTION_CONNECTING and schedules only one timeout
        // check.
        if (connection != null && connection.getState() != state) {

            // The new state is stored before any event is posted, so a listener that reads
            // getConnectionState sees it.
            connection.setState(state);

            // CONNECTED, HANDSHAKING, RESTARTING and CONFIGURING have no case: they only update
            // the stored state and drop a pending check below.
            switch (state) {
                case CONFIGURED:
                    if (connection.getId() == null) {
                        // First arrival at CONFIGURED stores the connection. The bundle was filled
                        // before this save, so CONNECTION_ADDED carries no configuration_id.
                        connection = connectionStore.save(connection);
                        eventBus.postWithData(EventType.CONNECTION_ADDED, bundle);
                    } else {
                        eventBus.postWithData(EventType.CONNECTION_CONNECTED, bundle);
                    }
                    // Errors gathered during the attempt are dropped once it succeeds.
                    connection.clearErrors();
                    showConnectedNotification();
                    break;
                case DISCONNECTED:
                    eventBus.postWithData(EventType.CONNECTION_DISCONNECTED, bundle);
                    // Removes both notifications and then the credentials, so hasCredentials is
                    // false afterwards.
                    cancelNotifications();
                    clearAuthInfo();
                    break;
                case AUTHENTICATING:
                    eventBus.postWithData(EventType.CONNECTION_AUTHENTICATING, bundle);
                    break;
                case CONNECTING:
                    eventBus.postWithData(EventType.CONNECTION_CONNECTING, bundle);
                    // Schedule a check that drops the connection if it is still connecting by then
                    int connectTimeout = context.getResources().getInteger(IntegerIds.connect_timeout);
                    eventBus.postDelayed(EventType.CONNECTION_STATE_CHECK, connectTimeout);
                    break;
                case WAITING_RECONNECT:
                    eventBus.postWithData(EventType.CONNECTION_RECONNECT_WAIT, bundle);
                    break;
            }

            // Any transition other than into CONNECTING drops a pending state check, so the check
            // can only fire while a connect attempt is outstanding.
            if (state != ConnectionState.CONNECTING) {
                eventBus.removeEvents(EventType.CONNECTION_STATE_CHECK);
            }
        } else if (connection != null && connection.getState() == ConnectionState.AUTHENTICATING) {
            eventBus.postWithData(EventType.CONNECTION_AUTHENTICATING, bundle);
        }
    }

    public void acceptEula() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("eula_accepted", true);
        // apply writes to disk in the background, but the in-memory preferences already return
        // true, so isEulaAccepted sees the change at once.
        edit.apply();
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Posts notification 101 and leaves 100 untouched.
     */
    void showConnectedNotification() {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Bitmap iconVpn = BitmapFactory.decodeResource(context.getResources(), NotificationIds.iconVpn);
        String title = context.getString(StringIds.notification_title);
        // Needs a non-null connection for the gateway name; in this class it is called only after
        // the state has been set to CONFIGURED.
        String msg = context.getString(StringIds.stringNotificationConnected, connection.getGatewayName());
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(NotificationIds.iconNotification)
                .setLargeIcon(iconVpn)
                .setContentIntent(pendingIntent)
                .build();

        // Unlike the ask-auth notification, this one gets no vibrate or sound defaults added.
        notificationManager.notify(101, notification);
    }

    public boolean hasCredentials() {
        return username != null && authInfo != null;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // msg.what is used as an EventType ordinal, so the numbering must follow the enum order.
        // Other event types are ignored.
        switch (EventType.values()[msg.what]) {
            case ASK_AUTH:
                showAskAuthNotification();
                break;
            case AUTH_AVAILABLE:
                // Credentials becoming available removes both notifications, the connected one
                // included, and resets the shown flag.
                cancelNotifications();
                break;
            case CONNECTION_STATE_CHECK:
                // The state may have moved on since the check was scheduled; only a connection
                // still in CONNECTING is dropped.
                if (connection != null && connection.getState() == ConnectionState.CONNECTING) {
                    LogService.info("StateService", "Connection state check failed");
                    // Queued on the worker, so the state becomes DISCONNECTED later, not before
                    // this handler returns.
                    disconnect();
                }
                break;
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    /**
     * A null connection is rejected. An active connection's disconnect is queued on the worker
     * before the connect task.
     */
    public void connect(final Connection connection) {
        if (connection == null) {
            LogService.error("StateService", "Connection instance cannot be null when connecting.");
            return;
        }

        if (hasActiveConnection()) {
            // Because this task runs first, its setConnectionState still acts on the old
            // connection object before the connect task replaces the field.
            disconnect();
        }

        worker.post(new Runnable() {
            @Override
            public void run() {
                // Drops errors left on this same object by an earlier attempt.
                connection.clearErrors();
                StateService.this.connection = connection;
                // Clears the accepted certificate hash and credentials so that values from the
                // previous connection do not carry over.
                acceptedCertificateHash = null;
                clearAuthInfo();

                // Read before the branch and sent as the CONFIG extra on both paths.
                String config = connection.getConfigXml();
                int port;

                // With no saved config, the connection's host is resolved to an IP; on failure a
                // toast is shown and the service is not started.
                if (StateService.this.connection.isConfigMissing()) {
                    String hostname = StateService.this.connection.getHost();
                    port = StateService.this.connection.getPort();
                    LogService.info("StateService", "Connecting to " + hostname + ":" + port);
                    try {
                        InetAddress hostAddress = InetAddress.getByName(hostname);
                        StateService.this.hostAddress = hostAddress.getHostAddress();
                    } catch (UnknownHostException e) {
                        LogService.error("StateService", "Cannot get ip address for address: " + hostname, e);
                        Toast.makeText(context, StringIds.stringToastUnknownHost, Toast.LENGTH_SHORT).show();
                        // Leaves the new connection in the field with its earlier state and starts
                        // no service.
                        return;
                    }
                } else {
                    LogService.info("StateService", "Connecting to " + connection.getGatewayName() + ", id: " + connection.getId());
                    // With a saved config, the service gets an empty host and port 443 along with
                    // the config.
                    StateService.this.hostAddress = "";
                    port = 443;
                }

                // Set directly rather than through setConnectionState, so no disconnected event is
                // posted here.
                StateService.this.connection.setState(ConnectionState.DISCONNECTED);

                // Built fresh on each connect and kept in the field.
                serviceIntent = new Intent(context, SslVpnService.class);
                // This is the field; the resolved local exists only inside the try block.
                serviceIntent.putExtra(SslVpnService.HOSTNAME, hostAddress);
                serviceIntent.putExtra(SslVpnService.PORT, port);
                serviceIntent.putExtra(SslVpnService.CONFIG, config);
                // The VPN service receives host, port and config only through these extras.
                context.startService(serviceIntent);
            }
        });

    }

    /**
     * The disconnect is only queued, while the removal runs right away on the calling thread.
     */
    public void disconnectById(long connectionId) {
        if (isActiveConnectionId(connectionId)) {
            disconnect();
        }

        // Removes the entry even when it is not the active connection.
        connectionStore.remove(connectionId);
    }

    public void disconnect() {
        // Always queues a task, even with no connection; it then does nothing, because
        // setConnectionState ignores a null connection and posts nothing when the state is already
        // DISCONNECTED.
        worker.post(new Runnable() {
            @Override
            public void run() {
                LogService.info("StateService", "Closing active connection");
                setConnectionState(ConnectionState.DISCONNECTED);
            }
        });
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public Connection getConnection() {
        return connection;
    }

    public ConnectionState getConnectionState() {
        // Reports DISCONNECTED while no connection has been set.
        if (connection != null) {
            return connection.getState();
        }
        return ConnectionState.DISCONNECTED;
    }

    /**
     * Single use: a second call returns null. username is kept, but hasCredentials becomes
     * false.
     */
    public String consumeAuthInfo() {
        String result = authInfo;
        authInfo = null;
        return result;
    }

    public ConnectionState getLastState() {
        if (connection != null) {
            // The state recorded by Connection before the current one; DISCONNECTED when there is
            // no connection.
            return connection.getPreviousState();
        }
        return ConnectionState.DISCONNECTED;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasActiveConnection() {
        return isActiveConnection(connection);
    }

    public boolean isNotificationShown() {
        return notificationShown;
    }

    /**
     * A null stored hash never matches, even a null argument.
     */
    public boolean matchesAcceptedCertificateHash(String certificateHash) {
        return acceptedCertificateHash != null ? acceptedCertificateHash.equals(certificateHash) : false;
    }

    public boolean isActiveConnectionId(long connectionId) {
        // The null check comes first because getId() is unboxed for the comparison.
        if (connection != null && connection.getId() != null && connection.getId() == connectionId) {
            return hasActiveConnection();
        }
        return false;
    }
}
