package com.belsario.sslvpn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.view.MenuItem;

import com.belsario.sslvpn.service.ConnectionRepository;
import com.belsario.sslvpn.service.LogService;

import app.vpn.connection.Connection;

import resourceids.DrawableIds;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

import app.activity.BaseActivity;

import java.util.List;

/**
 * Main application activity.
 */
public class MainActivity extends BaseActivity {
    private static final String EXTRA_CONNECTION_ID
        = "com.belsario.sslvpn.connectionId";

    /**
     * Shortcut actions are this prefix plus "." plus the connection ID, for example
     * "com.belsario.sslvpn.action.SHORTCUT.42". Intents for different connections therefore
     * differ by action and not only by an extra.
     */
    private static final String ACTION_SHORTCUT_CREATED_PREFIX
        = "com.belsario.sslvpn.action.SHORTCUT";

    private static final int REQUEST_VPN_PREPARATION_ACTIVITY = 1;

    private Connection pendingConnection;

    /**
     * Returns -1 for intents that do not come from a shortcut or carry no ID. onStart treats -1 as
     * "nothing to open".
     */
    static long getConnectionIdFromIntent(Intent intent) {
        String action = intent.getAction();
        // Prefix match, because updateShortcut appends the connection ID to the action.
        if (action != null && action.startsWith(ACTION_SHORTCUT_CREATED_PREFIX)) {
            return intent.getLongExtra(EXTRA_CONNECTION_ID, -1);
        } else {
            return -1;
        }
    }

    private void shareLog() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = LogService.getInstance().createArchive();

        intent.setType(getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The archive is granted both through the intent flag and explicitly to every package that
        // can receive the send.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo app : apps) {
            grantUriPermission(app.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(intent, getString(StringIds.share_log)));
    }

    /**
     * Connects the pending connection once the VPN preparation was confirmed.
     *
     * @param requestCode Activity request code
     * @param resultCode Activity result code
     * @param data Result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pendingConnection was stored before the consent screen was shown. A cancelled consent
        // leaves it unconnected.
        if (requestCode == REQUEST_VPN_PREPARATION_ACTIVITY && resultCode == RESULT_OK) {
            stateService.connect(pendingConnection);
        }
    }

    /**
     * Shows the EULA if it was not accepted yet, otherwise reads a shortcut
     * connection ID from the starting intent.
     *
     * @param savedInstanceState State bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_home);

        // The shortcut ID is not read in this case. Finishing keeps this activity from staying
        // under the EULA.
        if (!stateService.isEulaAccepted()) {
            startActivity(new Intent(this, EULAActivity.class));
            finish();
        } else {
            // Only stored here; onStart opens it.
            shortcutConnectionId = getConnectionIdFromIntent(getIntent());
        }
    }

    /**
     * Handles the options menu actions.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        // The same menu item shows the disconnect dialog while a connection is active and the
        // server address dialog otherwise.
        if (id == ViewIds.action_disconnect) {
            if (stateService.hasActiveConnection()) {
                showDisconnectDialog();
            } else {
                showServerAddressDialog();
            }
        } else if (id == ViewIds.action_share) {
            shareLog();
        } else if (id == ViewIds.action_about) {
            showAboutDialog();
        }

        // The item is always passed on to the superclass, even when it was handled here.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Routes our intents.
     *
     * @param intent The new intent to process.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces any ID not yet opened; the onStart that follows opens it.
        shortcutConnectionId = getConnectionIdFromIntent(intent);
    }

    /**
     * Routes delayed startup connections.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (shortcutConnectionId != -1L) {
            openConnection(shortcutConnectionId);
            // Reset to -1 so a later onStart, such as returning from another activity, does not
            // open the same connection again.
            shortcutConnectionId = -1L;
        }
    }

    /**
     * Creates a new connection shortcut
     *
     * @param connectionId The connection ID to create a shortcut for
     */
    public void addShortcut(long connectionId) {
        updateShortcut(connectionId, true);
    }

    /**
     * Sends a (un)install intent to the home screen for our connection shortcut.
     *
     * @param connectionId The connection id to update
     * @param addShortcut Whether the shortcut should be added or removed.
     */
    public void updateShortcut(long connectionId, boolean addShortcut) {
        Connection connection = ConnectionRepository.getInstance().getById(connectionId);

        // Unknown ID: no broadcast is sent.
        if (connection == null) {
            return;
        }

        Intent connectionIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Install and uninstall build the same intent, so removal matches the shortcut that was
        // added.
        connectionIntent.setAction(ACTION_SHORTCUT_CREATED_PREFIX + "." + connectionId);
        connectionIntent.putExtra(EXTRA_CONNECTION_ID, connectionId);

        Intent shortcutIntent = new Intent();
        // "duplicate" false asks the launcher not to add a second shortcut for the same intent.
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, connectionIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, connection.getGatewayName());
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            Intent.ShortcutIconResource.fromContext(getApplicationContext(), DrawableIds.ic_vpn));
        shortcutIntent.setAction(addShortcut
            ? "com.android.launcher.action.INSTALL_SHORTCUT"
            : "com.android.launcher.action.UNINSTALL_SHORTCUT");

        getApplicationContext().sendBroadcast(shortcutIntent);
    }

    /**
     * Opens a connection unless it is already the active one; shows a warning
     * first when another connection is active.
     *
     * @param connectionId The connection ID to open
     */
    public void openConnection(long connectionId) {
        // Opening the already active connection does nothing.
        if (!stateService.isActiveConnectionId(connectionId)) {
            if (stateService.hasActiveConnection()) {
                LogService.debug("MainActivity", "isActiveConnectionOpen...");
                showConnectionWarningDialog(connectionId);
            } else {
                prepareConnectionById(connectionId);
            }
        }
    }

    /**
     * Start preparing a new connection from the database by ID.
     *
     * @param connectionId The connection ID to use
     */
    public void prepareConnectionById(long connectionId) {
        Connection connection = ConnectionRepository.getInstance().getById(connectionId);
        prepareVpnConnection(connection);
    }

    /**
     * Start preparing a new connection.
     *
     * @param connection The connection to activate.
     */
    public void prepareVpnConnection(Connection connection) {
        // Stored first, because when consent is needed the connection is picked up again in
        // onActivityResult.
        pendingConnection = connection;

        // prepare returns null once the user has already consented, so the connection starts at
        // once. Otherwise the system consent activity runs first.
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            startActivityForResult(intent, REQUEST_VPN_PREPARATION_ACTIVITY);
        } else {
            stateService.connect(pendingConnection);
        }
    }

    /**
     * Deletes an existing connection shortcut
     *
     * @param connectionId The connection ID to delete a shortcut for
     */
    public void removeShortcut(long connectionId) {
        updateShortcut(connectionId, false);
    }
}
