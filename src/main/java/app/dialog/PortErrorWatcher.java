/*
 * Clears the port field's error mark on every edit, so a validation error disappears once the user
 * changes the value.
 */
package app.dialog;

import android.text.Editable;
import android.widget.EditText;

class PortErrorWatcher extends SimpleTextWatcher {

    final EditText field;
    final ServerAddressDialogFragment fragment;

    PortErrorWatcher(ServerAddressDialogFragment fragment, EditText field) {

        super();
        this.fragment = fragment;
        this.field = field;
    }

    @Override
    public void afterTextChanged(Editable s) {

        field.setError(null);
    }
}
