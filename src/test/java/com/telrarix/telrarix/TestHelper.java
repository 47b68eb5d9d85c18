package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telrarix.telrarix.Object.UserAttribute;
import com.telrarix.telrarix.Object.UserProfile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the stand-in server in-process and emptied before each test, the app's
 * settings pointing at it, and a wait for the app's tasks.
 */
public class TestHelper {

    public static void reset() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        if (ChatWebSocket.getInstance() != null) {
            ChatWebSocket.shutdown();
        }
        Globals.USER = new UserProfile();
        Globals.USERATTR = new UserAttribute();
        RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0).edit().clear()
                .putString("apihost", "http://127.0.0.1:8080").putString("wshost", "ws://127.0.0.1").commit();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static String sha1(String password) {
        return new String(Hex.encodeHex(DigestUtils.sha(password)));
    }

    /** Sends one command to the server as the app would; fails unless it succeeds. */
    public static JSONObject api(String command, Object... fields) throws Exception {
        JSONObject in = new JSONObject().put("command", command);
        for (int i = 0; i < fields.length; i += 2) {
            in.put((String) fields[i], fields[i + 1]);
        }
        JSONObject out = StandInServer.handle(in, null);
        assertEquals(out.toString(), 0, out.getInt("errcode"));
        return out;
    }

    /** Registers a user with password "secret"; returns the user's id. */
    public static int register(String username) throws Exception {
        api("register", "username", username, "email", username + "@mail.example", "password", sha1("secret"));
        return api("login", "username", username, "password", sha1("secret")).getInt("userid");
    }

    /** Starts the app as a returning user with a saved login and returns the tab screen it opens. */
    public static MainTabFragmentActivity startAs(String username) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0).edit()
                .putBoolean("authenticated", true).putString("username", username)
                .putString("password", sha1("secret")).commit();
        return next(Robolectric.buildActivity(MainActivity.class).setup().get(), MainTabFragmentActivity.class);
    }

    /** Waits until the activity starts another one of the given class, and runs that one. */
    public static <T extends Activity> T next(final Activity from, Class<T> cls) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }
}
