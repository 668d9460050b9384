package com.belsario.sslvpn.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.vpn.connection.Connection;
import app.vpn.connection.EventType;
import app.vpn.connection.ParsedConfig;
import app.vpn.support.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * ConnectionRepository provides access to the VPN configurations registered to the application.
 */
public class ConnectionRepository {
    /**
     * Orders by gateway name, with a null name compared as the text "null", and then by id. This
     * keeps connections that share a name distinct in a TreeSet. Both ids must be non-null.
     */
    public static final Comparator<Connection> NAME_ORDER = new Comparator<Connection>() {
        public int compareConnections(Connection connection, Connection other) {
            String left = connection.getGatewayName() != null ? connection.getGatewayName() : "null";
            String right = other.getGatewayName() != null ? other.getGatewayName() : "null";

            int result = left.compareTo(right);
            if (result == 0) {
                result = connection.getId().compareTo(other.getId());
            }

            return result;
        }

        @Override
        public int compare(Connection o1, Connection o2) {
            return compareConnections(o1, o2);
        }
    };

    private static ConnectionRepository instance;
    private final EventBus eventBus = EventBus.getInstance();

    private final ConnectionDbHelper dbHelper;
    private final String[] COLUMNS = new String[] {
            "id", "name", "address", "port", "config_xml", "last_connected", "username"};

    /**
     * Loaded lazily by getById, getAll or the insert in save, and null until then.
     */
    private Set<Connection> cache = null;

    private ConnectionRepository(Context context) {
        dbHelper = new ConnectionDbHelper(context);
    }

    /**
     * Config, created and username are optional. Created times of 0 or less are left unset on the
     * builder.
     */
    private Connection readConnection(Cursor cursor) {
        Long id = cursor.getLong(cursor.getColumnIndex(COLUMNS[0]));
        String address = cursor.getString(cursor.getColumnIndex(COLUMNS[2]));
        int port = cursor.getInt(cursor.getColumnIndex(COLUMNS[3]));
        String config = cursor.getString(cursor.getColumnIndex(COLUMNS[4]));
        Long created = cursor.getLong(cursor.getColumnIndex(COLUMNS[5]));
        String username = cursor.getString(cursor.getColumnIndex(COLUMNS[6]));

        Connection.ConnectionBuilder builder = new Connection.ConnectionBuilder(address, port);
        builder.setId(id);

        if (config != null) {
            builder.setConfig(new ParsedConfig(config));
        }

        if (created != null && created > 0) {
            builder.setCreated(created);
        }

        if (username != null) {
            builder.setUsername(username);
        }

        return builder.build();
    }

    private Set<Connection> loadAll() {
        // The TreeSet re-sorts everything with NAME_ORDER, so the query's ORDER BY only decides
        // the insertion order.
        Set<Connection> connections = new TreeSet<>(ConnectionRepository.NAME_ORDER);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("connection_tbl",
                COLUMNS,
                null, null, null, null,
                "name ASC, id ASC");

        while (cursor.moveToNext()) {
            connections.add(readConnection(cursor));
        }
        cursor.close();

        // The wrapper locks single calls. The ArrayList copy in getAll goes through toArray, which
        // the wrapper locks as one call.
        return Collections.synchronizedSet(connections);
    }

    /**
     * Get the instance of the service
     */
    public static ConnectionRepository getInstance() {
        // init must have run first, otherwise this throws.
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("ConnectionRepository hasn't been properly initialized");
        }
    }

    /**
     * Initialize the repository
     */
    public static ConnectionRepository init(Context context) {
        // Only the first context is kept. Later calls return the existing instance.
        if (instance == null) {
            instance = new ConnectionRepository(context);
        }

        return instance;
    }

    /**
     * Remove a connection from storage
     *
     * Posts the {@link app.vpn.connection.EventType#CONNECTION_REMOVED} event to the
     * {@link app.vpn.support.EventBus}
     */
    void remove(long id) {
        // The row is deleted before the cache is touched. Listeners receive the id under
        // "configuration_id".
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("connection_tbl",
                "id = ?",
                new String[]{String.valueOf(id)});

        synchronized (ConnectionRepository.class) {
            Connection toRemove = getById(id);
            cache.remove(toRemove);
        }

        Bundle message = new Bundle();
        message.putLong("configuration_id", id);
        eventBus.postWithData(EventType.CONNECTION_REMOVED, message);
    }

    /**
     * Retrieve Connection by its id
     */
    public Connection getById(long id) {
        synchronized (ConnectionRepository.class) {
            if (cache == null) {
                cache = loadAll();
            }
        }

        // Linear scan that returns null when no connection has this id. The synchronized set has
        // to be locked by hand while it is iterated.
        synchronized (cache) {
            for (Connection connection : cache) {
                if (connection.getId().equals(id)) {
                    return connection;
                }
            }
        }

        return null;
    }

    /**
     * @return the list of registered VPN connections
     */
    public List<Connection> getAll() {
        synchronized (ConnectionRepository.class) {
            if (cache == null) {
                cache = loadAll();
            }
        }

        // return a copy of the cache
        return new ArrayList<>(cache);
    }

    /**
     * Update or insert a connection in persistent storage
     */
    public Connection save(Connection connection) {
        // A null id means a new row: the insert's row id becomes the connection's id, and the
        // connection joins the cache. Updates leave the cached set as it is.
        Long id = connection.getId();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMNS[1], connection.getGatewayName());
        values.put(COLUMNS[2], connection.getHost());
        values.put(COLUMNS[3], connection.getPort());

        // Optional columns are only written when non-null, so an update never clears a stored
        // value.
        if (connection.getCreated() != null) {
            long created = connection.getCreated().getTime();
            values.put(COLUMNS[5], created);
        }

        if (connection.getUsername() != null) {
            values.put(COLUMNS[6], connection.getUsername());
        }

        if (connection.getConfigXml() != null) {
            values.put(COLUMNS[4], connection.getConfigXml());
        }

        if (id != null) {
            db.update("connection_tbl", values, "id = ?", new String[]{id.toString()});
        } else {
            // Loaded before the insert, so that the new row joins the cache only as this instance.
            synchronized (ConnectionRepository.class) {
                if (cache == null) {
                    cache = loadAll();
                }
            }
            long rowId = db.insert("connection_tbl", null, values);
            connection.setId(rowId);
            cache.add(connection);
        }

        return connection;
    }
}
