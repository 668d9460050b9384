/*
 * Stand-in for an SSL VPN gateway, the server that the engine stand-in (SslVpnEngine) talks to: a
 * TLS server on 127.0.0.1 with a self-signed certificate that the JDK's keytool makes at start.
 * It checks what the client sends and answers from the settings it is started with, given as
 * key=value arguments:
 *   port      TCP port (0: any free one)
 *   user, password            the credentials it accepts
 *   challenge, answer         optional: a question asked after the password, and its answer
 *   config    file with the configuration XML it hands out (its ssl-peer points back here)
 *   address, route            comma-separated ip/prefix lists for the tunnel
 *   dns, domain               comma-separated DNS servers and search domains
 * Start: java -cp target/test-classes stub.SslVpnGateway port=8443 user=... (see README).
 */
package stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SslVpnGateway implements Closeable {
    private static final char[] STORE_PASSWORD = "gateway".toCharArray();

    private final Map<String, String> settings = new HashMap<>();
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public SslVpnGateway(String... args) throws Exception {
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        server = tls().getServerSocketFactory().createServerSocket(
                Integer.parseInt(settings.getOrDefault("port", "0")), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "SslVpnGateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        SslVpnGateway gateway = new SslVpnGateway(args);
        System.out.println("SSL VPN gateway stand-in listening on 127.0.0.1:" + gateway.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Stops listening and ends every session.
     */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /**
     * A TLS context whose key and self-signed certificate keytool makes in a new folder.
     */
    private static SSLContext tls() throws Exception {
        File store = new File(Files.createTempDirectory("gateway").toFile(), "gateway.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1, O=SSL VPN gateway stand-in", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread session = new Thread(() -> serve(client), "SslVpnGateway session");
                session.setDaemon(true);
                session.start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            while (!signIn(in, out)) {
                out.println("ERROR " + SslVpnEngine.AUTHENTICATION_PENDING + " " + SslVpnEngine.encode("Authentication failed"));
            }
            out.println("OK");
            if (settings.containsKey("config")) {
                out.println("CONFIG " + SslVpnEngine.encode(
                        new String(Files.readAllBytes(Paths.get(settings.get("config"))), StandardCharsets.UTF_8)));
            }
            for (String name : new String[] {"address", "route", "dns", "domain"}) {
                for (String value : settings.getOrDefault(name, "").split(",")) {
                    if (!value.isEmpty()) {
                        out.println(name.toUpperCase(Locale.ROOT) + " " + value.replace('/', ' '));
                    }
                }
            }
            out.println("READY");
            while (in.readLine() != null) {
                // The session stays up until either side ends it.
            }
        } catch (IOException | RuntimeException ended) {
            // the client or close() ended the session
        } finally {
            clients.remove(client);
        }
    }

    /**
     * Reads the credentials, and the answer to the challenge when one is set.
     */
    private boolean signIn(BufferedReader in, PrintWriter out) throws IOException {
        String[] auth = in.readLine().split(" ", -1);
        boolean valid = auth[0].equals("AUTH")
                && SslVpnEngine.decode(auth[1]).equals(settings.get("user"))
                && SslVpnEngine.decode(auth[2]).equals(settings.get("password"));
        if (valid && settings.containsKey("challenge")) {
            out.println("CHALLENGE " + SslVpnEngine.encode(settings.get("challenge")));
            String[] response = in.readLine().split(" ", -1);
            valid = response[0].equals("RESPONSE") && SslVpnEngine.decode(response[1]).equals(settings.get("answer"));
        }
        return valid;
    }
}
