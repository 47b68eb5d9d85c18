/*
 * Robolectric tests of creating, editing, leaving and deleting groups, group chat and group
 * photos. setUp registers alice, bob and carol and has alice follow the other two, so they are
 * alice's contacts when members are added. Groups are created directly through the server's
 * create_group handler, and the UI is reached through the profile tab's following count, the first
 * row of the user list and the group list. In the member grid the last cell opens the add-members
 * screen, so its count is the number of members plus one.
 */
package com.telrarix.telrarix;

import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.group.GroupEditActivity;
import com.telrarix.telrarix.group.GroupManageActivity;
import com.telrarix.telrarix.group.GroupMemberActivity;
import com.telrarix.telrarix.group.GroupMemberAddActivity;
import com.telrarix.telrarix.group.GroupNameEditActivity;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.HashMap;

import standin.StandInServer;

import static com.telrarix.telrarix.TestHelper.api;
import static com.telrarix.telrarix.TestHelper.assertToast;
import static com.telrarix.telrarix.TestHelper.back;
import static com.telrarix.telrarix.TestHelper.next;
import static com.telrarix.telrarix.TestHelper.post;
import static com.telrarix.telrarix.TestHelper.tab;
import static com.telrarix.telrarix.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    private int alice, bob, carol;

    @Before
    public void setUp() throws Exception {
        // Reset before registering, so the three users and alice's two follows are the whole
        // starting state.
        TestHelper.reset();
        alice = TestHelper.register("alice");
        bob = TestHelper.register("bob");
        carol = TestHelper.register("carol");
        for (int to : new int[]{bob, carol}) {
            api("follow_user", "me", alice, "fromuser", alice, "touser", to);
        }
    }

    @Test
    public void listShowsTheGroupsIAmIn() throws Exception {
        group(alice, "Hikers", bob);
        group(bob, "Cooks", alice);
        group(carol, "Other");
        GroupManageActivity manage = groups("alice");
        ListView list = (ListView) manage.findViewById(R.id.group_manage_table);
        waitCount(list, 2);
        assertEquals("Hikers", name(list, 0));
        assertEquals("Cooks", name(list, 1));
    }

    @Test
    public void createGroupWithNameAndMembers() throws Exception {
        post(bob, "", 1, "type", "profile");
        GroupManageActivity manage = groups("alice");
        // The screen's click handler is called directly; it is given no view.
        manage.addGroup(null);
        GroupEditActivity edit = next(manage, GroupEditActivity.class);
        edit.findViewById(R.id.group_edit_action_row).performClick();
        assertToast(R.string.group_name_empty_error);

        edit.findViewById(R.id.group_edit_name_row).performClick();
        GroupNameEditActivity nameEdit = next(edit, GroupNameEditActivity.class);
        // While a new group is being made, the update button is not shown and the name is kept
        // when going back.
        assertFalse(nameEdit.findViewById(R.id.group_name_update).isShown());
        ((EditText) nameEdit.findViewById(R.id.group_name_edit_textbox)).setText(" Hikers ");
        nameEdit.onBackPressed();
        back(edit, nameEdit);

        GridView grid = (GridView) edit.findViewById(R.id.group_edit_user_grid);
        GroupMemberAddActivity add = openAdd(edit, grid);
        ListView contacts = (ListView) add.findViewById(R.id.group_member_add_table);
        waitCount(contacts, 2);
        tap(contacts, 0);
        tap(contacts, 1);
        add.onBackPressed();
        back(edit, add);
        assertEquals(4, grid.getAdapter().getCount());

        final ImageView bobImage = (ImageView) grid.getChildAt(1).findViewById(R.id.group_edit_grid_cell_profile_image);
        // Saving waits until bob's cell shows his image.
        waitFor(() -> bobImage.getDrawable() != null);
        edit.findViewById(R.id.group_edit_action_row).performClick();
        back(manage, edit);
        ListView list = (ListView) manage.findViewById(R.id.group_manage_table);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hikers", name(list, 0));

        JSONObject g = api("get_group", "userid", carol).getJSONArray("groups").getJSONObject(0);
        assertEquals(alice, g.getInt("userid"));
        assertEquals(3, members(g.getInt("id")).length());
        assertTrue(g.getString("profileimage").startsWith("http://127.0.0.1:8080/images/"));
    }

    @Test
    public void renameGroup() throws Exception {
        group(alice, "Hikers", bob);
        GroupEditActivity edit = openGroup("alice", 0);
        edit.findViewById(R.id.group_edit_name_row).performClick();
        GroupNameEditActivity nameEdit = next(edit, GroupNameEditActivity.class);
        EditText text = (EditText) nameEdit.findViewById(R.id.group_name_edit_textbox);
        assertEquals("Hikers", text.getText().toString());
        text.setText("  ");
        nameEdit.updateGroupName(null);
        assertToast(R.string.group_name_empty_error);
        text.setText(" Climbers ");
        nameEdit.updateGroupName(null);
        back(edit, nameEdit);
        assertEquals("Climbers", ((TextView) edit.findViewById(R.id.group_edit_name)).getText().toString());
        assertEquals("Climbers", api("get_group", "userid", bob).getJSONArray("groups").getJSONObject(0).getString("displayname"));
    }

    @Test
    public void addMembersListsEachOnce() throws Exception {
        int g = group(alice, "Hikers", bob);
        GroupEditActivity edit = openGroup("alice", 0);
        GridView grid = (GridView) edit.findViewById(R.id.group_edit_user_grid);
        waitCount(grid, 3);
        GroupMemberAddActivity add = openAdd(edit, grid);
        ListView contacts = (ListView) add.findViewById(R.id.group_member_add_table);
        waitCount(contacts, 2);
        add.addMember(null);
        assertToast(R.string.group_add_user_empty_error);
        tap(contacts, 1);
        add.addMember(null);
        back(edit, add);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(3, members(g).length());
    }

    @Test
    public void ownerRemovesMemberThenDeletesGroup() throws Exception {
        group(alice, "Hikers", bob);
        GroupManageActivity manage = groups("alice");
        GroupEditActivity edit = open(manage, 0);
        GridView grid = (GridView) edit.findViewById(R.id.group_edit_user_grid);
        waitCount(grid, 3);
        edit.findViewById(R.id.group_edit_action_row).performClick();
        assertToast(R.string.group_delete_not_empty);

        grid.performItemClick(null, 1, 1);
        GroupMemberActivity member = next(edit, GroupMemberActivity.class);
        member.findViewById(R.id.group_member_delete_row).performClick();
        back(edit, member);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(0, api("get_group", "userid", bob).getJSONArray("groups").length());

        edit.findViewById(R.id.group_edit_action_row).performClick();
        back(manage, edit);
        assertEquals(0, ((ListView) manage.findViewById(R.id.group_manage_table)).getAdapter().getCount());
        assertEquals(0, api("get_group", "userid", alice).getJSONArray("groups").length());
    }

    @Test
    public void memberLeavesGroup() throws Exception {
        int g = group(alice, "Hikers", bob);
        GroupManageActivity manage = groups("bob");
        GroupEditActivity edit = open(manage, 0);
        assertEquals(edit.getString(R.string.group_action_leave), ((TextView) edit.findViewById(R.id.group_edit_action)).getText());
        edit.findViewById(R.id.group_edit_action_row).performClick();
        back(manage, edit);
        assertEquals(0, ((ListView) manage.findViewById(R.id.group_manage_table)).getAdapter().getCount());
        assertEquals(1, members(g).length());
    }

    @Test
    public void ownerAndMemberRules() throws Exception {
        group(alice, "Hikers", bob);
        GroupEditActivity edit = openGroup("bob", 0);
        GridView grid = (GridView) edit.findViewById(R.id.group_edit_user_grid);
        waitCount(grid, 3);
        grid.performItemClick(null, 0, 0);
        next(edit, ProfileViewActivity.class);

        edit = openGroup("alice", 0);
        grid = (GridView) edit.findViewById(R.id.group_edit_user_grid);
        waitCount(grid, 3);
        grid.performItemClick(null, 0, 0);
        GroupMemberActivity me = next(edit, GroupMemberActivity.class);
        assertFalse(me.findViewById(R.id.group_member_delete_row).isEnabled());
    }

    @Test
    public void groupChatIsLiveForEveryMember() throws Exception {
        int g = group(alice, "Hikers", bob, carol);
        final StringBuilder carolSees = new StringBuilder();
        WebSocketClient client = new WebSocketClient();
        client.start();
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        // The server knows which user a socket belongs to by its "userid" header.
        request.setHeader("userid", String.valueOf(carol));
        client.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                // Messages arrive on the client's own thread, so reads and writes of the buffer
                // share a lock with the waitFor check below.
                synchronized (carolSees) {
                    carolSees.append(message);
                }
            }
        }, new URI("ws://127.0.0.1:8080/events/"), request).get();

        GroupEditActivity edit = openGroup("alice", 0);
        edit.findViewById(R.id.group_edit_chat_row).performClick();
        ChatActivity chat = next(edit, ChatActivity.class);
        ((EditText) chat.findViewById(R.id.chat_message_text_field)).setText("hello all");
        chat.sendMessage(null);
        waitFor(() -> { synchronized (carolSees) { return carolSees.indexOf("hello all") >= 0; } });
        // The client is stopped once carol has the message; the rest of the test does not use it.
        client.stop();

        api("reply_message", "from_user", bob, "to_user", g, "refer", -1, "type", 7, "message", "hi alice");
        final ListView table = (ListView) chat.findViewById(R.id.chat_activity_message_table);
        waitFor(() -> table.getAdapter().getCount() == 2);
        assertEquals("hi alice", ((ChatMessageTableAdapter) table.getAdapter()).getThread(1).message);
        JSONArray threads = api("get_message_thread", "userid", bob, "from_user", g, "to_user", bob, "refer", -1, "type", 7)
                .getJSONArray("threads");
        assertEquals("hello all", threads.getJSONObject(0).getString("text"));
    }

    @Test
    public void groupPhotosShowInGroupProfile() throws Exception {
        int g = group(alice, "Hikers", bob);
        post(bob, "", 1, "access", "limited", "to_grouplist", String.valueOf(g));
        GroupEditActivity edit = openGroup("alice", 0);
        edit.findViewById(R.id.group_edit_photo_row).performClick();
        ProfileViewActivity profile = next(edit, ProfileViewActivity.class);
        GridView grid = (GridView) profile.findViewById(R.id.profile_grid_view);
        waitCount(grid, 2);
        assertEquals(bob, ((Media) grid.getAdapter().getItem(1)).user.userid);
        assertEquals("Hikers", ((TextView) profile.findViewById(R.id.profile_view_header_displayname)).getText().toString());
    }

    // ---- helpers

    private int group(int owner, String name, int... members) throws Exception {
        // Members are joined with commas and no trailing comma: members 2 and 3 give "2,3", and no
        // members give an empty list. The handler is called directly with an empty file map.
        StringBuilder userlist = new StringBuilder();
        for (int m : members) userlist.append(userlist.length() > 0 ? "," : "").append(m);
        JSONObject out = StandInServer.handle(new JSONObject().put("command", "create_group").put("userid", owner)
                .put("displayname", name).put("userlist", userlist.toString()), new HashMap<String, byte[]>());
        return out.getJSONObject("group").getInt("id");
    }

    private JSONArray members(int g) throws Exception {
        // Returns the server's member list for the group id, owner included.
        return api("get_group_user", "group_id", g).getJSONArray("users");
    }

    /** The group list, reached from the app's start: the profile tab, following, the first row. */
    private GroupManageActivity groups(String username) throws Exception {
        // Each call starts the app afresh as the given user, so the returned screen begins a new
        // chain of activities.
        MainTabFragmentActivity tabs = TestHelper.startAs(username);
        tab(tabs, "tab_me").getView().findViewById(R.id.profile_view_header_following).performClick();
        UserManageActivity users = next(tabs, UserManageActivity.class);
        ((ListView) users.findViewById(R.id.user_manage_table)).performItemClick(null, 0, 0);
        return next(users, GroupManageActivity.class);
    }

    private GroupEditActivity openGroup(String username, int row) throws Exception {
        return open(groups(username), row);
    }

    private GroupEditActivity open(GroupManageActivity manage, int row) throws Exception {
        ListView list = (ListView) manage.findViewById(R.id.group_manage_table);
        // waitCount waits for an exact count, so the list must hold exactly row + 1 groups.
        waitCount(list, row + 1);
        list.performItemClick(null, row, row);
        return next(manage, GroupEditActivity.class);
    }

    private GroupMemberAddActivity openAdd(GroupEditActivity edit, GridView grid) throws Exception {
        // The last cell in the member grid is the add cell.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, last, last);
        return next(edit, GroupMemberAddActivity.class);
    }

    private void tap(ListView list, int position) {
        // The adapter builds the row view that performItemClick passes to the list's listener, for
        // rows that are not laid out on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String name(ListView list, int position) {
        // Building the row from the adapter reads the name even when the list has not laid out
        // that row.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.user_manage_cell_displayname))
                .getText().toString();
    }

    private void waitCount(final AdapterView<?> view, final int count) throws Exception {
        // Waits until the adapter count equals the number exactly; a larger count keeps waiting.
        waitFor(() -> view.getAdapter().getCount() == count);
    }
}
