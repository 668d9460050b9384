/*
 * Runs on the shared worker thread after the server form passes validation. It resolves the host
 * name and, on failure, posts ShowHostErrorRunnable to the UI thread to mark the host field. On
 * success it builds a Connection from host and port, hands it to the main activity and dismisses
 * the address dialog.
 */
package app.dialog;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.vpn.connection.Connection;

class ConnectRunnable implements Runnable {

    final String host;
    final int port;
    final ValidateClickListener clickListener;

    ConnectRunnable(ValidateClickListener clickListener, String host, int port) {

        super();
        this.clickListener = clickListener;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {

        try {
            // The result is discarded; the call only checks that the name resolves and blocks
            // until the lookup finishes.
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            clickListener.listener.fragment.mainActivity.runOnUiThread(new
                    ShowHostErrorRunnable(this));
            return;
        }

        Connection newConnection = new Connection.ConnectionBuilder(host, port)
                .build();

        clickListener.listener.fragment.mainActivity.prepareVpnConnection(newConnection);
        clickListener.listener.fragment.dialog.dismiss();
    }
}
