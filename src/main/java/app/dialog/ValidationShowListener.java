/*
 * Installs the validating click listener on the positive button once the dialog is shown. It also
 * holds the host field, port field and fragment that ValidateClickListener, ConnectRunnable and
 * ShowHostErrorRunnable reach through it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class ValidationShowListener implements DialogInterface.OnShowListener {

    final EditText hostField;
    final EditText portField;
    final ServerAddressDialogFragment fragment;

    ValidationShowListener(ServerAddressDialogFragment fragment, EditText
            hostField, EditText portField) {

        super();
        this.fragment = fragment;
        this.hostField = hostField;
        this.portField = portField;
    }

    @Override
    public void onShow(final DialogInterface dialog) {

        // The button exists only after show; setting its own click listener replaces AlertDialog's
        // automatic dismiss on click.
        Button button = fragment.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new ValidateClickListener(this));
    }
}
