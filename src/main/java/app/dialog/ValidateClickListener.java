/*
 * Checks the server form when the connect button is clicked: the trimmed host must be non-empty
 * and the port a whole number from 1 to 65535. Each failing field gets its own error. Only when
 * both pass is a ConnectRunnable posted to the shared worker thread.
 */
package app.dialog;

import android.view.View;

import resourceids.StringIds;

class ValidateClickListener implements View.OnClickListener {

    final ValidationShowListener listener;

    ValidateClickListener(ValidationShowListener listener) {

        super();
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {

        String host = listener.hostField.getText().toString().trim();
        boolean valid = true;
        int port;

        if (host == null || host.equals("")) {
            valid = false;
            listener.hostField.setError(listener.fragment.getString(StringIds.error_host_empty));
        }

        try {
            port = Integer.parseInt(listener.portField.getText().toString());

            // For example, "0" and "70000" fail here, while "abc" or an empty field fail in
            // parseInt.
            if (port < 1 || port > 65535) {
                valid = false;
                listener.portField.setError(listener.fragment.getString(StringIds.error_port));
            }
        } catch (NumberFormatException e) {
            valid = false;
            // Assigned only to satisfy Java's definite assignment rule; valid is false, so port
            // goes unused.
            port = 0;
            listener.portField.setError(listener.fragment.getString(StringIds.error_port));
        }

        if (valid) {
            BaseDialogFragment.workerThread.post(new ConnectRunnable(this, host, port));
        }
    }
}
