package app.dialog;

import resourceids.StringIds;

/**
 * Posted to the UI thread by ConnectRunnable when the host does not resolve; it sets the
 * unknown-host error on the host field, reached through the listener chain.
 */
class ShowHostErrorRunnable implements Runnable {

    final ConnectRunnable connectRunnable;

    ShowHostErrorRunnable(ConnectRunnable connectRunnable) {

        super();
        this.connectRunnable = connectRunnable;
    }

    @Override
    public void run() {
        connectRunnable.clickListener.listener.hostField.setError(connectRunnable.clickListener
                .listener.fragment.getString(StringIds.error_host_unknown));
    }
}
