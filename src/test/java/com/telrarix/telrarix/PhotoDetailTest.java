/*
 * Drives the photo detail, comment, mention, forward, report and share screens end to end under
 * Robolectric, against StandInServer. Each test registers users and seeds follows, groups, posts
 * and comments through the server API. It then starts the app as one user through TestHelper and
 * walks the UI by clicks, taps and delivered activity results. Private helpers open a screen and
 * wait until its list or grid has loaded. feed and notifications set the tabs field, which the
 * screen-opening helpers and the back navigation rely on afterwards. Outcomes are checked in the
 * views and again by querying the server.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.CommentUser;
import com.telrarix.telrarix.externals.HeaderGridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import standin.StandInServer;

import static com.telrarix.telrarix.TestHelper.api;
import static com.telrarix.telrarix.TestHelper.assertToast;
import static com.telrarix.telrarix.TestHelper.back;
import static com.telrarix.telrarix.TestHelper.post;
import static com.telrarix.telrarix.TestHelper.register;
import static com.telrarix.telrarix.TestHelper.tab;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo detail, comments, mentions, forward, report and share, between users of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {
    /**
     * The running tab activity of the current test, set by feed and notifications; TestHelper.next
     * and back read it, so one of those two must run before detailFromFeed, commentsFromFeed or
     * any back navigation.
     */
    private MainTabFragmentActivity tabs;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from TestHelper's reset state.
        TestHelper.reset();
    }

    /**
     * Makes user from follow user to; the acting user ("me") and "fromuser" are both from, and the
     * call goes through the same api helper as every other server request here.
     */
    private static void follow(int from, int to) throws Exception {
        api("follow_user", "me", from, "fromuser", from, "touser", to);
    }

    /** The number of comments the server holds on the photo, as seen by the app's user. */
    private static int comments(int mediaId) throws Exception {
        // Counts the entries of the "commenter" array that the server returns, so it reflects only
        // what the server has stored, not rows still pending in the app's list.
        return api("get_media_comment", "userid", Globals.USER.userid, "media_id", mediaId).getJSONArray("commenter").length();
    }

    /** Starts the app as the user and returns the first post cell of the home feed. */
    private View feed(String name) throws Exception {
        tabs = TestHelper.startAs(name);
        final HeaderGridView grid = (HeaderGridView) tabs.findViewById(R.id.home_post_grid_view);
        // The grid's first children are header views, so the wait ends only once at least one post
        // cell has been laid out after them.
        waitFor(() -> grid.getChildCount() > grid.getHeaderViewCount());
        // The child at index getHeaderViewCount() is the first post cell; with one header that is
        // index 1, the index the comment tests use later to reread the cell.
        return grid.getChildAt(grid.getHeaderViewCount());
    }

    private static void tap(View view) {
        // Both events share the same down time, and the up comes 50 ms after the down at the same
        // point (10, 10), which the view sees as a short tap rather than a long press or a drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper by 500 ms so any handlers the touch posted with a delay run
        // before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private PhotoDetailViewActivity detailFromFeed(String name) throws Exception {
        // The tap on the cell's image, not a click on the cell, is what opens the detail screen.
        tap(feed(name).findViewById(R.id.home_post_cell_image_view));
        return TestHelper.next(tabs, PhotoDetailViewActivity.class);
    }

    private CommentViewActivity commentsFromFeed(String name, int count) throws Exception {
        feed(name).findViewById(R.id.home_post_cell_comment).performClick();
        CommentViewActivity c = TestHelper.next(tabs, CommentViewActivity.class);
        final ListView list = (ListView) c.findViewById(R.id.comment_view_table);
        // Waits until the adapter holds count comments and the list has also laid out that many
        // rows, so callers can use getChildAt on every comment.
        waitFor(() -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        return c;
    }

    /** Starts the app as the user and shows the notification list of the messages tab. */
    private ListView notifications(String name, int rows) throws Exception {
        tabs = TestHelper.startAs(name);
        TabMessageFragment f = tab(tabs, "tab_message");
        // Switches the messages tab to its comment notifications before the table is read.
        f.getView().findViewById(R.id.tab_message_comment).performClick();
        final ListView table = (ListView) f.getView().findViewById(R.id.tab_message_message_table);
        // Ends only once exactly rows cells are on screen; callers pass the number of
        // notifications they expect the user to have.
        waitFor(() -> table.getChildCount() == rows);
        return table;
    }

    private static void group(int owner, int member) throws Exception {
        // Calls the server handler directly rather than through api; userlist is a string that
        // holds the single member id, and the empty map is passed as the handler's second
        // argument.
        StandInServer.handle(new JSONObject().put("command", "create_group").put("userid", owner)
                .put("displayname", "team").put("userlist", "" + member), new HashMap<>());
    }

    private static DialogFragment more(FragmentActivity a) {
        // Idles the main looper first so a pending fragment transaction has committed; the lookup
        // returns null when no dialog with that tag is attached, as the report and share tests
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("more_popup_diaglog");
    }

    /** Turns the device; the photo detail screen handles the change itself. */
    private static void turn(Activity a, String orientation) {
        // The "+" adds the orientation to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        // The activity is told of the change directly and is not recreated, so views the test
        // fetched before turning stay valid afterwards.
        a.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(ViewPager pager, int page) {
        // false jumps without a smooth scroll; the idle that follows lets the page-change handling
        // and layout run.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoDetailFromFeedPagesTogglesControlsAndLikes() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        // Two images, so the detail screen starts on page "1/2".
        final int id = post(alice, "hello", 2);
        PhotoDetailViewActivity detail = detailFromFeed("bob");
        assertEquals("1/2", text(detail, R.id.photo_detail_page_num));
        assertEquals("hello", text(detail, R.id.photo_detail_caption));
        assertEquals("alice", text(detail, R.id.photo_detail_view_displayname));

        ViewPager pager = (ViewPager) detail.findViewById(R.id.photo_detail_view_grid);
        // Each page is found by its position as a tag; the tap goes to the image inside page 0.
        View page = pager.findViewWithTag(0).findViewById(R.id.photo_edit_cell_imageview);
        // The first tap hides the controls, caption included, and the second shows them again.
        tap(page);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.photo_detail_caption).getVisibility());
        tap(page);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.photo_detail_caption).getVisibility());

        detail.findViewById(R.id.photo_detail_like).performClick();
        // The count updates on screen straight away, while the server's liked flag becomes 1 only
        // after the request completes, hence the wait that follows.
        assertEquals("1" + detail.getString(R.string.like_after_number), text(detail, R.id.photo_detail_like_count));
        waitFor(() -> api("onemedia", "me", bob, "media_id", id).getJSONObject("media").getInt("liked") == 1);

        show(pager, 1);
        assertEquals("2/2", text(detail, R.id.photo_detail_page_num));

        // in landscape the like count stays hidden with the controls; back in portrait it shows again
        View likes = detail.findViewById(R.id.photo_detail_like_small);
        turn(detail, "land");
        // Turning while on page 1 and then moving to page 0 shows that a page shown in landscape
        // keeps the count hidden.
        show(pager, 0);
        assertEquals(View.INVISIBLE, likes.getVisibility());
        turn(detail, "port");
        // The pager is already on page 0 here, so it moves to page 1 and back to make page 0
        // selected again.
        show(pager, 1);
        show(pager, 0);
        assertEquals(View.VISIBLE, likes.getVisibility());
    }

    @Test
    public void commentByButtonKeyboardAndReplyCountReturnsToFeed() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        final int id = post(alice, "hello", 1);
        // Seeds one comment by alice, so bob's comment list opens with exactly one row.
        api("comment_media", "userid", alice, "media_id", id, "comment", "first");
        CommentViewActivity c = commentsFromFeed("bob", 1);
        ListView list = (ListView) c.findViewById(R.id.comment_view_table);
        EditText field = (EditText) c.findViewById(R.id.comment_view_text_field);

        list.getChildAt(0).findViewById(R.id.comment_view_cell_reply).performClick();
        // Reply fills the field with "@" plus the commenter's display name and a trailing space.
        assertEquals("@alice ", field.getText().toString());
        field.append("thanks");
        c.findViewById(R.id.comment_view_send).performClick();
        // The field is cleared as soon as the send is clicked, before the server has answered.
        assertEquals("", field.getText().toString());
        // The new row gets a positive id once the server has stored it; waiting for it keeps the
        // two sends in order on the server, so index 2 read back below is "by key".
        waitFor(() -> ((CommentUser) list.getAdapter().getItem(1)).id > 0);
        field.setText("by key");
        // Masking the IME options with IME_MASK_ACTION gives the field's configured action id, so
        // this acts as a press of the keyboard's action key.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // Three rows: alice's first comment, bob's reply and the keyboard-sent comment, all
        // counted before the last send has reached the server.
        assertEquals(3, list.getAdapter().getCount());
        // the list redraws: my first comment keeps its delete button
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.comment_view_cell_delete).getVisibility());
        waitFor(() -> comments(id) == 3);
        JSONObject last = api("get_media_comment", "userid", bob, "media_id", id).getJSONArray("commenter").getJSONObject(2);
        assertEquals("by key", last.getString("comment"));

        c.onBackPressed();
        // Closes the comment screen and returns to the feed, where the cell's count must now read
        // 3: one seeded comment plus the two sent.
        back(tabs, c);
        View cell = ((HeaderGridView) tabs.findViewById(R.id.home_post_grid_view)).getChildAt(1);
        assertEquals("3", ((TextView) cell.findViewById(R.id.home_post_cell_comment_count)).getText().toString());
    }

    @Test
    public void mentionPicksAContactAndNotifiesThem() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        int carol = register("carol");
        follow(bob, alice);
        follow(bob, carol);
        final int id = post(alice, "hello", 2);
        api("comment_media", "userid", alice, "media_id", id, "comment", "first");
        CommentViewActivity c = commentsFromFeed("bob", 1);
        EditText field = (EditText) c.findViewById(R.id.comment_view_text_field);
        field.setText("hi @");
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        // backing out of the picker with no result intent adds nothing
        shadowOf(c).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("hi @", field.getText().toString());
        UserSelectionActivity picker = Robolectric.buildActivity(UserSelectionActivity.class, pick).setup().get();
        final ListView users = (ListView) picker.findViewById(R.id.user_selection_contact_table);
        waitFor(() -> users.getChildCount() == 2);
        users.performItemClick(users.getChildAt(1), 1, 1);
        shadowOf(c).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("hi @carol ", field.getText().toString());
        c.findViewById(R.id.comment_view_send).performClick();
        waitFor(() -> comments(id) == 2);

        ListView table = notifications("carol", 2);
        assertTrue(((TextView) table.getChildAt(0).findViewById(R.id.message_cell_message_text)).getText().toString().contains("hi @carol"));

        // the notification's photo opens by its media_id
        table.getChildAt(0).findViewById(R.id.message_cell_imageview).performClick();
        final PhotoDetailViewActivity detail = TestHelper.next(tabs, PhotoDetailViewActivity.class);
        waitFor(() -> text(detail, R.id.photo_detail_view_displayname).equals("alice"));
        assertEquals(id, detail.getIntent().getIntExtra("media_id", -1));
        assertEquals("hello", text(detail, R.id.photo_detail_caption));
        assertEquals("1/2", text(detail, R.id.photo_detail_page_num));
    }

    @Test
    public void deleteOwnCommentOnly() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        final int id = post(alice, "hello", 1);
        api("comment_media", "userid", alice, "media_id", id, "comment", "hers");
        api("comment_media", "userid", bob, "media_id", id, "comment", "mine");
        CommentViewActivity c = commentsFromFeed("bob", 2);
        ListView list = (ListView) c.findViewById(R.id.comment_view_table);
        // Row 0 is alice's comment and row 1 is bob's; only the viewer's own comment shows a
        // delete button.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.comment_view_cell_delete).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.comment_view_cell_delete).getVisibility());

        list.getChildAt(1).findViewById(R.id.comment_view_cell_delete).performClick();
        // The row leaves the list at once, before the server has deleted it.
        assertEquals(1, list.getAdapter().getCount());
        // the screen counts the delete once its task has ended
        waitFor(() -> comments(id) == 1 && (int) ReflectionHelpers.getField(c, "commentDeltaCount") == -1);
        c.onBackPressed();
        back(tabs, c);
        View cell = ((HeaderGridView) tabs.findViewById(R.id.home_post_grid_view)).getChildAt(1);
        // Two seeded comments minus the one deleted leaves the cell showing 1.
        assertEquals("1", ((TextView) cell.findViewById(R.id.home_post_cell_comment_count)).getText().toString());
    }

    @Test
    public void forwardToContactAndGroupWithMessage() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        final int carol = register("carol");
        final int dave = register("dave");
        follow(bob, alice);
        follow(bob, carol);
        // Bob's contacts are alice and carol, who he follows, plus the group with dave, so the
        // forward list has three rows.
        group(bob, dave);
        final int id = post(alice, "hello", 1);
        feed("bob").findViewById(R.id.home_post_cell_forward).performClick();
        PhotoForwardActivity forward = TestHelper.next(tabs, PhotoForwardActivity.class);
        final ListView list = (ListView) forward.findViewById(R.id.photo_forward_contact_table);
        waitFor(() -> list.getChildCount() == 3);

        // Forwarding with nothing selected only shows the empty-selection toast.
        forward.forwardPhoto(null);
        assertToast(R.string.select_user_empty_error);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Carol and dave both receive the message below, so the rows at positions 0 and 2 are
        // carol and the group.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ((EditText) forward.findViewById(R.id.photo_forward_message)).setText(" look ");
        forward.forwardPhoto(null);
        waitFor(forward::isFinishing);
        for (int to : new int[]{carol, dave}) {
            JSONObject m = api("get_message", "userid", to).getJSONArray("message").getJSONObject(0);
            // The message " look " arrives as "look", with its surrounding spaces removed.
            assertEquals("look", m.getString("comment"));
            // Each forwarded message carries the photo's media_id in its thread info.
            assertEquals(id, m.getJSONObject("threadinfo").getJSONObject("thread").getInt("media_id"));
        }
    }

    @Test
    public void forwardToAGroupAlone() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        final int dave = register("dave");
        follow(bob, alice);
        group(bob, dave);
        post(alice, "hello", 1);
        feed("bob").findViewById(R.id.home_post_cell_forward).performClick();
        PhotoForwardActivity forward = TestHelper.next(tabs, PhotoForwardActivity.class);
        final ListView list = (ListView) forward.findViewById(R.id.photo_forward_contact_table);
        // Two rows here, alice and the group; picking row 0 gives dave exactly one message, so row
        // 0 is the group.
        waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        forward.forwardPhoto(null);
        waitFor(forward::isFinishing);
        assertEquals(1, api("get_message", "userid", dave).getJSONArray("message").length());
    }

    @Test
    public void reportFromPhotoDetailMore() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        int id = post(alice, "hello", 1);
        PhotoDetailViewActivity detail = detailFromFeed("bob");
        detail.findViewById(R.id.photo_detail_more).performClick();
        more(detail).getView().findViewById(R.id.post_more_popup_report_row).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        ReportPhotoActivity report = Robolectric.buildActivity(ReportPhotoActivity.class, intent).setup().get();
        // The third category row is recorded by the server as category 2, as the expected report
        // text shows.
        report.findViewById(R.id.report_photo_cat_3_row).performClick();
        waitFor(report::isFinishing);
        assertToast(R.string.report_success);
        assertEquals("media " + id + " reported by user " + bob + ", category 2", StandInServer.reports.get(0));
        // Delivering RESULT_OK back to the detail screen leaves no more dialog attached.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertNull(more(detail));
    }

    @Test
    public void shareDownloadsThePostIntoTheCacheForTheChooser() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        post(alice, "hello", 2);
        View cell = feed("bob");
        cell.findViewById(R.id.home_post_cell_more).performClick();
        more(tabs).getView().findViewById(R.id.post_more_popup_share_row).performClick();
        final Intent[] chooser = new Intent[1];
        // The download and the chooser start asynchronously, so this polls until a started
        // activity appears and keeps it.
        waitFor(() -> (chooser[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One URI per image of the two-image post, served through the app's file provider
        // authority.
        assertEquals(2, uris.size());
        assertEquals("com.telrarix.fileprovider", uris.get(0).getAuthority());
        File[] files = new File(tabs.getCacheDir(), "download").listFiles();
        // Both images were written to the "download" folder of the cache before the chooser was
        // started.
        assertEquals(2, files.length);
        assertTrue(files[0].length() > 0);

        // closed while its download runs, the dialog shares nothing when the download ends
        PausedExecutorService tasks = new PausedExecutorService();
        // From here on AsyncTask work waits in tasks until runAll, so the download cannot finish
        // before the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        cell.findViewById(R.id.home_post_cell_more).performClick();
        more(tabs).getView().findViewById(R.id.post_more_popup_share_row).performClick();
        more(tabs).getDialog().cancel();
        assertNull(more(tabs));
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // No chooser is started, since the download ends only after its dialog has gone.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void commentSentWhileADeleteRunsKeepsItsIdAndFailuresAreTold() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        final int id = post(alice, "hello", 1);
        api("comment_media", "userid", bob, "media_id", id, "comment", "mine");
        CommentViewActivity c = commentsFromFeed("bob", 1);
        ListView list = (ListView) c.findViewById(R.id.comment_view_table);
        EditText field = (EditText) c.findViewById(R.id.comment_view_text_field);
        field.setText("new");
        c.findViewById(R.id.comment_view_send).performClick();
        // Deletes the seeded comment while the send of "new" may still be running.
        list.getChildAt(0).findViewById(R.id.comment_view_cell_delete).performClick();
        // Ends when the server holds only "new" and the list's remaining row has received its
        // server id, showing the send's result was applied to the right row after the delete.
        waitFor(() -> comments(id) == 1 && ((CommentUser) list.getAdapter().getItem(0)).id > 0);

        // Points every later API call at an address the test expects to fail, so the next send and
        // delete both report errors.
        CONFIG.ApiUri = "http://127.0.0.1:1/ios/";
        field.setText("lost");
        c.findViewById(R.id.comment_view_send).performClick();
        // The failed comment's row is removed again, leaving only "new".
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertToast(R.string.comment_error);
        list.getChildAt(0).findViewById(R.id.comment_view_cell_delete).performClick();
        // The failing delete is shown by its own toast; the comment stays on the server.
        waitFor(() -> c.getString(R.string.comment_delete_error).equals(ShadowToast.getTextOfLatestToast()));
        c.onBackPressed();
        back(tabs, c);
        View cell = ((HeaderGridView) tabs.findViewById(R.id.home_post_grid_view)).getChildAt(1);
        // One seeded comment plus "new" minus the deleted "mine" leaves the count at 1; the failed
        // send and delete change nothing.
        assertEquals("1", ((TextView) cell.findViewById(R.id.home_post_cell_comment_count)).getText().toString());
    }

    @Test
    public void overLongCommentIsRefusedAndEmptyIgnored() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        follow(bob, alice);
        int id = post(alice, "hello", 1);
        api("comment_media", "userid", alice, "media_id", id, "comment", "first");
        CommentViewActivity c = commentsFromFeed("bob", 1);
        EditText field = (EditText) c.findViewById(R.id.comment_view_text_field);
        // Builds a 256-character string of one accented letter, which the screen refuses with the
        // over-length toast.
        field.setText(new String(new char[256]).replace("\0", "\u00e9"));
        c.findViewById(R.id.comment_view_send).performClick();
        assertToast(R.string.message_exceed_max_error);
        // A comment of spaces only adds no row and sends nothing, so both the list and the server
        // still hold one comment.
        field.setText("   ");
        c.findViewById(R.id.comment_view_send).performClick();
        assertEquals(1, ((ListView) c.findViewById(R.id.comment_view_table)).getAdapter().getCount());
        assertEquals(1, comments(id));
    }

    @Test
    public void deletedPhotoShowsNotExistError() throws Exception {
        int alice = register("alice");
        int bob = register("bob");
        int id = post(alice, "hello", 1);
        // Bob's comment on alice's photo gives alice exactly one notification row.
        api("comment_media", "userid", bob, "media_id", id, "comment", "nice");
        ListView table = notifications("alice", 1);
        // The photo is deleted after the notification list has loaded, so the tap opens a media_id
        // the server no longer has.
        api("delete_media", "userid", alice, "media_id", id);
        table.getChildAt(0).findViewById(R.id.message_cell_imageview).performClick();
        PhotoDetailViewActivity detail = TestHelper.next(tabs, PhotoDetailViewActivity.class);
        waitFor(() -> tabs.getString(R.string.media_not_exist_error).equals(ShadowToast.getTextOfLatestToast()));
        // the empty screen turns with its counts hidden
        turn(detail, "land");
        // Even with no photo loaded, the small like count is hidden in landscape.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.photo_detail_like_small).getVisibility());
    }
}
