/*
 * Confirms disconnecting the current connection. On confirm it disconnects, then prepares the
 * connection whose id was passed in or, with no arguments, opens the server address dialog. Cancel
 * only closes the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import resourceids.StringIds;

public class ReconnectDialogFragment extends BaseDialogFragment {

    /**
     * BaseActivity uses this with an id in showConnectionWarningDialog; showDisconnectDialog uses
     * the plain constructor instead.
     */
    public static ReconnectDialogFragment newInstance(Long configurationId) {

        Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("connection_id", configurationId);
        ReconnectDialogFragment retVal = new ReconnectDialogFragment();

        retVal.setArguments(dialogBundle);

        return retVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(StringIds.title_disconnect);
        builder.setMessage(StringIds.message_disconnect);

        builder.setPositiveButton(StringIds.button_disconnect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                stateService.disconnect();

                Bundle arguments = getArguments();

                // Arguments are null only when the fragment was built with the plain constructor.
                if (arguments != null) {
                    long configurationId = arguments.getLong("connection_id");
                    mainActivity.prepareConnectionById(configurationId);
                } else
                    mainActivity.showServerAddressDialog();
            }
        });

        builder.setNegativeButton(StringIds.button_cancel, null);

        return builder.create();
    }
}
