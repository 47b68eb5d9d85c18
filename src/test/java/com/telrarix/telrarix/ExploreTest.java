/*
 * Robolectric tests of the explore tab, its photo and friend searches, and the #tag and @name
 * links in captions. Each test starts from TestHelper.reset(), creates users, posts and follows
 * through the server API helpers, and then drives the real activities and fragments reached from
 * startAs, tab and next. Because results come from the server asynchronously, assertions that
 * depend on loaded data sit inside waitFor, while state changed directly by a click is asserted at
 * once. The private helpers search the view tree, click caption links, reach SearchView's inner
 * buttons and run queued main-thread work.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.externals.EntityClickableSpan;
import com.telrarix.telrarix.externals.HeaderGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.telrarix.telrarix.TestHelper.api;
import static com.telrarix.telrarix.TestHelper.back;
import static com.telrarix.telrarix.TestHelper.next;
import static com.telrarix.telrarix.TestHelper.post;
import static com.telrarix.telrarix.TestHelper.register;
import static com.telrarix.telrarix.TestHelper.startAs;
import static com.telrarix.telrarix.TestHelper.tab;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Before
    public void setUp() throws Exception {
        // Clears state left by the previous test so that user ids and post counts start fresh.
        TestHelper.reset();
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the string, checking
     * the root itself; returns null when nothing matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView tv = find(((ViewGroup) v).getChildAt(i), text);
                if (tv != null) return tv;
            }
        }
        return null;
    }

    /** Taps the @name or #tag link in the caption shown by the activity. */
    private static void tapLink(final Activity activity, final String entity) throws Exception {
        // A one-element array lets the lambda store the view it finds, since lambdas can only
        // capture effectively final locals.
        final TextView[] caption = new TextView[1];
        waitFor(() -> (caption[0] = find(activity.getWindow().getDecorView(), entity)) != null);
        // The cast relies on the caption holding a Spanned with link spans; a plain string would
        // throw ClassCastException here.
        Spanned text = (Spanned) caption[0].getText();
        for (EntityClickableSpan span : text.getSpans(0, text.length(), EntityClickableSpan.class)) {
            // find() matches by contains, but the link must cover exactly the given text: in
            // "Sunset #beach with @carol", "#beach" picks the span over those six characters.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(entity)) {
                // The span's onClick is called directly, without a touch event, and only the first
                // matching span is clicked.
                span.onClick(caption[0]);
                return;
            }
        }
        throw new AssertionError("no link " + entity);
    }

    /**
     * Bob has 52 public posts by the time paging runs: 51 numbered photos plus "newest". The first
     * page holds 50, so a refresh keeps the count at 50 with "newest" first, and a page loaded at
     * the end adds the 2 oldest, giving 52 with "photo 0" last at position 51.
     */
    @Test
    public void discoverFeedShowsOthersPhotosRefreshesAndPages() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        for (int i = 0; i < 51; i++) post(bob, "photo " + i, 1);
        // neither shows in the discover feed: only others' public posts do
        post(alice, "mine", 1);
        post(bob, "for followers", 1, "access", "follower");
        final TabExploreFragment fragment = tab(startAs("alice"), "tab_explore");
        final HeaderGridView grid = (HeaderGridView) fragment.getView().findViewById(R.id.media_search_result_grid);
        waitFor(() -> grid.getCount() == 50);
        post(bob, "newest", 1);
        fragment.onRefresh();
        waitFor(() -> "newest".equals(((Media) grid.getItemAtPosition(0)).caption));
        assertEquals(50, grid.getCount());
        // scroll to the end, then fling up from the grid's right edge, beside the photos
        for (int i = 0; i < 50; i += 2) {
            // Moving two rows at a time with an idle after each lays the grid out step by step
            // until its end rows are on screen.
            grid.setSelection(i);
            idle();
        }
        long t = SystemClock.uptimeMillis();
        // DOWN at y 300, MOVE to 200 and UP at 50 within 20 ms make a fast upward drag, which the
        // grid reads as a fling.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 318, 300, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 318, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 318, 50, 0));
        waitFor(() -> grid.getCount() == 52);
        assertEquals("photo 0", ((Media) grid.getItemAtPosition(51)).caption);
    }

    /**
     * Bob's private "Sunset alone" never shows, so the feed has 2 items and the padded, lowercase
     * " sunset " matches only "Sunset at the beach". Opening search empties the grid and hides the
     * find-friends button. The first close click only clears the query; the second leaves search
     * and restores the 2-item feed and the button.
     */
    @Test
    public void searchPhotosByCaptionThenLeaveForTheFeed() throws Exception {
        register("alice");
        int bob = register("bob");
        post(bob, "Sunset at the beach", 1);
        post(bob, "City lights", 1);
        post(bob, "Sunset alone", 1, "access", "private");
        TabExploreFragment fragment = tab(startAs("alice"), "tab_explore");
        final HeaderGridView grid = (HeaderGridView) fragment.getView().findViewById(R.id.media_search_result_grid);
        View friendButton = fragment.getView().findViewById(R.id.explore_friend_search);
        SearchView search = (SearchView) fragment.getView().findViewById(R.id.media_search);
        waitFor(() -> grid.getCount() == 2);
        widget(search, "search_button").performClick();
        assertEquals(0, grid.getCount());
        assertEquals(View.INVISIBLE, friendButton.getVisibility());
        search.setQuery(" sunset ", true);
        waitFor(() -> grid.getCount() == 1);
        assertEquals("Sunset at the beach", ((Media) grid.getItemAtPosition(0)).caption);
        widget(search, "search_close_btn").performClick();
        assertEquals(0, search.getQuery().length());
        widget(search, "search_close_btn").performClick();
        assertEquals(2, grid.getCount());
        assertEquals(View.VISIBLE, friendButton.getVisibility());
    }

    /**
     * The progress view is checked right after each submit: a query of only spaces leaves it
     * hidden, while "zebra" shows it until the reply, which is empty.
     */
    @Test
    public void blankAndUnmatchedSearchesLeaveTheGridEmpty() throws Exception {
        register("alice");
        post(register("bob"), "Sunset at the beach", 1);
        MainTabFragmentActivity tabs = startAs("alice");
        tab(tabs, "tab_explore");
        // the tab's view is made anew on coming back, and the progress view moves to it
        tab(tabs, "tab_home");
        TabExploreFragment fragment = tab(tabs, "tab_explore");
        final HeaderGridView grid = (HeaderGridView) fragment.getView().findViewById(R.id.media_search_result_grid);
        SearchView search = (SearchView) fragment.getView().findViewById(R.id.media_search);
        // The progress view is read as the fragment root's second child, and only after returning
        // to the tab, because the view read on the first visit is no longer the one on screen.
        final View progress = ((ViewGroup) fragment.getView()).getChildAt(1);
        waitFor(() -> grid.getCount() == 1);
        widget(search, "search_button").performClick();
        search.setQuery("   ", true);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        search.setQuery("zebra", true);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(0, grid.getCount());
    }

    @Test
    public void leavingSearchBeforeAnyFeedLoadedLeavesTheGridEmpty() throws Exception {
        register("alice");
        MainTabFragmentActivity tabs = startAs("alice");
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        TabExploreFragment fragment = tab(tabs, "tab_explore");
        SearchView search = (SearchView) fragment.getView().findViewById(R.id.media_search);
        widget(search, "search_button").performClick();
        widget(search, "search_close_btn").performClick();
        // Runs the work queued by the close click before checking the button and the grid.
        idle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.explore_friend_search).getVisibility());
        assertEquals(0, ((HeaderGridView) fragment.getView().findViewById(R.id.media_search_result_grid)).getCount());
    }

    /**
     * Alice follows bob so his tagged post appears in her home feed. The tag link opens
     * SearchActivity with the query "beach", without the '#', and one result; the mention link,
     * tapped in the same home feed, opens carol's profile.
     */
    @Test
    public void tagAndMentionLinksFromTheHomeFeed() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        register("carol");
        post(bob, "Sunset #beach with @carol", 1);
        api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        MainTabFragmentActivity tabs = startAs("alice");
        tapLink(tabs, "#beach");
        SearchActivity search = next(tabs, SearchActivity.class);
        final HeaderGridView grid = (HeaderGridView) search.findViewById(R.id.search_activity_result_grid);
        waitFor(() -> grid.getCount() == 1);
        assertEquals("beach", ((SearchView) search.findViewById(R.id.search_activity_search)).getQuery().toString());
        tapLink(tabs, "@carol");
        assertProfileOf(next(tabs, ProfileViewActivity.class), "carol");
    }

    /**
     * The same links reached through bob's profile, opened from the first post cell in alice's
     * home feed, which exists only once the feed has loaded.
     */
    @Test
    public void tagAndMentionLinksFromAnotherUsersProfile() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        register("carol");
        post(bob, "Sunset #beach with @carol", 1);
        api("follow_user", "me", alice, "fromuser", alice, "touser", bob);
        final MainTabFragmentActivity tabs = startAs("alice");
        waitFor(() -> tabs.findViewById(R.id.home_post_cell_profile) != null);
        tabs.findViewById(R.id.home_post_cell_profile).performClick();
        ProfileViewActivity profile = next(tabs, ProfileViewActivity.class);
        tapLink(profile, "@carol");
        assertProfileOf(next(profile, ProfileViewActivity.class), "carol");
        tapLink(profile, "#beach");
        SearchActivity search = next(profile, SearchActivity.class);
        final HeaderGridView grid = (HeaderGridView) search.findViewById(R.id.search_activity_result_grid);
        waitFor(() -> grid.getCount() == 1);
    }

    /**
     * Bob follows carol, so carol has 2 posts and 1 follower, and alice follows nobody, so her
     * followed mark starts hidden. The list first holds 2 users with carol at the top. Searching
     * "car" leaves one row, and following from the profile shows the mark on that row once the
     * search screen is back in front.
     */
    @Test
    public void findFriendsSearchOpenProfileFollowAndSeeTheMark() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        int carol = register("carol");
        post(carol, "one", 1);
        post(carol, "two", 1);
        api("follow_user", "me", bob, "fromuser", bob, "touser", carol);
        TabExploreFragment fragment = tab(startAs("alice"), "tab_explore");
        fragment.getView().findViewById(R.id.explore_friend_search).performClick();
        FriendSearchActivity friends = next(fragment.getActivity(), FriendSearchActivity.class);
        final ListView list = (ListView) friends.findViewById(R.id.friend_search_result_list);
        waitFor(() -> list.getCount() == 2);
        assertEquals("carol", ((UserProfile) list.getItemAtPosition(0)).username);
        SearchView search = (SearchView) friends.findViewById(R.id.friend_search_searchview);
        // Opening the search empties the suggestion list before any query is typed.
        widget(search, "search_button").performClick();
        assertEquals(0, list.getCount());
        search.setQuery("car", true);
        // getChildCount counts laid-out rows, which must exist before the row's views are read
        // below.
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("carol", text(row, R.id.friend_search_list_cell_displayname));
        assertTrue(text(row, R.id.friend_search_list_cell_post).startsWith("2"));
        assertTrue(text(row, R.id.friend_search_list_cell_follower).startsWith("1"));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.friend_search_list_cell_followed_indicator).getVisibility());
        list.performItemClick(row, 0, 0);
        final ProfileViewActivity profile = next(friends, ProfileViewActivity.class);
        assertProfileOf(profile, "carol");
        profile.findViewById(R.id.profile_view_header_follow).performClick();
        // Waits until the latest toast reads the follow success text.
        waitFor(() -> profile.getString(R.string.follow_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, api("get_following", "me", alice, "userid", alice).getJSONArray("users").length());
        // onBackPressed finishes the profile, and back() returns the test to the friend search
        // screen.
        profile.onBackPressed();
        back(friends, profile);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.friend_search_list_cell_followed_indicator).getVisibility());
        // As in the photo search, the first close click clears the query and the second leaves
        // search, restoring the 2 users.
        widget(search, "search_close_btn").performClick();
        widget(search, "search_close_btn").performClick();
        assertEquals(2, list.getCount());
    }

    /**
     * SearchView's inner views carry framework ids such as "search_button" and "search_close_btn",
     * so they are looked up by name in the "android" package.
     */
    private static View widget(SearchView search, String id) {
        return search.findViewById(search.getResources().getIdentifier(id, "id", "android"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The header handle reads "@" plus the username only once that user's profile has loaded.
     */
    private static void assertProfileOf(final ProfileViewActivity profile, final String username) throws Exception {
        waitFor(() -> text(profile.header, R.id.profile_view_header_handle).equals("@" + username));
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including those posted by the tasks
        // it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
