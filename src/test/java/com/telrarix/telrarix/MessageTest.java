/*
 * Robolectric tests of the Message tab, the chat screen, photo sending in chats and live messages
 * over the websocket. Users, follows, likes and messages are set up through TestHelper.api, and
 * groups through direct StandInServer.handle calls, before the app is started as "alice". Results
 * load asynchronously, so checks poll with waitFor on the tab's list rows, badges, ChatActivity's
 * adapter or server queries. The private helpers share no state. say, sayInGroup and thread write
 * and read messages on the server; table, row, cell and badge read the tab's views; openChat,
 * loaded and send drive a chat; waitForSocket polls both ends of the websocket.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.UserMessage;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.GalleryStandIn;
import standin.StandInServer;

import static com.telrarix.telrarix.TestHelper.api;
import static com.telrarix.telrarix.TestHelper.assertToast;
import static com.telrarix.telrarix.TestHelper.jpeg;
import static com.telrarix.telrarix.TestHelper.post;
import static com.telrarix.telrarix.TestHelper.tab;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Message tab, chats, photos in chats and live messages, between two users. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Before
    public void setUp() throws Exception {
        // Every test registers "alice" and the other users again, so the server side is reset
        // first.
        TestHelper.reset();
        // the websocket's message cache and the open chat live as long as the process; a new start has none
        Globals.cached_messages.clear();
        Globals.cache_message_count = 0;
        // currentChatMessage is a private static field of TabMessageFragment, so it is cleared by
        // reflection with a null target.
        Field chat = TabMessageFragment.class.getDeclaredField("currentChatMessage");
        chat.setAccessible(true);
        chat.set(null, null);
    }

    @Test
    public void inboxListsChatsAndNotificationsAndMarksNotificationsRead() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        int photo = post(a, "", 1), bobs = post(b, "", 1);
        // bob follows alice, likes and comments on her photo, mentions "@alice" on his own post,
        // and writes to her both directly and in a group.
        api("follow_user", "me", b, "fromuser", b, "touser", a);
        api("like_media", "userid", b, "media_id", photo);
        api("comment_media", "userid", b, "media_id", photo, "comment", "nice");
        api("comment_media", "userid", b, "media_id", bobs, "comment", "look @alice");
        say(b, a, "hi alice");
        sayInGroup(b, a, "hi team");
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        final TabMessageFragment f = tab(tabs, "tab_message");
        final ListView table = table(f);
        // Two conversations: the group at row 0 and the direct chat at row 1.
        waitFor(() -> table.getCount() == 2 && row(table, 1).comment.equals("hi alice"));
        assertEquals("team", row(table, 0).group.displayName);
        // Tab badge 6 = 2 unread chats + 4 notifications (mention, comment, like, follow).
        assertEquals("6", ((TextView) tabs.findViewById(R.id.tab_message_badge)).getText().toString());
        assertEquals("2", badge(f, R.id.tab_message_message).getText().toString());
        assertEquals("4", badge(f, R.id.tab_message_comment).getText().toString());
        // The group row is unread, so its read indicator shows.
        assertEquals(View.VISIBLE, cell(table, 0).findViewById(R.id.message_cell_read_indicator).getVisibility());

        // the comment tab (mention, comment, like, follow) marks its notifications read after five seconds
        f.getView().findViewById(R.id.tab_message_comment).performClick();
        // The comment sub-tab lists the 4 notifications, the mention first.
        assertEquals(UserMessage.MessageType.MediaMention, row(table, 0).type);
        assertEquals(4, table.getCount());
        // First waits for the server's unread count to start dropping, then for both it and
        // Globals to reach 0.
        waitFor(() -> api("get_message", "userid", a).getInt("unreadcomment") < 4);
        waitFor(() -> api("get_message", "userid", a).getInt("unreadcomment") == 0 && Globals.unreadCommentCount == 0);
        assertEquals(View.GONE, badge(f, R.id.tab_message_comment).getVisibility());
        // After that, the tab badge counts only the 2 unread chats.
        assertEquals("2", ((TextView) tabs.findViewById(R.id.tab_message_badge)).getText().toString());

        // pull to refresh, then the cache holds the new list
        say(b, a, "second");
        // Switches back to the chats sub-tab so that the refresh reloads conversations.
        f.getView().findViewById(R.id.tab_message_message).performClick();
        f.onRefresh();
        waitFor(() -> row(table, 0).comment.equals("second"));
        // The cache file is named per user. It is polled until its first deserialized row is the
        // new message.
        final File cache = new File(tabs.getFilesDir(), "messagefeed_v1_alice");
        waitFor(() -> cache.exists() && ((List<UserMessage>) new ObjectInputStream(new FileInputStream(cache)).readObject())
                .get(0).comment.equals("second"));
    }

    @Test
    public void longPressMarksReadOrDeletes() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob"), c = TestHelper.register("carol");
        say(b, a, "from bob");
        say(c, a, "from carol");
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        TabMessageFragment f = tab(tabs, "tab_message");
        final ListView table = table(f);
        // carol wrote last, so her chat is row 0.
        waitFor(() -> table.getCount() == 2 && row(table, 0).comment.equals("from carol"));

        // "Read" in the long-press dialog marks carol's chat read, which drops the unread count
        // from 2 to 1 on the server and in Globals.
        longPress(tabs, table, 0).findViewById(R.id.message_action_popup_read_row).performClick();
        waitFor(() -> api("get_message", "userid", a).getInt("unreadmessage") == 1 && Globals.unreadDirectCount == 1);
        assertTrue(row(table, 0).read);

        // Deleting bob's chat removes the row at once. The server then holds one message, and no
        // unread chat is left.
        longPress(tabs, table, 1).findViewById(R.id.message_action_popup_delete_row).performClick();
        assertEquals(1, table.getCount());
        waitFor(() -> api("get_message", "userid", a).getJSONArray("message").length() == 1 && Globals.unreadDirectCount == 0);
    }

    @Test
    public void startConversationAndSeeRepliesLive() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        // alice follows only bob, so the contact picker will list one entry.
        api("follow_user", "me", a, "fromuser", a, "touser", b);
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        TabMessageFragment f = tab(tabs, "tab_message");
        f.getView().findViewById(R.id.tab_message_write_message).performClick();
        // a picker that ends with no result intent starts nothing
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The second try hands the picker's intent to a directly built ShareContactActivity. Its
        // result, with bob picked, is passed back to the tab screen.
        f.getView().findViewById(R.id.tab_message_write_message).performClick();
        Intent pick = shadowOf(tabs).getNextStartedActivity();
        ShareContactActivity contacts = Robolectric.buildActivity(ShareContactActivity.class, pick).setup().get();
        final ListView list = (ListView) contacts.findViewById(R.id.photo_share_contact_table);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        // That result opens a chat titled with bob's name.
        ChatActivity chat = TestHelper.next(tabs, ChatActivity.class);
        assertEquals("bob", ((TextView) chat.findViewById(R.id.chat_activity_title)).getText().toString());
        waitFor(() -> loaded(chat));

        send(chat, "hello bob");
        // The message reaches bob's side of the thread on the server.
        waitFor(() -> thread(b, a).length() == 1 && thread(b, a).getJSONObject(0).getString("text").equals("hello bob"));

        // bob answers; it shows at once in the open chat and in the list
        waitForSocket(a);
        say(b, a, "hi alice");
        final ChatMessageTableAdapter adapter = (ChatMessageTableAdapter)
                ((ListView) chat.findViewById(R.id.chat_activity_message_table)).getAdapter();
        // bob's reply is appended after alice's message in the open chat.
        waitFor(() -> adapter.getCount() == 2 && adapter.getThread(1).message.equals("hi alice"));
        assertEquals("hello bob", adapter.getThread(0).message);
        final ListView table = table(f);
        // The chat list also shows the reply, as unread.
        assertEquals("hi alice", row(table, 0).comment);
        assertFalse(row(table, 0).read);
        // a group message meanwhile reaches the list only
        sayInGroup(b, a, "hi team");
        waitFor(() -> table.getCount() == 2 && row(table, 0).comment.equals("hi team"));
        // The open chat with bob gains no row from the group message.
        assertEquals(2, adapter.getCount());
        // Delivers a result for the chat's intent back to the tab screen.
        shadowOf(tabs).receiveResult(chat.getIntent(), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void emptyOrTooLongMessageIsNotSent() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        say(b, a, "hi");
        ChatActivity chat = openChat(TestHelper.startAs("alice"));
        // Opening the chat makes the server's unread message count 0; this is waited for before
        // sending.
        waitFor(() -> api("get_message", "userid", a).getInt("unreadmessage") == 0);
        // Whitespace-only text counts as empty and is refused with a toast.
        send(chat, "   ");
        assertToast(R.string.empty_message_error);
        // 171 three-byte characters are 513 bytes
        send(chat, String.join("", Collections.nCopies(171, "\u20ac")));
        assertToast(R.string.message_exceed_max_error);
        // Only "ok" is sent, so bob's thread holds "hi" and "ok" and nothing from the refused
        // tries.
        send(chat, "ok");
        waitFor(() -> thread(b, a).length() == 2);
        assertEquals("ok", thread(b, a).getJSONObject(1).getString("text"));
    }

    @Test
    public void sendUpToThreePhotosInChat() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        say(b, a, "send pictures");
        // four photos in the gallery
        Robolectric.setupContentProvider(GalleryStandIn.class, MediaStore.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Each insert returns a new image URI, and a 40x30 JPEG is written to it.
        for (int i = 1; i <= 4; i++) {
            try (OutputStream out = cr.openOutputStream(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()))) {
                out.write(jpeg(40, 30));
            }
        }
        final ChatActivity chat = openChat(TestHelper.startAs("alice"));
        // With no text typed, tapping send starts a picker activity.
        chat.findViewById(R.id.chat_message_action_send).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        // Cancelling that picker first must not break the later result for the same intent.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_CANCELED, null);
        SendPhotoActivity picker = Robolectric.buildActivity(SendPhotoActivity.class, pick).setup().get();
        // Sending with nothing selected shows a toast.
        picker.sendMedia(null);
        assertToast(R.string.empty_photo_error);
        GridView grid = (GridView) picker.findViewById(R.id.send_photo_grid);
        // Selecting a fourth photo goes over the limit and shows a toast; the send carries three.
        for (int i = 0; i < 4; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        assertToast(R.string.photo_exceed_sendmax_error);
        picker.sendMedia(null);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // three placeholders, then the uploaded photos in both chats
        final ListView table = (ListView) chat.findViewById(R.id.chat_activity_message_table);
        final ChatMessageTableAdapter adapter = (ChatMessageTableAdapter) table.getAdapter();
        // Five rows in all. The three photos are at rows 2 to 4.
        assertEquals(5, adapter.getCount());
        // The last photo gets a server id once its upload is done.
        waitFor(() -> adapter.getThread(4).media.id > 0);
        JSONArray bobs = thread(b, a);
        // bob's thread: entry 0 is "send pictures" and entries 1 to 3 are the photos, so row i
        // pairs with entry i - 1.
        assertEquals(4, bobs.length());
        for (int i = 2; i < 5; i++) {
            assertEquals(bobs.getJSONObject(i - 1).getInt("media_id"), adapter.getThread(i).media.id);
            assertEquals(bobs.getJSONObject(i - 1).getString("media_url"), adapter.getThread(i).media.url);
        }
        // the local copies made for the upload are gone
        assertEquals(0, chat.getCacheDir().list((dir, name) -> name.startsWith("telrarix")).length);
        // drawn again, an uploaded photo is loaded from the server (Picasso waits 200 ms between batches)
        final ImageView image = (ImageView) adapter.getView(4, null, table).findViewById(R.id.chat_message_cell_imageview);
        waitFor(() -> {
            // Each poll moves the main looper 300 ms ahead, so the loader's delayed batches are
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
        });

        // Tapping the photo opens the detail view with its media id.
        image.performClick();
        PhotoDetailViewActivity detail = TestHelper.next(chat, PhotoDetailViewActivity.class);
        assertEquals(adapter.getThread(4).media.id, detail.getIntent().getIntExtra("media_id", -1));
    }

    @Test
    public void followBackAcceptRequestAndOpenProfile() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob"), c = TestHelper.register("carol");
        // bob follows alice while her account is public. After she turns private, carol's follow
        // becomes a request.
        api("follow_user", "me", b, "fromuser", b, "touser", a);
        api("update_user", "userid", a, "type", "account_type", "private", 1);
        api("follow_user", "me", c, "fromuser", c, "touser", a);
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        TabMessageFragment f = tab(tabs, "tab_message");
        final ListView table = table(f);
        f.getView().findViewById(R.id.tab_message_comment).performClick();
        // The notification list has carol's request first and bob's follow second.
        waitFor(() -> table.getCount() == 2 && row(table, 0).user.userid == c);

        TextView accept = (TextView) cell(table, 0).findViewById(R.id.message_cell_follow);
        // A pending request shows the accept text; a plain follow shows the follow-back text.
        assertEquals(tabs.getString(R.string.action_accept), accept.getText().toString());
        accept.performClick();
        TextView follow = (TextView) cell(table, 1).findViewById(R.id.message_cell_follow);
        assertEquals(tabs.getString(R.string.follow), follow.getText().toString());
        follow.performClick();
        // Following back hides the button at once.
        assertEquals(View.INVISIBLE, follow.getVisibility());
        // alice then has 2 followers (bob and the accepted carol) and follows 1 (bob); carol is
        // second in the follower list.
        waitFor(() -> api("get_follower", "me", a, "userid", a).getJSONArray("users").length() == 2
                && api("get_following", "me", a, "userid", a).getJSONArray("users").length() == 1);
        assertEquals(c, api("get_follower", "me", a, "userid", a).getJSONArray("users").getJSONObject(1).getInt("userid"));

        // Tapping the avatar of bob's row opens his profile.
        cell(table, 1).findViewById(R.id.message_cell_profile_image).performClick();
        ProfileViewActivity profile = TestHelper.next(tabs, ProfileViewActivity.class);
        assertEquals(b, profile.getIntent().getIntExtra("userid", -1));
    }

    @Test
    public void tappingAReadConversationKeepsTheUnreadCounts() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob"), c = TestHelper.register("carol");
        // alice's reply "read it" leaves bob's conversation read; carol's stays unread.
        say(b, a, "from bob");
        say(a, b, "read it");
        say(c, a, "from carol");
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        TabMessageFragment f = tab(tabs, "tab_message");
        final ListView table = table(f);
        waitFor(() -> table.getCount() == 2 && row(table, 1).read);
        // Opening the conversation that is already read must not lower the unread count.
        table.performItemClick(null, 1, 1);
        final ChatActivity chat = TestHelper.next(tabs, ChatActivity.class);
        waitFor(() -> loaded(chat) && ((ListView) chat.findViewById(R.id.chat_activity_message_table)).getCount() > 0);
        assertEquals(1, Globals.unreadDirectCount);
        assertEquals("1", badge(f, R.id.tab_message_message).getText().toString());
    }

    @Test
    public void sendingBeforeTheThreadHasLoaded() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        say(b, a, "hi");
        MainTabFragmentActivity tabs = TestHelper.startAs("alice");
        final ListView table = table(tab(tabs, "tab_message"));
        waitFor(() -> table.getCount() == 1 && row(table, 0).comment.equals("hi"));
        // the server answers nothing until the message is sent
        synchronized (StandInServer.class) {
            // The chat is opened and the message sent while this lock is held.
            table.performItemClick(null, 0, 0);
            send(TestHelper.next(tabs, ChatActivity.class), "quick");
        }
        // The server ends with "hi" and "quick" in the thread.
        waitFor(() -> thread(b, a).length() == 2);
    }

    @Test
    public void refusedReplyIsReported() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        int group = sayInGroup(b, a, "hi team");
        ChatActivity chat = openChat(TestHelper.startAs("alice"));
        // The group is removed on the server after the chat has opened, so the reply is refused
        // and an error toast is shown.
        api("remove_group", "userid", b, "group_id", group);
        send(chat, "still there?");
        waitFor(() -> chat.getString(R.string.message_send_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void liveMessagesComeBackAfterTheServerWasDown() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        final ListView table = table(tab(TestHelper.startAs("alice"), "tab_message"));
        waitForSocket(a);
        // down long enough for a reconnect to fail
        Field field = StandInServer.class.getDeclaredField("server");
        field.setAccessible(true);
        Server server = (Server) field.get(null);
        server.stop();
        Thread.sleep(6000);
        server.start();
        // The websocket must reconnect on its own once the server is back.
        waitForSocket(a);
        say(b, a, "back");
        waitFor(() -> table.getCount() == 1 && row(table, 0).comment.equals("back"));
    }

    @Test
    public void loadMoreWithoutMoreNotifications() throws Exception {
        final int a = TestHelper.register("alice"), b = TestHelper.register("bob");
        // Each call creates a new group, so alice has 51 conversations.
        for (int i = 0; i < 51; i++) sayInGroup(b, a, "hi " + i);
        final TabMessageFragment f = tab(TestHelper.startAs("alice"), "tab_message");
        final ListView table = table(f);
        // The first load shows one page of 50.
        waitFor(() -> table.getCount() == 50);
        // the second fling is ten seconds after the first load and finds no further page
        for (int k = 0; k < 2; k++) {
            Thread.sleep(k * 10000);
            // Scrolls to the last row, then flings upward (y 400 to 100, velocity -5000) to ask
            // for the next page.
            table.setSelection(table.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            f.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 400, 0),
                    MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 100, 0), 0, -5000);
            // The progress view is the fragment's last child; it is hidden when loading ends.
            final View progress = ((ViewGroup) f.getView()).getChildAt(((ViewGroup) f.getView()).getChildCount() - 1);
            waitFor(() -> progress.getVisibility() != View.VISIBLE);
            // The first fling loads the 51st row; the second finds nothing more and leaves 51.
            assertEquals(51, table.getCount());
        }
    }

    private static void say(int from, int to, String text) throws Exception {
        // Posts straight to the server with message type 6, to a user id.
        api("reply_message", "from_user", from, "to_user", to, "type", 6, "message", text);
    }

    /** Writes in a new group of the two; returns the group's id. */
    private static int sayInGroup(int from, int member, String text) throws Exception {
        // Called through StandInServer.handle with an empty map; the member list is sent as a
        // string of the member's id.
        int group = StandInServer.handle(new JSONObject().put("command", "create_group").put("userid", from)
                .put("displayname", "team").put("userlist", "" + member), Collections.emptyMap()).getJSONObject("group").getInt("id");
        // Type 7 with the group's id as the recipient.
        api("reply_message", "from_user", from, "to_user", group, "type", 7, "message", text);
        return group;
    }

    private static JSONArray thread(int me, int partner) throws Exception {
        // Reads the type-6 thread that say writes, from me's side with partner.
        return api("get_message_thread", "userid", me, "from_user", partner, "type", 6).getJSONArray("threads");
    }

    private static ListView table(TabMessageFragment f) {
        return (ListView) f.getView().findViewById(R.id.tab_message_message_table);
    }

    private static UserMessage row(ListView table, int i) {
        return (UserMessage) table.getAdapter().getItem(i);
    }

    private static View cell(ListView table, int i) {
        // Builds a fresh view from the adapter, not the on-screen child, so the row can be read
        // even when scrolled off.
        return table.getAdapter().getView(i, null, table);
    }

    /** The BadgeView sits beside its sub-tab title. */
    private static TextView badge(TabMessageFragment f, int tabId) {
        // The badge is child 1 of the sub-tab's parent.
        return (TextView) ((ViewGroup) f.getView().findViewById(tabId).getParent()).getChildAt(1);
    }

    private static View longPress(MainTabFragmentActivity tabs, ListView table, int i) {
        // Calls the long-click listener directly, then runs pending transactions so the dialog
        // fragment is attached and its view exists.
        table.getOnItemLongClickListener().onItemLongClick(table, null, i, i);
        tabs.getSupportFragmentManager().executePendingTransactions();
        return ((MessageActionDialog) tabs.getSupportFragmentManager().findFragmentByTag("message_action_dialog")).getView();
    }

    /** Opens the first conversation of the list and waits for its thread. */
    private static ChatActivity openChat(MainTabFragmentActivity tabs) throws Exception {
        final ListView table = table(tab(tabs, "tab_message"));
        // Waits for exactly one conversation that has a server id and text, so the tap opens a
        // loaded row.
        waitFor(() -> table.getCount() == 1 && row(table, 0).id > 0 && !row(table, 0).comment.isEmpty());
        table.performItemClick(null, 0, 0);
        final ChatActivity chat = TestHelper.next(tabs, ChatActivity.class);
        waitFor(() -> loaded(chat));
        return chat;
    }

    /** The chat's progress view, its last child, is hidden once the thread has loaded. */
    private static boolean loaded(Activity chat) {
        // The first child of the content frame is the layout root whose last child is the progress
        // view.
        ViewGroup root = (ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1).getVisibility() != View.VISIBLE;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message_text_field)).setText(text);
        chat.findViewById(R.id.chat_message_action_send).performClick();
    }

    /** Waits until the app's websocket is open at both ends. */
    private static void waitForSocket(final int userid) throws Exception {
        // ChatWebSocket's private session and StandInServer's private map from user id to open
        // sockets, both read by reflection.
        final Field session = ChatWebSocket.class.getDeclaredField("session"), sockets = StandInServer.class.getDeclaredField("sockets");
        session.setAccessible(true);
        sockets.setAccessible(true);
        waitFor(() -> {
            // Read while holding the same lock, so sockets are not read mid-change.
            synchronized (StandInServer.class) {
                return ChatWebSocket.getInstance() != null && session.get(ChatWebSocket.getInstance()) != null
                        && !((Map<Integer, Set<?>>) sockets.get(null)).getOrDefault(userid, Collections.emptySet()).isEmpty();
            }
        });
    }
}
