/*
 * Shows a challenge question received from the connection and sends the user's typed answer back
 * over the event bus as CHALLENGE_AVAILABLE with a "response" string; cancelling disconnects
 * instead. The question is kept in the fragment arguments under "challenge", so the dialog can be
 * rebuilt with the same text.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.vpn.connection.EventType;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

public class ChallengeDialogFragment extends BaseDialogFragment {

    public static ChallengeDialogFragment newInstance(String challenge)  {
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("challenge", challenge);
        ChallengeDialogFragment retVal = new ChallengeDialogFragment();
        retVal.setArguments(dialogBundle);

        return retVal;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Cancelling ends the connection attempt rather than leaving the challenge unanswered.
        stateService.disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String challenge = getArguments().getString("challenge");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_challenge, null);
        builder.setView(dialogView);

        TextView label = dialogView.findViewById(ViewIds.challenge_question);
        label.setText(challenge);

        builder.setPositiveButton(StringIds.button_send,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The response is sent exactly as typed, untrimmed and possibly empty.
                        String response = ((EditText)(dialogView.findViewById(
                                ViewIds.challenge_response))).getText().toString();
                        Bundle data = new Bundle();
                        data.putString("response", response);
                        eventBus.postWithData(EventType.CHALLENGE_AVAILABLE, data);
                    }
                }
        );

        return builder.create();
    }
}
