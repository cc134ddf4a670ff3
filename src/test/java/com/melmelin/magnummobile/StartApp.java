/*
 * Starts the package's launcher activity under Robolectric and keeps following the activity each
 * screen starts, building every one with the exact intent it was started with. It stops at the
 * first screen that starts nothing. It then prints that screen's class and title, followed by the
 * visible text of its view tree, walked depth-first.
 */
package com.melmelin.magnummobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see the README): launches the manifest's launcher activity against the
 * server stand-in, follows the screens it opens, and prints what the screen in front shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        // The loop ends when a built screen has queued no further activity, so front is always the
        // last screen that was built.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the screen through creation up to being visible, so any activity it
            // starts during those callbacks is already queued for getNextStartedActivity.
            front = Robolectric.buildActivity(screen, intent).setup().get();
            waitFor(() -> true);
            // getNextStartedActivity consumes the queued intent, so each started screen is
            // followed only once.
            intent = shadowOf(front).getNextStartedActivity();
        }
        System.out.println("Screen: " + front.getClass().getSimpleName() + " \"" + front.getTitle() + "\"");
        print(front.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children, so hidden
        // panels print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Text views with empty text are left out; buttons are printed too, because they are
        // TextView subclasses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
