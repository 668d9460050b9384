/*
 * Android VPN service that runs an SslVpn session on a worker thread. It offers methods to add
 * addresses, routes, DNS servers and search domains, to establish the tunnel, and to answer
 * credential, challenge and certificate questions. onStartCommand stores the host, port and
 * optional config from the intent and queues the connect task, which creates the SslVpn and a
 * fresh builder, then runs its loop. Questions that cannot be answered at once are posted to the
 * EventBus. The replies arrive in handleMessage, which starts authentication, passes on a
 * challenge response or queues the connect task again after a certificate is accepted. The builder
 * is replaced after each successful establish, so later settings apply to the next tunnel.
 */
package com.belsario.sslvpn.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import app.vpn.connection.EventType;
import app.vpn.support.EventBus;
import app.vpn.support.WorkerThread;

import com.belsario.SslVpn;
import com.belsario.sslvpn.activity.MainActivity;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

public class SslVpnService extends VpnService implements Handler.Callback {
    public static final String CONFIG = "com.belsario.sslvpn.config";
    public static final String HOSTNAME = "com.belsario.sslvpn.hostname";
    public static final String PORT = "com.belsario.sslvpn.port";

    /**
     * Set in onCreate and not cleared here. getInstance returns null before the first onCreate,
     * and after that the most recently created service.
     */
    private static SslVpnService instance;

    private SslVpn vpn;
    private ParcelFileDescriptor tunnelDescriptor;
    private VpnService.Builder builder;
    private WorkerThread worker;
    /**
     * Holds one challenge response from CHALLENGE_AVAILABLE until getChallenge reads and clears
     * it.
     */
    private String challenge = null;
    private EventBus eventBus = EventBus.getInstance();
    /**
     * Created by the EventBus with this service as the callback, and unregistered in onDestroy.
     */
    private Handler handler;

