/*
 * Creates the SQLite database that stores saved VPN connections. It holds one table with an
 * autoincrement id, gateway address, port, optional XML config, last-connected time and username.
 */
package com.belsario.sslvpn.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ConnectionDbHelper extends SQLiteOpenHelper {
    public ConnectionDbHelper(Context context) {
        super(context, "connection.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE connection_tbl(" +
                "id integer primary key autoincrement, " +
                "name text, " +
                "address text not null, " +
                "port integer not null, " +
                "config_xml text, " +
                "last_connected integer," +
                "username text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema the constructor asks for, so an upgrade from it only logs
        // and changes no tables.
        if (oldVersion == 1) {
            LogService.debug("ConnectionDbHelper", "DB at version " + newVersion);
        }
    }
}
