package com.belsario.sslvpn.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsario.sslvpn.activity.MainActivity;
import com.belsario.sslvpn.service.StateService;

import app.vpn.connection.Connection;
import app.vpn.connection.EventType;

import resourceids.MenuIds;
import resourceids.StringIds;

import app.vpn.support.EventBus;

import app.activity.ConnectionListLoader;

import java.util.Collections;
import java.util.List;

/**
 * List fragment which renders the list of SSL VPN connections.
 */
public class ConnectionListFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<List<Connection>>,
               Handler.Callback {
    /**
     * Both are fetched when the fragment is constructed, after SslVpnApplication has created
     * StateService.
     */
    private final EventBus eventBus = EventBus.getInstance();
    private final StateService stateService = StateService.getInstance();
    private Handler handler;
    private MainActivity mainActivity;
    private ConnectionListAdapter listAdapter;

    /**
     * Keeps the hosting activity, which must be a MainActivity.
     *
     * @param activity The hosting activity
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Item clicks and the item menu call MainActivity methods, so any other host fails at
        // attach time.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        } else {
            throw new IllegalStateException("ConnectionListFragment attached to an unsupported activity");
        }
    }

    /**
     * Swaps in the loaded connection data.
     *
     * @param loader The loader which loaded the data.
     * @param data The connections that were loaded.
     */
    @Override
    public void onLoadFinished(final Loader<List<Connection>> loader, final List<Connection> data) {
        listAdapter.setConnections(data);
        listAdapter.notifyDataSetChanged();

        // Animates the list in only while resumed; before that it appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Updates the list for connection events.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Every event reads the ID from "configuration_id". When the key is missing,
        // Bundle.getLong yields 0.
        final long id = msg.getData().getLong("configuration_id");
        // msg.what must be an EventType ordinal. A value outside the range throws
        // ArrayIndexOutOfBoundsException.
        switch (EventType.values()[msg.what]) {
            case CONNECTION_ADDED:
                // The added connection is taken from stateService, not from the message.
                listAdapter.addConnection(stateService.getConnection());
                break;
            case CONNECTION_REMOVED:
                listAdapter.removeConnection(id);
                break;
            case CONNECTION_CONNECTING:
                listAdapter.onConnecting(id);
                break;
            case CONNECTION_CONNECTED:
                listAdapter.onConnected(id);
                break;
            case CONNECTION_DISCONNECTED:
                listAdapter.onDisconnected(id);
                break;
            case CONNECTION_RECONNECT_WAIT:
                // Only a redraw is needed; getView shows the reconnect text for the active
                // connection.
                listAdapter.notifyDataSetChanged();
                break;
            case SHOW_ITEM_MENU:
                mainActivity.showConnectionOptionsDialog(id);
                break;
        }
        // Returning false means the Handler's own handleMessage also runs.
        return false;
    }

    /**
     * Sets up the list adapter, the loader and the item click handling.
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(StringIds.empty_connections));
        setHasOptionsMenu(true);

        setListAdapter(listAdapter = new ConnectionListAdapter(getActivity(), getListView()));
        // Kept hidden until onLoadFinished shows it.
        setListShown(false);
        // Loader ID 0; onCreateLoader ignores the ID.
        getLoaderManager().initLoader(0, null, this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id here comes from the adapter's getItemId, which is the connection ID.
                mainActivity.openConnection(id);
            }
        });
    }

    /**
     * Creates a new loader for our fragment.
     *
     * @param id Id of the loader type
     * @param args Loading arguments
     * @return A list loader
     */
    @Override
    public Loader<List<Connection>> onCreateLoader(final int id, final Bundle args) {
        return new ConnectionListLoader(getActivity());
    }

    /**
     * Inflates the connection list menu.
     *
     * @param menu The destination menu view
     * @param inflater The menu inflater
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(MenuIds.menu_connection_list, menu);
    }

    /**
     * Clears the existing connection list.
     *
     * @param loader The loader which is being destroyed.
     */
    @Override
    public void onLoaderReset(final Loader<List<Connection>> loader) {
        listAdapter.setConnections(Collections.<Connection>emptyList());
    }

    /**
     * Refreshes the list items.
     */
    @Override
    public void onResume() {
        super.onResume();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Registers for VPN state updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop.
        handler = eventBus.createHandler(this);
    }

    /**
     * Unregisters from VPN state updates.
     */
    @Override
    public void onStop() {
        // Unregisters before super.onStop so no event is handled while stopping.
        eventBus.unregister(handler);
        super.onStop();
    }
}
