package com.belsario;

public class SslVpn {
    static {
        // The native library has to be loaded before any native method below runs, so it is loaded
        // once when the class is initialized.
        System.loadLibrary("sslvpn");
    }

    /**
     * Zero means no native object. The constructor throws rather than leave it at zero, so every
     * instance method passes a handle returned by create.
     */
    private long nativeHandle = 0;

    /**
     * Creates a new SslVpn object with the given configuration.
     *
     * @param config The gateway configuration XML to use.
     */
    public SslVpn(String config) {
        // Passes a null host and port -1 together with the configuration.
        this(null, -1, config);
    }

    /**
     * Creates a new SslVpn object with the given host and port.
     *
     * @param host The host to connect to.
     * @param port The port to connect to.
     */
    public SslVpn(String host, int port) {
        this(host, port, null);
    }

    private SslVpn(String host, int port, String config) {
        nativeHandle = create(host, port, config);
        // A zero handle from create is treated as failure.
        if (nativeHandle == 0) {
            throw new NullPointerException("Error initializing sslvpn library");
        }
    }

    public void startAuthentication() {
        authenticate(nativeHandle);
    }

    public void closeConnection() {
        close_connection(nativeHandle);
    }

    public void startConnection() {
        connect(nativeHandle);
    }

    public void notifyResponseAvailable() {
        response_available(nativeHandle);
    }

    public void runLoop() {
        run_loop(nativeHandle);
    }

    @Override
    protected void finalize() {
        // Releases the native object when this instance is collected.
        destroy(nativeHandle);
    }

    private static native long create(String host, int port, String config);
    private static native void authenticate(long handle);
    private static native void close_connection(long handle);
    private static native void connect(long handle);
    private static native void response_available(long handle);
    private static native void run_loop(long handle);
    private static native void destroy(long handle);
}
