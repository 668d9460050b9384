/*
 * Loader that reads every saved connection from the repository on a background thread and caches
 * the last list it delivered. onStartLoading hands the cached list back at once and starts a new
 * load only when there is no cache or the content was marked changed. onReset drops the cache, so
 * the next start loads again.
 */
package app.activity;

import android.content.AsyncTaskLoader;
import android.content.Context;

import app.vpn.connection.Connection;
import com.belsario.sslvpn.service.ConnectionRepository;

import java.util.List;

/**
 * Loads the saved connection list in the background.
 */
public class ConnectionListLoader extends AsyncTaskLoader<List<Connection>> {

    private static final ConnectionRepository repository;

    /**
     * Last delivered list; null until the first load and again after reset.
     */
    private List<Connection> items;

    static {
        repository = ConnectionRepository.getInstance();
    }

    public ConnectionListLoader(Context context) {

        super(context);
    }

    public void deliverList(List<Connection> data) {
        items = data;

        // While stopped, the list is only cached and is delivered by the next onStartLoading.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public List<Connection> loadInBackground() {
        return repository.getAll();
    }

    @Override
    public void deliverResult(List<Connection> data) {
        deliverList(data);
    }

    @Override
    protected void onReset() {

        // Stop, if running
        onStopLoading();

        items = null;
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            // Deliver any cached result
            deliverList(items);
        }

        if (takeContentChanged() || items == null) {

            // Start loading
            forceLoad();
        }
    }
}
