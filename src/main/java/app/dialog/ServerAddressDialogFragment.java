/*
 * Form for a host and port to connect to. The positive button gets no listener at build time;
 * ValidationShowListener attaches ValidateClickListener once the dialog is shown, so a failed
 * check leaves the dialog open. Text watchers clear field errors on each edit.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.vpn.connection.Connection;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

public class ServerAddressDialogFragment extends BaseDialogFragment {

    /**
     * Read by ValidationShowListener to find the positive button after the dialog is shown.
     */
    AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_server_address, null);
        builder.setView(dialogView);
        // The null listener is replaced in onShow; left as is, a click would just close the
        // dialog.
        builder.setPositiveButton(StringIds.button_connect, null);

        dialog = builder.create();
        final EditText host = dialogView.findViewById(ViewIds.server_host);
        host.addTextChangedListener(new HostErrorWatcher(this, host));

        final EditText port = dialogView.findViewById(ViewIds.server_port);
        port.addTextChangedListener(new PortErrorWatcher(this, port));

        Connection connectionInfo = stateService.getConnection();

        // Fields are prefilled only when a current connection exists and reports its configuration
        // missing.
        if (connectionInfo != null)
            if (connectionInfo.isConfigMissing()) {
                host.setText(connectionInfo.getHost());
                port.setText("" + connectionInfo.getPort());
            }

        dialog.setOnShowListener(new ValidationShowListener(this, host, port));

        return dialog;
    }
}
