/*
 * Robolectric tests that drive the profile tab, other users' profiles, the follower and following
 * lists and the favourites grid through real clicks, then check both the views and the state kept
 * by StandInServer. Each test starts from TestHelper.reset(), seeds users, posts and follows
 * through TestHelper.api and TestHelper.post, signs in with startAs, and moves between screens
 * with TestHelper.next and back. Loads finish asynchronously, so the private helpers poll
 * conditions through TestHelper.waitFor. server() asks StandInServer.handle directly, reading
 * stored state without going through the app. Several tests point CONFIG.ApiUri at a port with no
 * listener to make a request fail, then switch it back before the successful attempt.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.setting.SettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        // Clears the shared state left by earlier tests, so each test seeds its own users and
        // posts from nothing.
        TestHelper.reset();
    }

    /** Opens the profile tab and waits until its header is laid out in the grid. */
    private static TabProfileFragment profileTab(MainTabFragmentActivity activity) throws Exception {
        // The header handle is the last thing awaited, so callers can read header fields and the
        // grid right after this returns.
        final TabProfileFragment tab = TestHelper.tab(activity, "tab_me");
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getView() is read inside the poll each time, so the check follows the fragment's
                // current view.
                return tab.getView().findViewById(R.id.profile_view_header_handle) != null;
            }
        });
        return tab;
    }

    private static void waitForCount(final AbsListView list, final int count) throws Exception {
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls instead of asserting once, because pages arrive asynchronously; if the
                // count is never reached, the failure comes from TestHelper.waitFor.
                return list.getAdapter().getCount() == count;
            }
        });
    }

    private static void waitForToast(final int id) throws Exception {
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The expected text is resolved from the resource id, so the check matches in
                // whatever locale the app is running.
                return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id));
            }
        });
    }

    /** Scrolls to the last row and flings upward, as a user reaching the end does. */
    private static void flingAtEnd(AbsListView list, android.view.GestureDetector.OnGestureListener screen) {
        // The list is measured and laid out at 480 by 800 so that it has real bounds and the
        // selected last row counts as visible; without a layout the end-of-list check inside
        // onFling has nothing to measure.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Down at y 700 and up at y 100 with velocity -3000 is an upward swipe, which is what asks
        // the screen for its next page.
        screen.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 700, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 100, 0), 0, -3000);
    }

    /**
     * fields alternates keys and values, so its length must be even and every even index must hold
     * a String; an odd length fails on fields[i + 1].
     */
    private static JSONObject server(String command, Object... fields) throws Exception {
        JSONObject in = new JSONObject().put("command", command);
        for (int i = 0; i < fields.length; i += 2) in.put((String) fields[i], fields[i + 1]);
        // Calls the handler in-process with the JSON command, so the tests read what is stored
        // independently of the app's own requests.
        return StandInServer.handle(in, null);
    }

    @Test
    public void myProfileShowsHeaderPostsAndPages() throws Exception {
        // The grid's adapter count is the header row plus one per loaded post, and pages hold 50
        // posts: 51 posts show 51 rows, then 52 after the next page.
        int alice = TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        // bob follows alice, which the header later shows as "1 followers".
        TestHelper.api("follow_user", "me", bob, "fromuser", bob, "touser", alice);
        TestHelper.api("update_user", "userid", alice, "type", "bio", "text", "hello there");
        // Going by the counts below, the cover-type post fills the header image but is not one of
        // the grid's 51 posts.
        TestHelper.post(alice, "", 1, "type", "cover");
        for (int i = 0; i < 51; i++) TestHelper.post(alice, "photo " + i, 1);
        TabProfileFragment tab = profileTab(TestHelper.startAs("alice"));
        View view = tab.getView();
        final ImageView cover = (ImageView) view.findViewById(R.id.profile_view_header_coverimage);
        HeaderGridView grid = (HeaderGridView) view.findViewById(R.id.profile_grid_view);
        // First page: header plus 50 posts gives 51.
        waitForCount(grid, 51);
        View gridButton = view.findViewById(R.id.profile_view_header_grid);
        // Waiting for the cover drawable makes sure the header has been bound with the loaded user
        // before its text views are read.
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Picasso hands its results over in batches 200 ms apart.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return cover.getDrawable() != null;
            }
        });
        assertEquals("alice", ((TextView) view.findViewById(R.id.profile_view_header_displayname)).getText().toString());
        assertEquals("@alice", ((TextView) view.findViewById(R.id.profile_view_header_handle)).getText().toString());
        assertEquals("hello there", ((TextView) view.findViewById(R.id.profile_view_header_bio)).getText().toString());
        assertEquals("1 followers", ((TextView) view.findViewById(R.id.profile_view_header_follower)).getText().toString());
        // After the fling the last post arrives: 51 posts plus the header gives 52.
        flingAtEnd(grid, tab);
        waitForCount(grid, 52);

        gridButton.performClick();
        // In grid mode, row 1 is built from the grid cell layout, which has a left image.
        assertNotNull(grid.getAdapter().getView(1, null, grid).findViewById(R.id.profile_view_post_image_left));
        TestHelper.post(alice, "fresh", 1);
        // With 52 posts, a refresh goes back to the first page alone, so the count drops from 52
        // to 51 instead of growing.
        tab.onRefresh();
        waitForCount(grid, 51);
    }

    @Test
    public void editCaptionAndDeletePost() throws Exception {
        final int alice = TestHelper.register("alice");
        int old = TestHelper.post(alice, "old one", 1);
        // Posted last, so it is the newest and appears at position 1, right under the header.
        final int id = TestHelper.post(alice, "before", 1);
        MainTabFragmentActivity activity = TestHelper.startAs("alice");
        TabProfileFragment tab = profileTab(activity);
        final HeaderGridView grid = (HeaderGridView) tab.getView().findViewById(R.id.profile_grid_view);
        // Two posts plus the header.
        waitForCount(grid, 3);

        grid.getAdapter().getView(1, null, grid).findViewById(R.id.home_post_cell_edit).performClick();
        // The edit button starts PhotoEditActivity for a result; the test builds it from the
        // captured intent, because Robolectric does not launch it by itself.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        final PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.photo_edit_caption)).setText("after");
        editor.findViewById(R.id.photo_edit_next_step).performClick();
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        // The server already holds the new caption before the result reaches the profile.
        assertEquals("after", server("onemedia", "me", alice, "media_id", id).getJSONObject("media").getString("caption"));
        // Delivering the editor's result intent is what makes the profile update its own copy of
        // the post; the cell shows "after" only after this.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        TextView caption = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.home_post_cell_caption);
        assertTrue(caption.getText().toString().contains("after"));

        // grid rows paired before the delete are paired again after it
        View gridButton = tab.getView().findViewById(R.id.profile_view_header_grid);
        View listButton = tab.getView().findViewById(R.id.profile_view_header_list);
        gridButton.performClick();
        // Building a row in grid mode first, so the delete below runs on an adapter that has
        // already grouped posts into rows.
        grid.getAdapter().getView(1, null, grid);
        listButton.performClick();
        // Position 1 is still the edited post (id), so this dialog deletes it.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.home_post_cell_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The delete has reached the server once onemedia for the post answers with
                // errcode 300.
                return server("onemedia", "me", alice, "media_id", id).getInt("errcode") == 300;
            }
        });
        // Only the older post is left: header plus one.
        waitForCount(grid, 2);
        // The other post is untouched on the server.
        assertEquals(old, server("onemedia", "me", alice, "media_id", old).getJSONObject("media").getInt("id"));
        gridButton.performClick();
        grid.getAdapter().getView(1, null, grid);
        // With one post left, the regrouped grid has no left image at position 2.
        assertNull(grid.getAdapter().getView(2, null, grid).findViewById(R.id.profile_view_post_image_left));

        // a refresh while the dialog is open does not change which post is deleted
        listButton.performClick();
        // Opens the delete dialog for the only post left, the older one, before a newer post
        // exists.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.home_post_cell_delete).performClick();
        int newer = TestHelper.post(alice, "newer", 1);
        tab.onRefresh();
        // After the refresh the newer post takes position 1 and the older one moves to position 2
        // while the dialog is still open.
        waitForCount(grid, 3);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(grid, 2);
        // The confirmed delete removed the post the dialog was opened for, not the one now at its
        // old position.
        assertEquals(300, server("onemedia", "me", alice, "media_id", old).getInt("errcode"));
        assertEquals(newer, ((Media) grid.getAdapter().getItem(1)).id);
    }

    @Test
    public void otherUserProfileFollowAndUnfollow() throws Exception {
        // bob follows alice, so alice's follower list holds bob.
        final int alice = TestHelper.register("alice");
        final int bob = TestHelper.register("bob");
        TestHelper.api("follow_user", "me", bob, "fromuser", bob, "touser", alice);
        TestHelper.post(bob, "one", 1);
        TestHelper.post(bob, "two", 1);
        MainTabFragmentActivity activity = TestHelper.startAs("alice");
        profileTab(activity).getView().findViewById(R.id.profile_view_header_follower).performClick();
        UserManageActivity followers = TestHelper.next(activity, UserManageActivity.class);
        ListView list = (ListView) followers.findViewById(R.id.user_manage_table);
        // One follower shows as a count of 3; the user rows start at position 2, which is where
        // bob is.
        waitForCount(list, 3);
        list.performItemClick(null, 2, 2);
        ProfileViewActivity profile = TestHelper.next(followers, ProfileViewActivity.class);
        // Header plus bob's two posts.
        waitForCount((HeaderGridView) profile.findViewById(R.id.profile_grid_view), 3);
        TextView follow = (TextView) profile.findViewById(R.id.profile_view_header_follow);
        assertEquals(profile.getString(R.string.follow), follow.getText().toString());
        // a follow that fails leaves the button as it was
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        // With CONFIG.ApiUri pointing at a port with no listener, the request fails and shows
        // follow_error.
        follow.performClick();
        waitForToast(R.string.follow_error);
        assertEquals(profile.getString(R.string.follow), follow.getText().toString());
        CONFIG.ApiUri = "http://127.0.0.1:8080/ios/";
        follow.performClick();
        waitForToast(R.string.follow_success);
        // "user" asked as alice reports whether she follows bob, so this checks the follow was
        // stored, not just shown.
        assertEquals(1, server("user", "me", alice, "userid", bob).getInt("followed"));
        assertEquals(profile.getString(R.string.unfollow), follow.getText().toString());
        follow.performClick();
        // The resource name is spelled unfollow_succcess and must be referenced as it stands.
        waitForToast(R.string.unfollow_succcess);
        assertEquals(0, server("user", "me", alice, "userid", bob).getInt("followed"));
    }

    @Test
    public void followListsAndRemoveFollower() throws Exception {
        // Follows form a ring: alice follows dave, dave follows bob, bob follows alice.
        final int alice = TestHelper.register("alice");
        final int bob = TestHelper.register("bob");
        int dave = TestHelper.register("dave");
        TestHelper.api("follow_user", "me", alice, "fromuser", alice, "touser", dave);
        TestHelper.api("follow_user", "me", dave, "fromuser", dave, "touser", bob);
        TestHelper.api("follow_user", "me", bob, "fromuser", bob, "touser", alice);
        MainTabFragmentActivity activity = TestHelper.startAs("alice");
        View header = profileTab(activity).getView();
        header.findViewById(R.id.profile_view_header_following).performClick();
        UserManageActivity following = TestHelper.next(activity, UserManageActivity.class);
        ListView list = (ListView) following.findViewById(R.id.user_manage_table);
        // alice follows only dave, who sits at position 2.
        waitForCount(list, 3);
        // a profile that could not load leaves the row
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        // Clicked while the API is unreachable, so the profile cannot load and view_user_error is
        // shown.
        list.performItemClick(null, 2, 2);
        ProfileViewActivity profile = TestHelper.next(following, ProfileViewActivity.class);
        waitForToast(R.string.view_user_error);
        profile.onBackPressed();
        TestHelper.back(following, profile);
        // Coming back from the failed profile leaves dave's row in the list.
        assertEquals(3, list.getAdapter().getCount());
        CONFIG.ApiUri = "http://127.0.0.1:8080/ios/";
        list.performItemClick(null, 2, 2);
        profile = TestHelper.next(following, ProfileViewActivity.class);
        final TextView handle = (TextView) profile.findViewById(R.id.profile_view_header_handle);
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The handle is awaited because the profile fills in only after the user loads.
                return handle.getText().toString().equals("@dave");
            }
        });
        profile.findViewById(R.id.profile_view_header_following).performClick();
        UserViewActivity daves = TestHelper.next(profile, UserViewActivity.class);
        ListView users = (ListView) daves.findViewById(R.id.user_view_table);
        // UserViewActivity lists only users, without leading rows: dave follows only bob.
        waitForCount(users, 1);
        assertEquals(bob, ((UserProfile) users.getAdapter().getItem(0)).userid);
        // a follow made on the profile opened from the list shows in the list
        users.performItemClick(null, 0, 0);
        ProfileViewActivity bobs = TestHelper.next(daves, ProfileViewActivity.class);
        TestHelper.waitFor(() -> ((TextView) bobs.findViewById(R.id.profile_view_header_handle)).getText().toString().equals("@bob"));
        bobs.findViewById(R.id.profile_view_header_follow).performClick();
        waitForToast(R.string.follow_success);
        bobs.onBackPressed();
        TestHelper.back(daves, bobs);
        // The row object in dave's list is updated by the follow made on bob's profile, without
        // reloading the list.
        assertTrue(((UserProfile) users.getAdapter().getItem(0)).followed);
        profile.findViewById(R.id.profile_view_header_follower).performClick();
        users = (ListView) TestHelper.next(profile, UserViewActivity.class).findViewById(R.id.user_view_table);
        waitForCount(users, 1);
        // Only alice follows dave.
        assertEquals(alice, ((UserProfile) users.getAdapter().getItem(0)).userid);

        header.findViewById(R.id.profile_view_header_follower).performClick();
        UserManageActivity followers = TestHelper.next(activity, UserManageActivity.class);
        list = (ListView) followers.findViewById(R.id.user_manage_table);
        waitForCount(list, 3);
        // The long-click listener is called directly with position 2, bob's row, which opens the
        // user action dialog under the tag "user_action_dialog".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // The dialog fragment is added by a transaction, so pending transactions run first or
        // findFragmentByTag would return null.
        followers.getSupportFragmentManager().executePendingTransactions();
        UserActionDialog dialog = (UserActionDialog) followers.getSupportFragmentManager().findFragmentByTag("user_action_dialog");
        // with the server out of reach, bob stays a follower and in the list
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        // Delete while the API is unreachable: remove_follower_error is shown and bob's row stays.
        dialog.getView().findViewById(R.id.user_action_popup_delete_row).performClick();
        waitForToast(R.string.remove_follower_error);
        assertEquals(3, list.getAdapter().getCount());
        CONFIG.ApiUri = "http://127.0.0.1:8080/ios/";
        // The retry calls onDeleteClick on the activity directly; it still acts on bob, the user
        // chosen by the long click.
        followers.onDeleteClick();
        waitForCount(list, 2);
        TestHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the signed-in user's followedCount, kept in Globals.USER, to reach 0
                // after the removal.
                return Globals.USER.followedCount == 0;
            }
        });
        // Asked as bob, the server no longer has bob following alice.
        assertEquals(0, server("user", "me", bob, "userid", alice).getInt("followed"));
    }

    @Test
    public void favouritesLoadNextPageAtTheEnd() throws Exception {
        int alice = TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        // alice likes 51 of bob's posts; favourites come in pages of 50, without a header row in
        // the count: 50, then 51.
        for (int i = 0; i < 51; i++) TestHelper.api("like_media", "userid", alice, "media_id", TestHelper.post(bob, "p" + i, 1));
        MainTabFragmentActivity activity = TestHelper.startAs("alice");
        // Favourites are reached through the settings button in the profile header.
        profileTab(activity).getView().findViewById(R.id.profile_view_header_setting).performClick();
        SettingActivity settings = TestHelper.next(activity, SettingActivity.class);
        settings.findViewById(R.id.setting_my_favoriate_row).performClick();
        FavoriteMediaViewActivity favourites = TestHelper.next(settings, FavoriteMediaViewActivity.class);
        HeaderGridView grid = (HeaderGridView) favourites.findViewById(R.id.favorite_media_grid_view);
        waitForCount(grid, 50);
        // Loads within 10 s of the last one are dropped; the last one is moved back.
        ReflectionHelpers.setField(favourites, "lastLoadTime", 0L);
        // FavoriteMediaViewActivity is the gesture listener here, as the profile tab is for the
        // profile grid.
        flingAtEnd(grid, favourites);
        waitForCount(grid, 51);
    }

    @Test
    public void privateProfileOnlyForFollowers() throws Exception {
        int alice = TestHelper.register("alice");
        // carol's account is made private, and carol follows alice, so carol is in alice's
        // follower list at position 2.
        int carol = TestHelper.register("carol");
        TestHelper.api("update_user", "userid", carol, "type", "account_type", "private", 1);
        TestHelper.api("follow_user", "me", carol, "fromuser", carol, "touser", alice);
        TestHelper.post(carol, "mine", 1);
        MainTabFragmentActivity activity = TestHelper.startAs("alice");
        profileTab(activity).getView().findViewById(R.id.profile_view_header_follower).performClick();
        UserManageActivity followers = TestHelper.next(activity, UserManageActivity.class);
        ListView list = (ListView) followers.findViewById(R.id.user_manage_table);
        waitForCount(list, 3);
        list.performItemClick(null, 2, 2);
        ProfileViewActivity profile = TestHelper.next(followers, ProfileViewActivity.class);
        waitForToast(R.string.view_user_permission_error);
        // Without following carol, alice gets view_user_permission_error and the grid holds only
        // its header row.
        assertEquals(1, ((HeaderGridView) profile.findViewById(R.id.profile_grid_view)).getAdapter().getCount());

        // Once carol accepts alice's follow request, her posts show.
        TestHelper.api("follow_user", "me", alice, "fromuser", alice, "touser", carol);
        TestHelper.api("follow_user", "me", carol, "fromuser", alice, "touser", carol);
        list.performItemClick(null, 2, 2);
        profile = TestHelper.next(followers, ProfileViewActivity.class);
        // Header plus carol's one post.
        waitForCount((HeaderGridView) profile.findViewById(R.id.profile_grid_view), 2);

        // Integer.MAX_VALUE is used as a user id that no registered user has, so the profile load
        // brings back no user.
        Intent unknown = new Intent(activity, ProfileViewActivity.class).putExtra("userid", Integer.MAX_VALUE);
        ProfileViewActivity none = Robolectric.buildActivity(ProfileViewActivity.class, unknown).setup().get();
        // tapped before the reply, which brings no user: nothing happens
        none.findViewById(R.id.profile_view_header_follow).performClick();
        // The follower button is also clicked before the reply; after view_user_error no activity
        // was started, so taps without a user do nothing.
        none.findViewById(R.id.profile_view_header_follower).performClick();
        waitForToast(R.string.view_user_error);
        assertNull(shadowOf(none).getNextStartedActivity());
    }
}
