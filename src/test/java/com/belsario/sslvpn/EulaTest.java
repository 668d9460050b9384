/*
 * Checks the license gate at start-up. Until the EULA is accepted, the main activity finishes at
 * once and hands over to the EULA screen, which loads its text from the app assets. Rejecting
 * closes that screen without starting anything, so the next launch asks again. Accepting starts
 * the main activity, and later launches stay on it.
 */
package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.belsario.sslvpn.activity.EULAActivity;
import com.belsario.sslvpn.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resourceids.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    /**
     * Launches the app, asserts that the main activity gave way to the EULA screen, and returns
     * that screen for the caller to answer.
     */
    private static Activity showsEula() {
        Activity main = App.launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(main.isFinishing());
        Activity eula = App.next(main);
        assertTrue(eula instanceof EULAActivity);
        WebView text = eula.findViewById(ViewIds.eula_content);
        assertEquals("file:///android_asset/eula.html", shadowOf(text).getLastLoadedUrl());
        return eula;
    }

    @Test
    public void rejectShowsItAgainOnTheNextStartAndAcceptOpensTheMainScreen() {
        Activity eula = showsEula();
        App.click(eula.getWindow().getDecorView(), "Reject");
        assertTrue(eula.isFinishing());
        // A rejection starts nothing in place of the EULA screen.
        assertNull(shadowOf(eula).getNextStartedActivity());

        eula = showsEula();
        App.click(eula.getWindow().getDecorView(), "Accept");
        assertTrue(eula.isFinishing());
        Activity main = App.next(eula);
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());

        // Acceptance is kept: a further launch no longer finishes.
        assertFalse(App.launch().isFinishing());
    }
}
