/*
 * Builds the about dialog from an inflated layout, fills the version and information text views
 * through one-argument format strings, and makes the EULA text open the license activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsario.sslvpn.activity.LicenseActivity;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

/**
 * Dialog to display about information.
 */
public class AboutDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_about, null);
        builder.setView(dialogView);

        TextView productVersion = dialogView.findViewById(ViewIds.about_version);
        productVersion.setText(getString(StringIds.about_version, "2.0.4.1024"));

        TextView productInformation = dialogView.findViewById(ViewIds.about_information);
        productInformation.setText(getString(StringIds.about_information, "2023"));

        TextView eula = dialogView.findViewById(ViewIds.about_eula);
        eula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mainActivity is set in BaseDialogFragment.onAttach, so it is non-null whenever
                // the attached dialog can be clicked.
                startActivity(new Intent(mainActivity, LicenseActivity.class));
            }
        });

        // Create the AlertDialog and return it.
        return builder.create();
    }


}
