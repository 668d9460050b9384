package com.belsario.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.belsario.sslvpn.activity.LicenseActivity;
import com.belsario.sslvpn.service.StateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import resourceids.ViewIds;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void showsVersionAndYearAndItsEulaLabelOpensTheLicenses() {
        // Set before launch so the app starts with the EULA already accepted; getInstance throws
        // unless getOrCreate has already run in this process.
        StateService.getInstance().acceptEula();
        Activity main = App.launch();
        shadowOf(main).clickMenuItem(ViewIds.action_about);
        // Runs the queued main-looper work so the dialog from the menu click exists before it is
        // read.
        App.idle();

        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(Arrays.asList("Version 2.0.4.1024", "© 2023 Belsario. All rights reserved.",
                "End user license agreement"), App.texts(about));

        App.click(about, "End user license agreement");
        // Robolectric only records the start request, so the license activity is started here by
        // hand.
        Activity licenses = App.next(main);
        assertTrue(licenses instanceof LicenseActivity);
        WebView text = licenses.findViewById(ViewIds.licenses_content);
        assertEquals("file:///android_asset/licenses.html", shadowOf(text).getLastLoadedUrl());
        assertTrue((licenses.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
