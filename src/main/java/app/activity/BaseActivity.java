/*
 * Base for activities that turn event-bus messages about the VPN connection into dialogs while the
 * activity is started. onStart registers this class as a Handler callback with the event bus and
 * onStop unregisters it, so handleMessage runs only between those two calls. Every dialog is shown
 * under the one fragment tag "dialog", and showDialog dismisses whatever holds that tag first, so
 * each new dialog replaces the one before it. The certificateShowing flag is set when the
 * certificate dialog opens and cleared by that dialog's onDismiss. While it is set, the
 * unknown-host toast stays hidden.
 */
package app.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.dialog.AboutDialogFragment;
import app.dialog.CertificateDialogFragment;
import app.dialog.ChallengeDialogFragment;
import app.dialog.ConnectingDialogFragment;
import app.dialog.ConnectionActionsDialogFragment;
import app.dialog.ConnectionDetailsDialogFragment;
import app.dialog.CredentialsDialogFragment;
import app.dialog.ReconnectDialogFragment;
import app.dialog.RemoveConnectionDialogFragment;
import app.dialog.ServerAddressDialogFragment;
import app.vpn.connection.EventType;
import app.vpn.support.EventBus;
import com.belsario.sslvpn.service.LogService;
import com.belsario.sslvpn.service.StateService;
import resourceids.StringIds;

/**
 * Interacts with the UI while its in view.
 */
public abstract class BaseActivity extends Activity implements Handler.Callback {
    private static final String TAG = "BaseActivity";
    protected final EventBus eventBus;
    protected final StateService stateService;
    /**
     * Created in onStart and passed to eventBus.unregister in onStop; a new one is made on every
     * start.
     */
    private Handler handler;
    private boolean certificateShowing;
    protected long shortcutConnectionId;

    public BaseActivity() {
        certificateShowing = false;

        eventBus = EventBus.getInstance();
        stateService = StateService.getInstance();
        // A shortcutConnectionId of -1 lets onStart restore dialogs; a connection that a shortcut
        // asks for makes onStart skip that step.
        shortcutConnectionId = -1L;
    }

    /**
     * Closes the current dialog only when it is the credentials or connecting dialog, so a
     * disconnect leaves other dialogs, such as the certificate prompt, open.
     */
    private void dismissAuthDialog() {
        DialogFragment df = (DialogFragment) currentDialog();

        if (df != null &&
                (df instanceof CredentialsDialogFragment || df instanceof ConnectingDialogFragment))
            df.dismiss();
    }

    private void dismissCurrentDialog() {

        DialogFragment df = (DialogFragment) currentDialog();
        LogService.debug(TAG, "oldFragment: " + df);

        if (df != null)
            df.dismiss();
    }

    /**
     * Returns null when no dialog is showing under the shared "dialog" tag.
     */
    private Fragment currentDialog() {

        FragmentManager fm = getFragmentManager();
        return fm.findFragmentByTag("dialog");
    }

    /**
     * executePendingTransactions commits both the dismissal and the show at once, so a
     * currentDialog() call made right after already finds the new fragment.
     */
    private void showDialog(DialogFragment newFragment) {
        dismissCurrentDialog();
        FragmentManager fm = getFragmentManager();
        newFragment.show(fm, "dialog");
        fm.executePendingTransactions();
    }

    public void setCertificateShowing(boolean certificateShowing) {
        this.certificateShowing = certificateShowing;

    }

    public void showAboutDialog() {

        showDialog(new AboutDialogFragment());
    }

    /**
     * Does nothing when no connection is active, so stray ASK_AUTH events open no dialog.
     */
    public void showAuthDialog() {

        if (stateService.hasActiveConnection()) {
            showDialog(new CredentialsDialogFragment());
        }
    }

    public void showCertificateDialog(Bundle dialogBundle) {
        certificateShowing = true;
        showDialog(CertificateDialogFragment.newInstance(dialogBundle));
    }

