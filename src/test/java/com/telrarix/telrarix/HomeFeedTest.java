/*
 * Robolectric tests of the home feed in MainTabFragmentActivity, run against users, follows, likes
 * and posts created through TestHelper before the app starts. Each test calls start to launch the
 * app as one user and wait until the grid holds the expected number of posts, then acts on the
 * grid's cells and header and checks the adapter, the cell text or the server's data. The helpers
 * share the tabs and grid fields that start sets, so start must run before any of them. The grid's
 * adapter also counts header views, so every post lookup skips getHeaderViewCount() entries.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.externals.HeaderGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.telrarix.telrarix.TestHelper.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * The activity from the latest start, or from a direct rebuild; helpers find views and
     * fragments through it.
     */
    private MainTabFragmentActivity tabs;
    /**
     * The home post grid. Its adapter's count and positions include the header views, such as the
     * recommendation panel.
     */
    private HeaderGridView grid;

    @Before
    public void setUp() throws Exception {
        // Every test registers "alice" and the other users again, so shared state is reset first.
        TestHelper.reset();
    }

    @Test
    public void feedShowsOwnAndFollowedPostsNewestFirstAndRefreshes() throws Exception {
        int alice = TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        int carol = TestHelper.register("carol");
        // alice follows bob but not carol, so carol's posts must stay out of alice's feed.
        TestHelper.api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        post(bob, "", 1, "type", "profile");
        post(carol, "", 1);
        int group = post(alice, "", 2);
        int paris = post(bob, "", 1, "image_attr_map", "{\"f0\": {\"placename\": \"Paris, France\", \"caption\": \"a\\nb\\nc\"}}");
        TestHelper.api("like_media", "userid", carol, "media_id", paris);
        TestHelper.api("comment_media", "userid", carol, "media_id", paris, "comment", "nice");
        // Only two posts are expected: alice's own post and bob's Paris post. carol's post and
        // bob's post of type "profile" are left out.
        start("alice", 2);

        // The newest post, bob's Paris post, is the first cell.
        View cell = firstCell();
        assertEquals("bob", text(cell, R.id.home_post_cell_displayname));
        // The placename "Paris, France" is shown only up to the comma.
        assertEquals("Paris", text(cell, R.id.home_post_cell_placename));
        // The three-line caption is shown as "..." followed by the read-more text.
        assertEquals("..." + tabs.getString(R.string.read_more), text(cell, R.id.home_post_cell_caption));
        assertEquals(tabs.getString(R.string.just_now), text(cell, R.id.home_post_cell_when));
        // These counts come from carol's like and carol's comment on the Paris post.
        assertEquals("1", text(cell, R.id.home_post_cell_like_count));
        assertEquals("1", text(cell, R.id.home_post_cell_comment_count));
        // A post with one image keeps the multi-image marker invisible.
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.home_post_cell_multi_image).getVisibility());
        // alice's earlier post is second, and its mediaList holds one entry.
        assertEquals(group, item(1).id);
        assertEquals(1, item(1).mediaList.size());

        // A post made after the first load shows only after a refresh, and it sorts first.
        int newer = post(alice, "", 1);
        refresh();
        // 3 posts = the earlier 2 + the new one, with header views left out of the count.
        assertEquals(3, grid.getAdapter().getCount() - grid.getHeaderViewCount());
        assertEquals(newer, item(0).id);
        // bob's avatar, still loading in this row, does not land on alice's post
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of main-looper time, the first row's avatar must be a bitmap 64 pixels
        // wide.
        Object avatar = ((ImageView) firstCell().findViewById(R.id.home_post_cell_profile)).getDrawable();
        assertEquals(64, ((BitmapDrawable) avatar).getBitmap().getWidth());
    }

    @Test
    public void cachedFeedIsWrittenAfterALoadAndShownWhenOffline() throws Exception {
        int alice = TestHelper.register("alice");
        int id = post(alice, "", 2);
        start("alice", 1);
        // The cache file is named per user, from a fixed prefix plus the username.
        final File cache = new File(tabs.getFilesDir(), "homefeed_v1_alice");
        // Polls until the cache holds a one-element list. A missing or half-written file throws
        // and counts as not yet.
        TestHelper.waitFor(() -> {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
                return ((List<?>) in.readObject()).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // With ApiUri pointing where no request succeeds, the relaunched feed can only come from
        // the cache file.
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        // Rebuilt directly rather than through start, and waitPosts below uses the new grid.
        tabs = Robolectric.buildActivity(MainTabFragmentActivity.class).setup().get();
        grid = (HeaderGridView) tabs.findViewById(R.id.home_post_grid_view);
        waitPosts(1);
        assertEquals(id, item(0).id);
        assertEquals("alice", item(0).user.username);
        assertEquals(1, item(0).mediaList.size());
    }

    @Test
    public void likeByButtonAndUnlikeByDoubleTapStayAfterRefresh() throws Exception {
        int alice = TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        TestHelper.api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        int id = post(bob, "", 1);
        start("alice", 1);

        // The like button raises the count at once, before any reload.
        firstCell().findViewById(R.id.home_post_cell_like).performClick();
        assertEquals("1", text(firstCell(), R.id.home_post_cell_like_count));
        // After a reload the liked state and the count still hold, and the server lists one liker.
        refresh();
        assertTrue(item(0).liked);
        assertEquals("1", text(firstCell(), R.id.home_post_cell_like_count));
        assertEquals(1, likes(id));

        // Two down/up pairs 100 ms apart form a double tap on the image, which here undoes the
        // like.
        View image = firstCell().findViewById(R.id.home_post_cell_image_view);
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN);
        touch(image, t + 50, MotionEvent.ACTION_UP);
        touch(image, t + 100, MotionEvent.ACTION_DOWN);
        touch(image, t + 150, MotionEvent.ACTION_UP);
        assertFalse(item(0).liked);
        // With no likes the count view is not visible, so text() returns "".
        assertEquals("", text(firstCell(), R.id.home_post_cell_like_count));
        refresh();
        assertFalse(item(0).liked);
        assertEquals(0, item(0).likeCount);
        assertEquals(0, likes(id));
    }

    @Test
    public void likersListShowsWhoLikedThePost() throws Exception {
        int alice = TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        int carol = TestHelper.register("carol");
        TestHelper.api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        int id = post(bob, "", 1);
        TestHelper.api("like_media", "userid", carol, "media_id", id);
        start("alice", 1);

        // The liker link opens UserViewActivity, which fills its list with the post's likers
        // asynchronously.
        firstCell().findViewById(R.id.home_post_cell_view_liker).performClick();
        UserViewActivity likers = TestHelper.next(tabs, UserViewActivity.class);
        final ListView list = (ListView) likers.findViewById(R.id.user_view_table);
        TestHelper.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("carol", ((UserProfile) list.getAdapter().getItem(0)).username);
        // The title is read through the decor view, so it is found anywhere in the window.
        assertEquals(likers.getString(R.string.liker_view_title), text(likers.getWindow().getDecorView(), R.id.user_view_title));
    }

    @Test
    public void emptyFeedRecommendsUsersToFollowFromTheHeader() throws Exception {
        TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        TestHelper.register("carol");
        post(bob, "", 1);
        // alice follows no one, so the feed is empty and the header offers users to follow.
        start("alice", 0);
        // Recommendations arrive asynchronously; the first row's name is polled until it is
        // filled.
        TestHelper.waitFor(() -> !text(tabs.getWindow().getDecorView(), R.id.user_recomment_r0_displayname).isEmpty());
        assertEquals("bob", text(grid, R.id.user_recomment_r0_displayname));
        assertEquals("carol", text(grid, R.id.user_recomment_r1_displayname));
        // Only two other users exist, so no third recommendation row is present.
        assertNull(grid.findViewById(R.id.recommend_user_view_r2));

        Button follow = (Button) grid.findViewById(R.id.user_recommend_r0_follow);
        // Following from the header flips the button to the unfollow text and reloads the feed
        // with bob's post.
        follow.performClick();
        assertEquals(tabs.getString(R.string.unfollow), follow.getText().toString());
        waitPosts(1);
        assertEquals(bob, item(0).user.userid);

        // Closing the panel removes the header. item() still finds bob's post because it offsets
        // by the current header count, now 0.
        grid.findViewById(R.id.user_recommend_close).performClick();
        assertEquals(0, grid.getHeaderViewCount());
        assertEquals(bob, item(0).user.userid);
    }

    @Test
    public void followFromProfileAndFromViewAllReloadTheFeed() throws Exception {
        TestHelper.register("alice");
        post(TestHelper.register("bob"), "", 1);
        post(TestHelper.register("carol"), "", 1);
        start("alice", 0);
        TestHelper.waitFor(() -> !text(tabs.getWindow().getDecorView(), R.id.user_recomment_r0_displayname).isEmpty());

        // Tapping the first recommended row opens that user's profile.
        grid.findViewById(R.id.recommend_user_view_r0).performClick();
        ProfileViewActivity profile = TestHelper.next(tabs, ProfileViewActivity.class);
        // Waits until the profile has loaded its follower count before following.
        TestHelper.waitFor(() -> ((TextView) profile.findViewById(R.id.profile_view_header_follower)).length() > 0);
        profile.findViewById(R.id.profile_view_header_follow).performClick();
        TestHelper.waitFor(() -> profile.getString(R.string.follow_success).equals(ShadowToast.getTextOfLatestToast()));
        profile.onBackPressed();
        // Back on the tab screen, the header row shows the new follow state and the feed reloads
        // to one post.
        TestHelper.back(tabs, profile);
        assertEquals(tabs.getString(R.string.unfollow), text(grid, R.id.user_recommend_r0_follow));
        waitPosts(1);

        // "View all" lists users. Following the one at adapter position 1 from there reloads the
        // feed to two posts.
        grid.findViewById(R.id.user_recommend_viewall).performClick();
        UserViewActivity all = TestHelper.next(tabs, UserViewActivity.class);
        ListView list = (ListView) all.findViewById(R.id.user_view_table);
        list.getAdapter().getView(1, null, list).findViewById(R.id.user_view_cell_follow).performClick();
        all.onBackPressed();
        TestHelper.back(tabs, all);
        waitPosts(2);
    }

    @Test
    public void postOpensItsAuthorCommentsMoreDialogAndFullScreen() throws Exception {
        int alice = TestHelper.register("alice");
        int bob = TestHelper.register("bob");
        TestHelper.api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        int id = post(bob, "", 2);
        start("alice", 1);
        View cell = firstCell();

        // Tapping the author's avatar starts an activity whose "userid" extra is bob's id.
        cell.findViewById(R.id.home_post_cell_profile).performClick();
        assertEquals(bob, shadowOf(tabs).getNextStartedActivity().getIntExtra("userid", -1));

        cell.findViewById(R.id.home_post_cell_more).performClick();
        // Idling lets the dialog fragment's transaction run, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment more = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("more_popup_diaglog");
        assertEquals(id, ((Media) more.getArguments().getParcelable("media")).id);
        more.dismiss();

        // A single tap, with 400 ms of looper time after it, is taken as a tap, not half of a
        // double tap, and opens the full-screen photo view.
        View image = cell.findViewById(R.id.home_post_cell_image_view);
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN);
        touch(image, t + 50, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PhotoDetailViewActivity.class.getName(), detail.getComponent().getClassName());
        ArrayList<Media> photos = detail.getParcelableArrayListExtra("media_list");
        // The detail view gets all images of the post in "media_list", the post itself first.
        assertEquals(2, photos.size());
        assertEquals(id, photos.get(0).id);

        // A comment sent from CommentViewActivity raises the cell's count on return, and the
        // server ends up with one comment.
        cell.findViewById(R.id.home_post_cell_comment).performClick();
        CommentViewActivity comments = TestHelper.next(tabs, CommentViewActivity.class);
        ((EditText) comments.findViewById(R.id.comment_view_text_field)).setText("nice");
        comments.findViewById(R.id.comment_view_send).performClick();
        comments.onBackPressed();
        TestHelper.back(tabs, comments);
        assertEquals("1", text(firstCell(), R.id.home_post_cell_comment_count));
        TestHelper.waitFor(() -> TestHelper.api("get_media_comment", "userid", alice, "media_id", id)
                .getJSONArray("commenter").length() == 1);
    }

    @Test
    public void failedFollowFromTheHeaderShowsAnError() throws Exception {
        TestHelper.register("alice");
        TestHelper.register("bob");
        start("alice", 0);
        TestHelper.waitFor(() -> !text(tabs.getWindow().getDecorView(), R.id.user_recomment_r0_displayname).isEmpty());
        // The API is pointed where calls fail after the recommendations have loaded, so the follow
        // request fails and an error toast is shown.
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        grid.findViewById(R.id.user_recommend_r0_follow).performClick();
        TestHelper.waitFor(() -> tabs.getString(R.string.follow_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tabSwitchesLeaveOneWakeupReceiver() throws Exception {
        TestHelper.register("alice");
        start("alice", 0);
        // LocalBroadcastManager's private map from action to registered receivers, read by
        // reflection to count registrations.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(tabs), "mActions");
        // Leaving the home tab and coming back must not add another wakeup receiver.
        int receivers = actions.get(CONFIG.ApplicationWakeupNotification).size();
        TestHelper.tab(tabs, "tab_explore");
        TestHelper.tab(tabs, "tab_home");
        assertEquals(receivers, actions.get(CONFIG.ApplicationWakeupNotification).size());
        // The same check for the message tab and its InterMessageNotification receivers.
        TestHelper.tab(tabs, "tab_message");
        receivers = actions.get(CONFIG.InterMessageNotification).size();
        TestHelper.tab(tabs, "tab_home");
        TestHelper.tab(tabs, "tab_message");
        assertEquals(receivers, actions.get(CONFIG.InterMessageNotification).size());
    }

    /** Starts the app as the user and waits until the home feed holds n posts. */
    private void start(String username, int n) throws Exception {
        // Sets the tabs and grid fields that every other helper reads.
        tabs = TestHelper.startAs(username);
        grid = (HeaderGridView) tabs.findViewById(R.id.home_post_grid_view);
        waitPosts(n);
    }

    private void waitPosts(final int n) throws Exception {
        // Waits for exactly n posts, counted without the header views.
        TestHelper.waitFor(() -> grid.getAdapter().getCount() - grid.getHeaderViewCount() == n);
    }

    private TabHomeFragment home() {
        // The home fragment is found by its tab tag, as the tab host adds it.
        return (TabHomeFragment) tabs.getSupportFragmentManager().findFragmentByTag("tab_home");
    }

    private Media item(int position) {
        // Positions passed in count posts only; the header views before them are skipped.
        return (Media) grid.getAdapter().getItem(position + grid.getHeaderViewCount());
    }

    /** The on-screen cell of the first post. */
    private View firstCell() {
        // Idles first so that pending loads and layouts have reached the views.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes only on-screen children. With 1 header and the list at the top, the
        // first post is child 1 - 0 = 1.
        return grid.getChildAt(grid.getHeaderViewCount() - grid.getFirstVisiblePosition());
    }

    private String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Hidden views read as "", so counts that the app hides at zero compare as empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static void touch(View view, long time, int action) {
        // Each event uses its own time as the down time, at (10, 10) with no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, 10, 0));
    }

    /** Pulls to refresh as the swipe layout does, and waits until the feed has reloaded. */
    private void refresh() throws Exception {
        final SwipeRefreshLayout layout = (SwipeRefreshLayout) tabs.findViewById(R.id.home_grid_refresh_layout);
        // Set to true first so the wait below needs onRefresh to finish. Without it the wait could
        // pass at once.
        layout.setRefreshing(true);
        home().onRefresh();
        TestHelper.waitFor(() -> !layout.isRefreshing());
    }

    private static int likes(int mediaId) throws Exception {
        // Asks the server for the post's likers as the logged-in user and counts them.
        return TestHelper.api("get_media_like", "userid", Globals.USER.userid, "media_id", mediaId).getJSONArray("users").length();
    }
}
