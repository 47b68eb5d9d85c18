package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.telrarix.telrarix.Object.UserAttribute;
import com.telrarix.telrarix.Object.UserProfile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the stand-in server in-process and emptied before each test, the app's
 * settings pointing at it, a wait for the app's tasks, and the steps many tests take.
 */
public class TestHelper {

    /**
     * start does nothing once the server runs, so each test also needs reset to empty its data.
     * The preferences are cleared first, then the API host is pointed at the local server on port
     * 8080.
     */
    public static void reset() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        // a new LocalBroadcastManager: no receivers are left from earlier tests' fragments
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        if (ChatWebSocket.getInstance() != null) {
            ChatWebSocket.shutdown();
        }
        // These are new objects so that no user data from an earlier test carries over.
        Globals.USER = new UserProfile();
        Globals.USERATTR = new UserAttribute();
        RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0).edit().clear()
                .putString("apihost", "http://127.0.0.1:8080").putString("wshost", "ws://127.0.0.1").commit();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Idling runs the main-thread work that is already posted before each check. The 20 ms
        // sleep leaves time for background threads and the local server to answer. The test fails
        // after 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * DigestUtils.sha is SHA-1, so the 20-byte digest becomes 40 lowercase hex characters.
     */
    public static String sha1(String password) {
        return new String(Hex.encodeHex(DigestUtils.sha(password)));
    }

    /** Sends one command to the server as the app would; fails unless it succeeds. */
    public static JSONObject api(String command, Object... fields) throws Exception {
        return send(new JSONObject().put("command", command), null, fields);
    }

    /**
     * fields are key and value pairs. An odd count throws on the last key, and a key that is not a
     * String throws ClassCastException. A pair replaces a key already in the request.
     */
    private static JSONObject send(JSONObject in, Map<String, byte[]> files, Object... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) {
            in.put((String) fields[i], fields[i + 1]);
        }
        JSONObject out = StandInServer.handle(in, files);
        // The whole reply is the failure message, so a nonzero errcode shows what the server
        // answered.
        assertEquals(out.toString(), 0, out.getInt("errcode"));
        return out;
    }

    public static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The server rejects files ImageIO cannot read, so real JPEG bytes are needed.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Uploads a public post of n 40x30 photos, the first captioned; fields as for api add or override. Returns its id. */
    public static int post(int userid, String caption, int n, Object... fields) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // Files must be named f0, f1 and so on without gaps, because the server stops reading at
        // the first missing index.
        for (int k = 0; k < n; k++) files.put("f" + k, jpeg(40, 30));
        JSONObject in = new JSONObject().put("command", "upload").put("userid", userid).put("access", "public")
                .put("image_attr_map", new JSONObject().put("f0", new JSONObject().put("caption", caption)).toString());
        // The first entry is f0, the post's cover, whose imgid is the id of the whole post.
        return send(in, files, fields).getJSONArray("images").getJSONObject(0).getInt("imgid");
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
        // A one-element array lets the anonymous Callable hand the intent out.
        // getNextStartedActivity removes the intent it returns, so it is caught only once.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // An implicit intent has no component, and this check fails clearly instead of throwing on
        // the next line.
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Waits until the screen has finished and hands its result back to the screen that started it. */
    public static void back(Activity parent, final Activity child) throws Exception {
        waitFor(child::isFinishing);
        // The child's own intent is the request that receiveResult matches against the parent's
        // startActivityForResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static void assertToast(int id) {
        // Only the latest toast is compared, so an earlier toast is not seen.
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** Shows the tab of the tab screen and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(MainTabFragmentActivity tabs, String tag) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets work posted by the tab switch run before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) tabs.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
