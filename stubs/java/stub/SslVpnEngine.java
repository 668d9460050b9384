/*
 * Stand-in for the native SSL VPN engine libsslvpn: stubs/libsslvpn.c hands each native call of
 * com.belsario.SslVpn to the static methods here. It runs a plain session with the gateway
 * stand-in (SslVpnGateway) over TLS on the thread that calls run_loop and calls back into
 * SslVpnService as the engine does; what the app sees comes from the gateway and the user.
 */
package stub;

import android.util.Log;

import com.belsario.sslvpn.service.SslVpnService;

import org.w3c.dom.Element;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

public class SslVpnEngine {
    /** Connection states, with the codes of StateService.ConnectionState. */
    static final int DISCONNECTED = 1, CONNECTING = 3, HANDSHAKING = 5, AUTHENTICATING = 6,
            RESTARTING = 7, CONFIGURING = 8, CONFIGURED = 9;
    /** Error codes: the gateway wants authentication again; the gateway certificate is refused. */
    static final int AUTHENTICATION_PENDING = 13, CERTIFICATE_NOT_TRUSTED = 14;

    private static final Map<Long, SslVpnEngine> ENGINES = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    private final String host;
    private final int port;
    private boolean started, closed, authenticate, responseAvailable;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;

    private SslVpnEngine(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Takes the host and port, or else those of the first ssl-peer of the configuration XML.
     */
    public static long create(String host, int port, String config) throws Exception {
        if (config != null) {
            Element peer = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("ssl-peer").item(0);
            host = peer.getTextContent().trim();
            port = Integer.parseInt(peer.getAttribute("port"));
        }
        long handle = HANDLES.incrementAndGet();
        ENGINES.put(handle, new SslVpnEngine(host, port));
        return handle;
    }

    public static void connect(long handle) {
        SslVpnEngine engine = ENGINES.get(handle);
        synchronized (engine) {
            engine.started = true;
        }
    }

    public static void authenticate(long handle) {
        SslVpnEngine engine = ENGINES.get(handle);
        synchronized (engine) {
            engine.authenticate = true;
            engine.notifyAll();
        }
    }

    public static void responseAvailable(long handle) {
        SslVpnEngine engine = ENGINES.get(handle);
        synchronized (engine) {
            engine.responseAvailable = true;
            engine.notifyAll();
        }
    }

    /**
     * Ends the session: a blocked connect, handshake, read or wait returns at once.
     */
    public static void closeConnection(long handle) throws IOException {
        SslVpnEngine engine = ENGINES.get(handle);
        Socket socket;
        synchronized (engine) {
            engine.closed = true;
            engine.notifyAll();
            socket = engine.socket;
        }
        if (socket != null) {
            socket.close();
        }
    }

    public static void runLoop(long handle) {
        SslVpnEngine engine = ENGINES.get(handle);
        synchronized (engine) {
            if (!engine.started || engine.closed) {
                return;
            }
        }
        SslVpnService service = SslVpnService.getInstance();
        try {
            engine.session(service);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            synchronized (engine) {
                if (engine.closed) {
                    return;
                }
            }
            service.writeLog(Log.ERROR, "SslVpnEngine", "Session failed: " + e);
            service.reportState(DISCONNECTED);
        } finally {
            try {
                closeConnection(handle);
            } catch (IOException ignored) {
            }
        }
    }

    public static void destroy(long handle) {
        ENGINES.remove(handle);
    }

    private void session(SslVpnService service) throws IOException, GeneralSecurityException {
        service.reportState(CONNECTING);
        X509Certificate certificate = open();
        service.reportState(HANDSHAKING);
        String details = "Issuer: " + certificate.getIssuerX500Principal().getName()
                + "\nValid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter()
                + "\nSerial number: " + certificate.getSerialNumber().toString(16);
        if (!service.isCertificateValid(certificate.getSubjectX500Principal().getName(), details,
                fingerprint("MD5", certificate), fingerprint("SHA-256", certificate))) {
            service.reportError(CERTIFICATE_NOT_TRUSTED, "Gateway certificate is not trusted");
            service.reportState(DISCONNECTED);
            return;
        }

        while (!signIn(service)) {
            service.reportState(RESTARTING);
        }

        service.reportState(CONFIGURING);
        for (String line = read(); !line.equals("READY"); line = read()) {
            String[] field = line.split(" ");
            switch (field[0]) {
                case "CONFIG":
                    service.saveConfig(decode(field[1]));
                    break;
                case "ADDRESS":
                    service.addAddress(InetAddress.getByName(field[1]), Integer.parseInt(field[2]));
                    break;
                case "ROUTE":
                    service.addRoute(InetAddress.getByName(field[1]), Integer.parseInt(field[2]));
                    break;
                case "DNS":
                    service.addDnsServer(InetAddress.getByName(field[1]));
                    break;
                case "DOMAIN":
                    service.addSearchDomain(field[1]);
                    break;
                default:
                    throw new IOException("Unexpected gateway line: " + line);
            }
        }
        service.endpointSelected(host, String.valueOf(port));
        service.establish();
        service.reportState(CONFIGURED);

        // The tunnel stands until the gateway ends the session or the app closes it.
        while (in.readLine() != null) {
        }
        throw new IOException("Gateway ended the session");
    }

    /**
     * Connects and shakes hands; the gateway's certificate is checked by the app afterwards.
     */
    private X509Certificate open() throws IOException, GeneralSecurityException {
        final X509Certificate[] chain = new X509Certificate[1];
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] certificates, String type) {
                throw new UnsupportedOperationException();
            }

            public void checkServerTrusted(X509Certificate[] certificates, String type) {
                chain[0] = certificates[0];
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);

        Socket plain = new Socket();
        synchronized (this) {
            if (closed) {
                throw new IOException("closed");
            }
            socket = plain;
        }
        plain.connect(new InetSocketAddress(host, port));
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
        tls.startHandshake();
        synchronized (this) {
            socket = tls;
        }
        in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(new OutputStreamWriter(tls.getOutputStream(), StandardCharsets.UTF_8), true);
        return chain[0];
    }

    /**
     * Sends the user's credentials and answers the gateway's challenges.
     *
     * @return false when the gateway asks for authentication again
     */
    private boolean signIn(SslVpnService service) throws IOException {
        synchronized (this) {
            authenticate = false;
        }
        if (!service.authAvailable()) {
            await(true);
        }
        service.reportState(AUTHENTICATING);
        out.println("AUTH " + encode(service.getUsername()) + " " + encode(service.getPassword()));

        String reply = read();
        while (reply.startsWith("CHALLENGE ")) {
            synchronized (this) {
                responseAvailable = false;
            }
            if (!service.challengeAvailable(decode(reply.substring(10)))) {
                await(false);
            }
            out.println("RESPONSE " + encode(service.getChallenge()));
            reply = read();
        }
        if (reply.equals("OK")) {
            return true;
        }
        String[] error = reply.split(" ");
        int code = Integer.parseInt(error[1]);
        service.reportError(code, decode(error[2]));
        if (code != AUTHENTICATION_PENDING) {
            throw new IOException("Gateway refused the session: " + reply);
        }
        return false;
    }

    /**
     * Waits for the user's credentials or challenge response, or for the end of the session.
     */
    private synchronized void await(boolean credentials) throws IOException {
        while (!closed && !(credentials ? authenticate : responseAvailable)) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (closed) {
            throw new IOException("closed");
        }
    }

    private String read() throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new IOException("Gateway ended the session");
        }
        return line;
    }

    static String fingerprint(String algorithm, X509Certificate certificate) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(certificate.getEncoded())) {
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        return hex.toString();
    }

    static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
