/*
 * Shows an indeterminate progress dialog with the connecting message while a connection is set up,
 * and turns the user's cancel into a disconnect through the shared state service.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import resourceids.StringIds;

/**
 * Shows that a connection is being made.
 */
public class ConnectingDialogFragment extends BaseDialogFragment {

    /**
     * Cancelling ends the connection attempt, as in the other connection dialogs.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        stateService.disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate mode shows a spinning indicator instead of a progress amount.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(StringIds.status_connecting));

        return dialog;
    }
}
