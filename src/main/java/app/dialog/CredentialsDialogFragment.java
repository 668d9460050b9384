/*
 * Collects the user name and password for the active connection. On sign-in it stores both in the
 * state service and posts AUTH_AVAILABLE, while cancelling disconnects. When the last recorded
 * state is AUTHENTICATING, the dialog uses the error title and alert icon. The typed user name is
 * saved across recreation, but the password is not.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.vpn.connection.EventType;
import com.belsario.sslvpn.service.StateService;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

/**
 * Asks user for their credentials.
 */
public class CredentialsDialogFragment extends BaseDialogFragment {

    /**
     * Kept as a field because onSaveInstanceState reads it after onCreateDialog has run.
     */
    private EditText usernameField;

    public CredentialsDialogFragment() {
        super();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        stateService.disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_credentials, null);
        builder.setView(dialogView);

        if (stateService.getLastState() == StateService.ConnectionState.AUTHENTICATING) {
            builder.setTitle(StringIds.title_credentials_error);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        usernameField = dialogView.findViewById(ViewIds.credentials_username);
        // Saved text takes priority over the connection's user name, so recreating the dialog keeps
        // what the user typed.
        if (savedInstanceState != null) {
            // Reuse saved UID
            usernameField.setText(savedInstanceState.getString("username"));
        } else if (stateService.getConnection() != null) {
            // Pre-fill UID for existing connections
            usernameField.setText(stateService.getConnection().getUsername
                    ());
        }

        final EditText passwordInput = dialogView.findViewById(ViewIds.credentials_password);

        // With a name already filled in, focus starts in the password field.
        if (usernameField.getText() != null && !usernameField.getText().toString().equals("")) {
            // Focus password for existing connections
            passwordInput.requestFocus();
        }

        builder.setPositiveButton(StringIds.button_sign_in,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The name is trimmed; the password is taken exactly as typed.
                        String username = usernameField.getText().toString().trim();
                        String password = passwordInput.getText().toString();

                        // Setup VPN connection
                        stateService.setUsername(username);
                        // Both values are stored before AUTH_AVAILABLE is posted, so its receivers
                        // can read them.
                        stateService.setAuthInfo(password);

                        eventBus.post(EventType.AUTH_AVAILABLE);
                    }
                }
        );

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save uid
        outState.putString("username", usernameField.getText()
                .toString());

        // Stored under "username", the key onCreateDialog reads back first.
        super.onSaveInstanceState(outState);
    }
}
