/*
 * A manual tool with no assertions. It launches the app, follows every activity started along the
 * way, and clicks the requested texts in the topmost window. It then prints that window's texts
 * and saves it as a PNG. Native graphics mode is set so that drawing into the bitmap produces real
 * pixels.
 */
package com.belsario.sslvpn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher would (SslVpnApplication, then the launcher activity and each
 * activity that it starts), prints the texts on the screen and writes its picture to
 * target/screen.png. Not part of the test suite: run it with mvn test -Dtest=StartApp. Each
 * -Dclick=TEXT (comma separated) clicks the view that shows that text, one after the other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        Activity activity = App.launch();
        activity = startedFrom(activity);
        // With no property, the empty string splits into one empty item, which is skipped, as are
        // empty items between commas.
        for (String text : System.getProperty("click", "").split(",")) {
            if (!text.isEmpty()) {
                // Clicks in the top window, so that a dialog's buttons can be reached as well as
                // the activity's views.
                App.click(top(), text);
                // A click may start another activity, which becomes the one reported at the end.
                activity = startedFrom(activity);
            }
        }

        View screen = top();
        System.out.println("Screen of " + activity.getLocalClassName() + ": " + App.texts(screen));
        // The bitmap takes the top window's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static Activity startedFrom(Activity activity) {
        // Follows a chain of started activities, for example main to EULA, until the newest one
        // has started nothing.
        while (org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
            activity = App.next(activity);
        }
        return activity;
    }

    /**
     * The window on top: the last dialog shown, or else the newest activity.
     */
    private static View top() {
        // The last root name is the newest window, which is why a shown dialog is taken before its
        // activity.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }
}
