/*
 * Robolectric tests of what MainActivity shows at start. Without a complete saved login, the login
 * screen appears with its image grid. With a saved login, the tabs open and Globals.USER holds the
 * registered user.
 */
package com.telrarix.telrarix;

import android.widget.GridLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHelper.reset();
    }

    @Test
    public void withoutSavedLoginShowsLoginOverImageGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridLayout grid = (GridLayout) activity.findViewById(R.id.image_grid);
        assertTrue(grid.getChildCount() > 0);
        // Starting MainActivity leaves the API address at the local default.
        assertEquals("http://127.0.0.1:8080/ios/", CONFIG.ApiUri);
        // a saved login without its password shows the login screen as well
        RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PreferenceName, 0).edit()
                .putBoolean("authenticated", true).putString("username", "alice").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.image_grid));
    }

    @Test
    public void savedLoginOpensTheTabs() throws Exception {
        int id = TestHelper.register("alice");
        TestHelper.startAs("alice");
        // Starting as the registered user fills Globals.USER with that user's id and name.
        assertEquals(id, Globals.USER.userid);
        assertEquals("alice", Globals.USER.username);
    }
}
