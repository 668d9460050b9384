/*
 * Asks to confirm removing a saved connection. The title carries its gateway name and the body
 * lists its peers as host:port lines. On confirm it removes the launcher shortcut for the id and
 * calls disconnectById with it; cancel closes with no change.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.vpn.connection.Connection;
import app.vpn.connection.GatewayPeer;
import com.belsario.sslvpn.service.ConnectionRepository;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

public class RemoveConnectionDialogFragment extends BaseDialogFragment {

    public static RemoveConnectionDialogFragment newInstance(long configurationId) {

        Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("connection_id", configurationId);
        RemoveConnectionDialogFragment retVal = new RemoveConnectionDialogFragment();

        retVal.setArguments(dialogBundle);

        return retVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final long configurationId = getArguments().getLong("connection_id");
        // The id must name a stored connection, since its name and peers are read directly.
        Connection connectionInfo = ConnectionRepository.getInstance().getById(configurationId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(StringIds.title_remove, connectionInfo.getGatewayName()));

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_remove_connection, null);
        builder.setView(dialogView);

        String servers = "";
        for (GatewayPeer peer : connectionInfo.getPeers())
            servers += peer.getHost() + ":" + peer.getPort() + "\n";

        TextView details = dialogView.findViewById(ViewIds.remove_peers);
        details.setText(servers);

        builder.setPositiveButton(StringIds.button_remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The shortcut is removed first, then disconnectById is called with the same id.
                mainActivity.removeShortcut(configurationId);

                stateService.disconnectById(configurationId);
            }
        });

        builder.setNegativeButton(StringIds.button_cancel, null);

        return builder.create();
    }
}
