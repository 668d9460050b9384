/*
 * Looks up a saved connection by id and shows its gateway name and every peer as host:port, one
 * per line, with a close button.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.vpn.connection.Connection;
import app.vpn.connection.GatewayPeer;
import com.belsario.sslvpn.service.ConnectionRepository;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

public class ConnectionDetailsDialogFragment extends BaseDialogFragment {

    public static ConnectionDetailsDialogFragment newInstance(long configurationId) {

        Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("connection_id", configurationId);
        ConnectionDetailsDialogFragment retVal = new ConnectionDetailsDialogFragment();

        retVal.setArguments(dialogBundle);

        return retVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        long configurationId = getArguments().getLong("connection_id");
        // The id must name a stored connection, since the result is used without a null check.
        Connection connectionInfo = ConnectionRepository.getInstance().getById(configurationId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_connection_details, null);
        builder.setView(dialogView);


        TextView textview = dialogView.findViewById(ViewIds.details_name);
        textview.setText(connectionInfo.getGatewayName());

        TextView details = dialogView.findViewById(ViewIds.details_peers);

        String servers = "";
        // For example, peers vpn1 on 443 and vpn2 on 8443 give "vpn1:443\nvpn2:8443\n", with a
        // trailing newline.
        for (GatewayPeer peer : connectionInfo.getPeers())
            servers += peer.getHost() + ":" + peer.getPort() + "\n";

        details.setText(servers);

        // A null listener makes the button only close the dialog.
        builder.setPositiveButton(StringIds.button_close, null);

        return builder.create();
    }
}
