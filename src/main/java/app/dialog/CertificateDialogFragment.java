/*
 * Asks the user to accept or reject a server certificate described by the bundle from the
 * ASK_CERTIFICATE_VALIDATION message, which carries "subject" and "sha256hash". Accepting stores
 * the hash in the state service and posts CERTIFICATE_VALIDATED, while rejecting or cancelling
 * calls disconnect. However the dialog closes, onDismiss clears the activity's certificateShowing
 * flag that was set when the dialog opened.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.vpn.connection.EventType;
import com.belsario.sslvpn.service.LogService;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

public class CertificateDialogFragment extends BaseDialogFragment {

    public static CertificateDialogFragment newInstance(Bundle dialogBundle) {

        CertificateDialogFragment retVal = new CertificateDialogFragment();
        // The message bundle becomes the fragment arguments, so the same data is read again when
        // the dialog is recreated.
        retVal.setArguments(dialogBundle);
        return retVal;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Back or a touch outside the dialog counts as rejecting the certificate.
        stateService.disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle dialogData = getArguments();
        final String subject = dialogData.getString("subject");
        final String sha256 = dialogData.getString("sha256hash");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_certificate, null);
        builder.setView(dialogView);
        builder.setTitle(StringIds.title_certificate);

        TextView label = dialogView.findViewById(ViewIds.certificate_subject);
        label.setText(subject);

        TextView hashLabel = dialogView.findViewById(ViewIds.certificate_hash);
        // Insert invisible character (&#8203; is a zero width space) after each ":" to wrap long hashes
        Spanned str = Html.fromHtml(sha256.replace(":", ":&#8203;"));
        // Html.fromHtml turns each entity back into the character, so a value such as AA:BB:CC
        // gets a break point after every colon.
        hashLabel.setText(str);

        builder.setPositiveButton(StringIds.button_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The hash is stored before the event is posted, so whoever handles
                        // CERTIFICATE_VALIDATED can already read it.
                        stateService.setAcceptedCertificateHash(sha256);
                        eventBus.post(EventType.CERTIFICATE_VALIDATED);

                        LogService.debug("CertificateDialogFragment", "User accepted certificate");
                    }
                }
        );

        builder.setNegativeButton(StringIds.button_reject, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                stateService.disconnect();

                LogService.debug("CertificateDialogFragment", "User rejected certificate");
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        mainActivity.setCertificateShowing(false);
    }
}
