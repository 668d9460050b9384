/*
 * Common base for the dialog fragments. It holds the shared state service, event bus and one
 * worker thread, and it requires the host activity to be a MainActivity, so subclasses can call
 * back into it through mainActivity.
 */
package app.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.WindowManager;

import app.vpn.support.EventBus;
import app.vpn.support.WorkerThread;
import com.belsario.sslvpn.activity.MainActivity;
import com.belsario.sslvpn.service.StateService;

abstract class BaseDialogFragment extends DialogFragment {

    /**
     * The application state.
     */
    protected static final StateService stateService;

    /**
     * The communication broker.
     */
    protected static final EventBus eventBus;

    /**
     * One worker thread shared by every subclass, created when the class is first loaded, so host
     * name lookups run off the UI thread.
     */
    protected static final WorkerThread workerThread;

    static {
        stateService = StateService.getInstance();
        eventBus = EventBus.getInstance();
        workerThread = new WorkerThread("BaseDialogFragmentThread");
    }

    protected MainActivity mainActivity;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to show when the dialog window appears, so any text field is
        // ready for typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Attaching to any other activity throws IllegalStateException, so mainActivity is never
        // null after attach.
        if (activity instanceof MainActivity)
            mainActivity = (MainActivity) activity;
        else
            throw new IllegalStateException("BaseDialogFragment attached to an unsupported " +
                    "activity");
    }
}
