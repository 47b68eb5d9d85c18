/*
 * Starts the app under Robolectric and follows it through the screens it opens. It first writes
 * the server hosts, and optionally a saved login, into the app's preferences. It then builds
 * MainActivity and, for 15 seconds, runs queued main-thread work, replacing the current activity
 * with each activity it starts. At the end it draws the last activity's window into
 * target/screen.png and prints every visible non-empty text in its view tree.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (the host): runs MainActivity against the stand-in server on
 * this machine, follows the activities it starts, saves target/screen.png and prints the texts.
 * Run with `mvn test -Dtest=AppLauncher [-Dlogin=name:password]`; its name keeps it out of the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // The hosts are written with commit(), which writes synchronously, before MainActivity is
        // built, so the app finds them from its first read.
        RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0).edit()
                .putString("apihost", "http://127.0.0.1:8080").putString("wshost", "ws://127.0.0.1").commit();
        // Without -Dlogin, no login state is written and the app starts from whatever the hosts
        // alone lead to.
        String login = System.getProperty("login");
        if (login != null) {
            // a login saved by an earlier run of the app: name:password
            String[] parts = login.split(":", 2);
            // The password is stored as TestHelper.sha1 of the typed text, not as plain text.
            RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0).edit()
                    .putBoolean("authenticated", true).putString("username", parts[0])
                    .putString("password", TestHelper.sha1(parts[1])).commit();
        }
        // setup() runs create, start and resume, so the activity is on screen before the loop
        // begins.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop always runs the full 15 seconds, even when no more activities are started,
        // giving network replies time to arrive.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the current activity is asked for a started intent; after a switch, later
            // intents from earlier activities are not followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started " + next.getComponent().getClassName());
                // The new activity is built from the started intent, so it receives the same
                // extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            // Sleeping between idles lets work on other threads finish and post results, about 150
            // passes in all.
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project root.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen of " + activity.getClass().getName() + " saved to target/screen.png");
        printTexts(root);
    }

    /**
     * Depth-first walk; EditText and Button extend TextView, so their texts print too, but hidden
     * views and empty texts are skipped.
     */
    private void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
