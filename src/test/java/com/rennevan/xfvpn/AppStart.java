/*
 * Drives the app from its launcher. It waits up to 10 s of stepped time for the splash to finish
 * and prints it. If the splash started another activity, it launches that one, runs it for a full
 * second and prints it too. Printing walks the visible view tree depth first, collects each
 * TextView's text in brackets, and appends the latest toast if there is one.
 */
package com.rennevan.xfvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test): runs the launcher activity under Robolectric against the backend
 * replacement and prints each screen it reaches with its visible texts.
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host(new File("stubs/backend.json"));
        Activity splash = host.launcher().get();
        host.runUntil(splash::isFinishing, 10000);
        print(splash);
        if (shadowOf(splash).peekNextStartedActivity() != null) {
            Activity main = host.launch(shadowOf(splash).getNextStartedActivity()).get();
            // The condition never holds, so this always runs the whole second.
            host.runUntil(() -> false, 1000);
            print(main);
        }
        host.close();
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView())
                + (ShadowToast.getTextOfLatestToast() == null ? "" : " toast: " + ShadowToast.getTextOfLatestToast()));
    }

    private static String texts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden branches add
        // nothing.
        if (!view.isShown()) {
            return "";
        }
        // A TextView subclass such as a Button also ends the walk at this view.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