    public void showChallengeDialog(String challenge) {
        showDialog(ChallengeDialogFragment.newInstance(challenge));
    }

    @Override
    public boolean handleMessage(Message message) {
        Bundle messageData = message.getData();
        // Bundle.getLong returns 0 when the key is absent, so the checks against 0 below also
        // match messages that carry no configuration_id.
        long configurationId = messageData.getLong("configuration_id");

        // message.what holds an EventType ordinal; a value outside the enum's range would throw
        // ArrayIndexOutOfBoundsException.
        switch (EventType.values()[message.what]) {

            case ASK_AUTH:
                showAuthDialog();
                break;
            case ASK_CHALLENGE:
                LogService.info(TAG, "Requesting challenge response");
                showChallengeDialog(
                        messageData.getString("challenge"));
                break;
            case ASK_CERTIFICATE_VALIDATION:
                showCertificateDialog(messageData);
                break;
            case CONNECTION_DISCONNECTED:
                // For example, a disconnect with id 0 while the certificate dialog is up shows no
                // toast but still closes any credentials or connecting dialog.
                if (configurationId == 0L && !certificateShowing) {
                    Toast.makeText(this, StringIds.stringToastUnknownHost,
                            Toast.LENGTH_SHORT).show();
                }
                dismissAuthDialog();
                break;
            case CONNECTION_CONNECTING:
            case CONNECTION_AUTHENTICATING:
                // Only events with id 0, including those with no id, open the connecting dialog.
                if (configurationId == 0)
                    showConnectingDialog();
                break;
            case CONNECTION_ADDED:
                // Closes any dialog, then falls through to default, which only breaks.
                dismissCurrentDialog();
            default:
                break;

        }
        // Returning false lets the Handler's own handleMessage run as well, per the
        // Handler.Callback contract.
        return false;
    }

    public void showConnectingDialog() {
        showDialog(new ConnectingDialogFragment());
    }

    public void showConnectionOptionsDialog(long configurationId) {
        showDialog(ConnectionActionsDialogFragment.newInstance(configurationId));
    }

    /**
     * Created without arguments, so confirming in it disconnects and then opens the server address
     * dialog instead of reconnecting by id.
     */
    public void showDisconnectDialog() {
        showDialog(new ReconnectDialogFragment());
    }

    public void showConnectionWarningDialog(long configurationId) {

        LogService.debug(TAG, "showConnectionWarningDialog");
        showDialog(ReconnectDialogFragment.newInstance(configurationId));
    }

    public void showRemoveConnectionDialog(long configurationId) {

        showDialog(RemoveConnectionDialogFragment.newInstance(configurationId));
    }

    public void showConnectionDetailsDialog(long configurationId) {

        showDialog(ConnectionDetailsDialogFragment.newInstance(configurationId));
    }

    @Override
    protected void onStart() {

        super.onStart();

        handler = eventBus.createHandler(this);

        if (shortcutConnectionId != -1L)
            return;

        // showAuthDialog still requires an active connection, so this only re-shows the prompt in
        // that case.
        if (stateService.isNotificationShown()) {
            Fragment currentDialog = getFragmentManager().findFragmentByTag("dialog");
            if (!(currentDialog instanceof CredentialsDialogFragment))
                showAuthDialog();
        }
        Fragment df = currentDialog();

        // A connecting dialog kept across the stop is closed when the state is already
        // DISCONNECTED, because the disconnect event that would have closed it is not received
        // while the handler is unregistered.
        if (df instanceof ConnectingDialogFragment) {
            if (stateService.getConnectionState() == StateService.ConnectionState.DISCONNECTED)
                dismissCurrentDialog();
        }

    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop so no more messages reach a stopped activity.
        eventBus.unregister(handler);
        super.onStop();
    }

    public void showServerAddressDialog() {
        showDialog(new ServerAddressDialogFragment());
    }
}