    private final StateService stateService = StateService.getInstance();
    /**
     * Runs on the worker thread. Holding the class lock means a second queued run, such as the one
     * after certificate validation, waits until the earlier runLoop returns, then replaces vpn and
     * builder.
     */
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // only allow one instance
            synchronized (SslVpnService.class) {
                // A missing or empty config selects a plain host-and-port connection; otherwise
                // the whole stored config string is passed.
                if (config == null || config.equals("")) {
                    vpn = new SslVpn(hostname, port);
                } else {
                    vpn = new SslVpn(config);
                }

                // A new builder for each run, so addresses and routes from an earlier attempt are
                // not carried over.
                builder = new SearchDomainBuilder();

                LogService.debug("SslVpnService", "SslVpn connect");
                vpn.startConnection();

                LogService.debug("SslVpnService", "SslVpn loop");
                // "loop ended" is logged only after runLoop returns, and the class lock is held
                // until then.
                vpn.runLoop();

                LogService.debug("SslVpnService", "SslVpn loop ended");
            }
        }
    };

    private String config;
    private int port;
    private String hostname;

    public static SslVpnService getInstance() {
        return instance;
    }

    @Override
    public boolean addAddress(InetAddress address, int prefix) {
        LogService.debug("SslVpnService", "Added address " + address.getHostAddress());
        builder.addAddress(address, prefix);
        return true;
    }

    public void addDnsServer(InetAddress server) {
        LogService.debug("SslVpnService", "Added DNS server " + server.getHostAddress());
        builder.addDnsServer(server);
    }

    public void addRoute(InetAddress route, int prefix) {
        LogService.debug("SslVpnService", "Added route " + route.getHostAddress() + "/" + prefix);
        builder.addRoute(route, prefix);
    }

    public void addSearchDomain(String domain) {
        // builder is always a SearchDomainBuilder here, so repeated domains are dropped there.
        builder.addSearchDomain(domain);
    }

    /**
     * @return true if authentication info is available
     */
    public boolean authAvailable() {
        // When false, the user is asked through ASK_AUTH. The answer comes back as AUTH_AVAILABLE,
        // which calls startAuthentication.
        boolean available = false;
        if (stateService.hasCredentials()) {
            available = true;
        } else {
            LogService.info("SslVpnService", "Requesting authentication");
            eventBus.post(EventType.ASK_AUTH);
        }

        LogService.debug("SslVpnService", "Authentication state requested, returning " + available);
        return available;
    }

    /**
     * @return true if the challenge response is available
     */
    public boolean challengeAvailable(String question) {
        boolean available = false;
        // A stored response answers true without asking again; only getChallenge clears it.
        if (challenge != null) {
            available = true;
        } else {
            Bundle data = new Bundle();
            data.putString("challenge", question);

            // The question goes out under the "challenge" key, and the answer returns as
            // CHALLENGE_AVAILABLE with a "response" value.
            eventBus.postWithData(EventType.ASK_CHALLENGE, data);
        }

        LogService.debug("SslVpnService", "Challenge state requested, returning " + available);
        return available;
    }

    public void endpointSelected(String name, String port) {
        LogService.info("SslVpnService", "Endpoint selected: " + name + ":" + port);
        // Only the host name is stored; the port argument is only logged.
        stateService.setHostAddress(name);
    }

    /**
     * Establishes the tunnel and returns its descriptor
     */
    public ParcelFileDescriptor establish() {

        LogService.debug("SslVpnService", "SslVpnService establish Enter");
        try {

            // The session and the configure intent must be set before builder.establish(). On any
            // exception the state is left unchanged and null is returned.
            builder.setSession(stateService.getConnection().getGatewayName());
            LogService.debug("SslVpnService", "SslVpnService establish builder.setSession called");
            // Create a new interface using the builder and save the parameters.

            Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
            LogService.debug("SslVpnService", "SslVpnService establish new Intent created for MainActivity.class");

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getBaseContext(), 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            LogService.debug("SslVpnService", "SslVpnService establish PendingIntent getActivity() done");

            // The system's VPN configure entry opens MainActivity through this intent.
            builder.setConfigureIntent(pendingIntent);
            LogService.debug("SslVpnService", "SslVpnService establish setConfigureIntent done");

            // Builder.establish returns null if the app is not prepared as the VPN, and that null
            // is returned to the caller as it is.
            tunnelDescriptor = builder.establish();
            LogService.debug("SslVpnService", "SslVpnService establish builder.establish() called");
            LogService.info("SslVpnService", "Vpn established");

            stateService.setConnectionState(StateService.ConnectionState.CONNECTED);
            // A fresh builder is made for the next establish, so addresses, routes and search
            // domains from this tunnel are not reused.
            builder = new SearchDomainBuilder();

        } catch (Exception e) {
            LogService.info("SslVpnService", "SslVpnService establish Exception Occurred "+e.getMessage());
            tunnelDescriptor = null;
        }

        return tunnelDescriptor;
    }

    /**
     * Returns the challenge response when available
     *
     * The response is forgotten after it has been retrieved
     */
    public String getChallenge() {
        // Reading clears the field, so a second call returns null until a new response arrives.
        String response = challenge;
        challenge = null;
        return response;
    }

    /**
     * Retrieves the password included in the connection info
     */
    public String getPassword() {
        return stateService.consumeAuthInfo();
    }

    /**
     * Retrieves the username included in the connection info
     */
    public String getUsername() {
        return stateService.getUsername();
    }

    @Override
    public boolean handleMessage(Message message) {
        // message.what is taken as an EventType ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        switch (EventType.values()[message.what]) {
            case AUTH_AVAILABLE:
                vpn.startAuthentication();
                break;
            case CHALLENGE_AVAILABLE:
                challenge = message.getData().getString("response", null);
                // If the response is missing, the field stays null and the session is not
                // notified.
                if (challenge != null) {
                    LogService.debug("SslVpnService", "Challenge response is available, sending event");
                    vpn.notifyResponseAvailable();
                }
                break;
            case CERTIFICATE_VALIDATED:
                // After the user accepts the certificate, the whole connect task is queued again
                // and builds a new SslVpn from the same host, port and config.
                worker.post(connectTask);
                break;
            case CONNECTION_DISCONNECTED:
                stopVpn();
                break;
            default:
                break;
        }

        // Returning false leaves the message unhandled by this callback, so the Handler's own
        // handleMessage also runs.
        return false;
    }

    public boolean isCertificateValid(String subject, String details, String md5hash, String sha256hash) {
        // Only the SHA-256 hash is matched against accepted certificates; the MD5 hash is only
        // passed on to the prompt.
        if (stateService.matchesAcceptedCertificateHash(sha256hash)) {
            return true;
        } else {
            Bundle data = new Bundle();
            data.putString("subject", subject);
            data.putString("details", details);
            data.putString("md5hash", md5hash);
            data.putString("sha256hash", sha256hash);

            eventBus.postWithData(EventType.ASK_CERTIFICATE_VALIDATION, data);
            LogService.debug("SslVpnService", "Asking certificate validation from user");
        }

        // false means not approved yet. The user's answer comes back as CERTIFICATE_VALIDATED,
        // which queues the connect task again.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        handler = eventBus.createHandler(this);
        worker = new WorkerThread("SslVpnService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first so that no event reaches the service while it stops the session and
        // quits the worker.
        eventBus.unregister(handler);
        stopVpn();
        worker.quit();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        stopVpn();
        stateService.setConnectionState(StateService.ConnectionState.DISCONNECTED);

        LogService.info("SslVpnService", "Vpn revoke called, connection closed.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogService.debug("SslVpnService", "SslVpnService start");
        hostname = intent.getStringExtra(SslVpnService.HOSTNAME);
        // The port falls back to 443 when the intent has no PORT extra.
        port = intent.getIntExtra(SslVpnService.PORT, 443);
        config = intent.getStringExtra(SslVpnService.CONFIG);

        worker.post(connectTask);

        // START_NOT_STICKY stops the system from restarting the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    public void reportError(int code, String message) {
        LogService.error("SslVpnService", "Error " + code + ": " + message);
        // Only the numeric code is passed to the listener; the message goes to the log only.
        stateService.errorListener.onError(code);
    }

    public void reportState(int state) {
        // The numeric state is mapped through ConnectionState.fromCode before it is stored and
        // logged.
        StateService.ConnectionState connState = StateService.ConnectionState.fromCode(state);
        stateService.setConnectionState(connState);
        LogService.info("SslVpnService", "Connection state: " + connState);
    }

    public void saveConfig(String config) {
        stateService.saveConfiguration(config);
    }

    private void stopVpn() {
        // vpn stays null until the first connect task runs, so stopping before then does nothing.
        if (vpn != null) {
            vpn.closeConnection();
        }
    }

    /**
     * Writes a log message with the given level and tag
     */
    public void writeLog(int logLevel, String tag, String message) {
        // Calls log directly, so the level is used as given; VERBOSE reaches neither Logcat nor
        // the file, and DEBUG reaches only the file.
        LogService.getInstance().log(logLevel, tag, message, null);
    }

    /**
     * Ignores duplicate search domains
     */
    class SearchDomainBuilder extends VpnService.Builder {
        /**
         * One set per builder. A new builder is made for each connect run and after each
         * establish, so duplicates are filtered only within one tunnel setup.
         */
        private Set<String> searchDomains = new HashSet<>();

        @Override
        public Builder addSearchDomain(String domain) {
            VpnService.Builder b = this;
            if (!searchDomains.contains(domain)) {
                searchDomains.add(domain);
                LogService.debug("SslVpnService", "Added search domain " + domain);
                // Only the first add of a domain reaches the platform builder; a repeat returns
                // this builder with nothing added.
                b = super.addSearchDomain(domain);
            }

            return b;
        }
    }
}
