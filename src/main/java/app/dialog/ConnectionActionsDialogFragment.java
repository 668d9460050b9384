/*
 * Shows a list of actions for one connection, choosing the item array and click handler by whether
 * that id is the active connection. Items map by position to MainActivity calls or to disconnect,
 * so the order of entries in each string array must match the case numbers here.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import resourceids.ArrayIds;

public class ConnectionActionsDialogFragment extends BaseDialogFragment {

    public static ConnectionActionsDialogFragment newInstance(long configurationId) {

        Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("connection_id", configurationId);
        ConnectionActionsDialogFragment retVal = new ConnectionActionsDialogFragment();

        retVal.setArguments(dialogBundle);

        return retVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // newInstance always stores this key; getLong would yield 0 if it were missing.
        final long configurationId = getArguments().getLong("connection_id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int itemsId;
        DialogInterface.OnClickListener listener;

        // Active list: 0 details, 1 disconnect, 2 shortcut. Saved list: 0 details, 1 remove, 2
        // open, 3 shortcut. The active list has no remove or open entry.
        if (stateService.isActiveConnectionId(configurationId)) {
            itemsId = ArrayIds.actions_active;
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            mainActivity.showConnectionDetailsDialog(configurationId);
                            break;
                        case 1:
                            stateService.disconnect();
                            break;
                        case 2:
                            mainActivity.addShortcut(configurationId);
                            break;
                        // Any position without a case does nothing.
                        default:
                            break;
                    }
                }
            };

        } else {
            itemsId = ArrayIds.actions_saved;
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            mainActivity.showConnectionDetailsDialog(configurationId);
                            break;
                        case 1:
                            mainActivity.showRemoveConnectionDialog(configurationId);
                            break;
                        case 2:
                            mainActivity.openConnection(configurationId);
                            break;
                        case 3:
                            mainActivity.addShortcut(configurationId);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        builder.setItems(itemsId, listener);

        return builder.create();
    }

}
