/*
 * Exercises the menu of a saved, idle connection: its four actions, a details dialog with one line
 * per peer, and removal after a confirmation. Removal sends a launcher broadcast to drop the
 * shortcut, removes the row and deletes the database record. The actions helpers, reused by other
 * tests, click the row's menu button and return the newest alert dialog. The last test confirms a
 * removal after a rotation rebuilds the list with the row out of view.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;

import com.belsario.sslvpn.activity.MainActivity;
import com.belsario.sslvpn.service.StateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.vpn.connection.Connection;
import resourceids.ViewIds;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * A saved connection's actions menu, its details and its removal.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedConnectionTest {
    /**
     * Runs before each test so that launches reach the main screen instead of the EULA.
     */
    @Before
    public void acceptEula() {
        StateService.getInstance().acceptEula();
    }

    /**
     * Opens the main screen and taps the saved connection's menu button.
     */
    static AlertDialog actions(Connection saved) {
        // Launches a new main activity, so its list includes connections saved just before the
        // call.
        return actions(App.list(App.launch()), saved.getGatewayName());
    }

    /**
     * Taps the menu button of the row with that name on a shown list.
     */
    static AlertDialog actions(View list, String name) {
        App.row(list, name).findViewById(ViewIds.connection_menu).performClick();
        // Idling lets the click's dialog appear before the latest alert dialog is taken.
        App.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> texts(Dialog dialog) {
        // Gathers the texts of every view in the dialog window, in the order App.texts gives them.
        return App.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void menuButtonListsTheActionsOfASavedConnection() {
        Connection saved = App.save("Menu", "menu.example.com:443");
        assertEquals(Arrays.asList("Details", "Remove", "Open", "Add shortcut"),
                Arrays.asList(shadowOf(actions(saved)).getItems()));
    }

    @Test
    public void detailsShowTheGatewayNameAndOneLinePerPeer() {
        Connection saved = App.save("Details", "vpn.example.com:443", "vpn2.example.com:8443");
        // Item 0 is Details, by the menu order checked in the test above.
        shadowOf(actions(saved)).clickOnItem(0);
        App.idle();
        // Each peer is written as host:port followed by a newline, the last one included.
        assertEquals(Arrays.asList("Details", "vpn.example.com:443\nvpn2.example.com:8443\n", "Close"),
                texts(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void removeConfirmsThenDropsTheShortcutTheRowAndTheSavedConnection() {
        Connection saved = App.save("Removed", "old.example.com:4433");
        AlertDialog actions = actions(saved);
        // The list is taken now from the activity that owns the menu, so it can be searched after
        // the removal.
        View list = actions.getOwnerActivity().findViewById(android.R.id.list);
        // Item 1 is Remove.
        shadowOf(actions).clickOnItem(1);
        App.idle();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Removed?", shadowOf(confirm).getTitle().toString());
        // The first text is skipped; the next three are the peer line and the two buttons.
        assertEquals(Arrays.asList("old.example.com:4433\n", "Cancel", "Remove"), texts(confirm).subList(1, 4));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling for a second gives the removal time to finish before the broadcast, the list and
        // the table are checked.
        App.idleFor(Duration.ofSeconds(1));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one that the removal sent.
        Intent uninstall = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", uninstall.getAction());
        assertEquals("Removed", uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNull(App.withText(list, "Removed"));
        // The saved record is looked up in connection_tbl by its id and must be gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(App.database(), "connection_tbl", "id = " + saved.getId()));
    }

    @Test
    public void removeStillWorksWhenTheScreenTurnedAndTheRowIsOutOfView() {
        // Saves six rows, Row a to Row f, so that reaching the last one may take scrolling.
        for (int i = 0; i < 6; i++) {
            App.save("Row " + (char) ('a' + i), "row" + i + ".example.com:443");
        }
        // The activity is built through a controller so that the same activity can be recreated
        // later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = App.list(controller.get());
        // Scrolls one list height at a time until the last row is visible, so that Row f's menu
        // button exists to be clicked.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight());
            App.idle();
        }
        int rows = list.getCount();
        shadowOf(actions(list, "Row f")).clickOnItem(1);
        App.idle();

        // Landscape plus recreate rebuilds the activity and its list, and Row f is no longer in
        // view while the confirm dialog is still there to answer.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        list = App.list(controller.get());
        assertNull(App.withText(list, "Row f"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idleFor(Duration.ofSeconds(1));
        // The rebuilt list loses one row, so the removal reached the new list.
        assertEquals(rows - 1, list.getCount());
    }
}
