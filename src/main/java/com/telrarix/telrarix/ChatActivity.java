/*
 * Shows one conversation, direct or group, received as a UserMessage intent extra, and lets the
 * user send text or photos to it. onCreate loads the latest 50 threads, puts matching locally
 * cached messages in front, and for groups collects member ids for later replies. A local
 * broadcast receiver passes live payloads to messageReceived, which keeps only threads that belong
 * to this conversation. Sent text and photos are added to the table before their network tasks
 * finish. The text watcher switches the action button between add-photo and send, and that state
 * decides what sendMessage does.
 */
package com.telrarix.telrarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.GroupUserProfile;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.MediaMessage;
import com.telrarix.telrarix.Object.MessageThread;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.task.FetchGroupUserTask;
import com.telrarix.telrarix.task.FetchMessageTask;
import com.telrarix.telrarix.task.FetchMessageThreadTask;
import com.telrarix.telrarix.task.PhotoUploadTask;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.ReplyMessageTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    /**
     * Conversation being shown. Almost every method dereferences it, and the first successful load
     * replaces its id with the refer id returned by the server.
     */
    private UserMessage message;
    private ListView messageTable = null;
    /**
     * Stops fetchMessageThreads from starting a second load while one is running; both listener
     * callbacks reset it.
     */
    private boolean loadInProgress = false;
    /**
     * True while the action button shows the send icon; sendMessage relies on it to choose between
     * sending text and opening the photo picker.
     */
    private boolean sendIconSetAlready = false;
    /**
     * Comma-separated member ids filled by fetchGroupUsers. It stays empty until that task
     * succeeds, so a group reply sent earlier carries an empty list.
     */
    private String groupUserList = "";
    private static final int SELECT_PHOTO_CODE = 1000;
    private View progressView;
    private ChatMessageTableAdapter chatMessageTableAdapter;
    private BroadcastReceiver messageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Utils.setupStatusBar(this);
        messageTable = (ListView)findViewById(R.id.chat_activity_message_table);
        chatMessageTableAdapter = new ChatMessageTableAdapter(this.getApplicationContext(), this);
        messageTable.setAdapter(chatMessageTableAdapter);
        EditText msgEditText = (EditText)findViewById(R.id.chat_message_text_field);
        msgEditText.addTextChangedListener(this);
        progressView = Utils.createProgressView(getApplicationContext());
        // The progress view is added to the first child of the content frame and brought to the
        // front so it covers the table; it stays hidden until a load starts.
        ViewGroup content = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
        content.addView(progressView);
        content.bringChildToFront(progressView);
        progressView.setVisibility(View.INVISIBLE);
        // Without this extra no title is set and nothing is loaded.
        message = getIntent().getParcelableExtra("message");
        if(message != null) {
            // The adapter is told whether this is a group chat before any thread is added to it.
            chatMessageTableAdapter.setGroup((message.type == UserMessage.MessageType.Group));
            TextView titleText = (TextView)findViewById(R.id.chat_activity_title);
            titleText.setText(message.getDisplayUserName());
            fetchMessageThreads();
            if(message.type == UserMessage.MessageType.Group) {
                fetchGroupUsers();
            }
        }
        // Registered here and unregistered in onDestroy. Payloads that fail to parse as JSON are
        // logged and dropped.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("message");
                if(msg != null) {
                    try {
                        messageReceived(msg);
                    }
                    catch(JSONException je) {
                        je.printStackTrace();
                        Log.d("xxx", "messageReceived: Exception occurred.");
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(CONFIG.MessageNotification));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Accepts either an object with a "messages" array of threads or a single thread object. Each
     * thread is built with FetchMessageTask.createMessageThreadFromResponse, then filtered before
     * it reaches the adapter.
     */
    private void messageReceived(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        JSONArray arr = json.optJSONArray("messages");
        if(arr != null) {
            for(int i = 0; i < arr.length(); i++) {
                JSONObject thr = arr.optJSONObject(i);
                if(thr != null) {
                    MessageThread thread =  FetchMessageTask.createMessageThreadFromResponse(thr);
                    // In a group chat only threads whose group_id equals this group's id are kept.
                    // A missing group_id reads as -1, so for group 7 a thread with group_id 9 or
                    // none is skipped.
                    if(message.type == UserMessage.MessageType.Group) {
                        int groupId = thr.optInt("group_id", -1);
                        if(groupId != message.group.id) {
                            Log.d("xxx", "chatwindow current group: " + message.getDisplayUserid() + ", ignore:" + thr.toString());
                            continue;
                        }
                    }
                    else {
                        // Direct messages are matched on the sender, and the sender's group
                        // messages are skipped. A thread sent by the current user to this partner
                        // arrives with from set to the current user and is skipped.
                        if(message.getDisplayUserid() != thread.from || thr.optInt("group_id", -1) >= 0) {
                            Log.d("xxx", "chatwindow current user: " + message.getDisplayUserid() + ", ignore:" + thr.toString());
                            continue;
                        }
                    }
                    chatMessageTableAdapter.addMessageThread(thread);
                }
            }
        }
        else {
            // The single-object form goes through the same filters, but returns instead of
            // continuing.
            MessageThread thread =  FetchMessageTask.createMessageThreadFromResponse(json);
            if(message.type == UserMessage.MessageType.Group) {
                int groupId = json.optInt("group_id", -1);
                if(groupId != message.group.id) {
                    Log.d("xxx", "chatwindow current group: " + message.getDisplayUserid() + ", ignore:" + json.toString());
                    return;
                }
            }
            else {
                if(message.getDisplayUserid() != thread.from || json.optInt("group_id", -1) >= 0) {
                    Log.d("xxx", "chatwindow current user: " + message.getDisplayUserid() + ", ignore:" + json.toString());
                    return;
                }
            }
            chatMessageTableAdapter.addMessageThread(thread);
        }
    }

    /**
     * On success joins member user ids with commas, e.g. users 3, 8 and 15 give "3,8,15". A
     * failure leaves the previous list unchanged.
     */
    private void fetchGroupUsers() {
        FetchGroupUserTask fetchGroupUserTask = new FetchGroupUserTask(getApplicationContext());
        fetchGroupUserTask.setGroupId(message.group.id);
        fetchGroupUserTask.setListener(new FetchGroupUserTask.TaskListener() {
            @Override
            public void onSuccess(ArrayList<GroupUserProfile> userList) {
                StringBuilder builder = new StringBuilder();
                for (GroupUserProfile user : userList) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(user.userid);
                }
                groupUserList = builder.toString();
            }

            @Override
            public void onFailure() {

            }
        });
        fetchGroupUserTask.execute((Void) null);
    }

    /**
     * Requests the first page (start 0, count 50) of threads from the partner (or group display
     * id) to the current user, under the conversation's refer id and type. The progress view stays
     * visible until either callback runs.
     */
    private void fetchMessageThreads() {
        if(!loadInProgress) {
            loadInProgress = true;
            FetchMessageThreadTask messageThreadTask = new FetchMessageThreadTask(this.getApplicationContext());
            messageThreadTask.setUserid(Globals.USER.userid);
            messageThreadTask.setFromUserId(message.getDisplayUserid());
            messageThreadTask.setToUserId(Globals.USER.userid);
            messageThreadTask.setReferId(message.id);
            messageThreadTask.setMessageType(message.type);
            messageThreadTask.setStart(0);
            messageThreadTask.setCount(50);
            progressView.setVisibility(View.VISIBLE);
            messageThreadTask.setListener(new FetchMessageThreadTask.TaskListener() {
                @Override
                public void onSuccess(List<MessageThread> threadList, int referId, boolean lastThread) {
                    progressView.setVisibility(View.INVISIBLE);
                    // Must come before fetchThreadsFromCache, which matches cached messages
                    // against message.id.
                    message.id = referId;
                    fetchThreadsFromCache(threadList);
                    chatMessageTableAdapter.setMessageThreads(threadList);
                    // Scrolls to the last row, where the newest thread is shown.
                    messageTable.setSelection(chatMessageTableAdapter.getCount() - 1);
                    loadInProgress = false;
                }

                @Override
                public void onFailure() {
                    loadInProgress = false;
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
            messageThreadTask.execute((Void) null);
        }
    }

    /**
     * Only runs when Globals.cache_message_count is positive. Each cached message with the
     * conversation's refer id and an id not yet in the list is copied into a new MessageThread and
     * inserted at index 0. Because every insert goes to the front, cached A then B end up as B, A,
     * then the fetched threads. The copied threads do not set from.
     */
    private void fetchThreadsFromCache(List<MessageThread> existingList) {
        if(Globals.cache_message_count > 0) {
            for(UserMessage msg : Globals.cached_messages) {
                if(!inThreadList(msg.id, existingList) && msg.referId == message.id) {
                    MessageThread thread = new MessageThread();
                    thread.id = msg.id;
                    thread.created = msg.created;
                    thread.type = msg.type;
                    thread.user = msg.user;
                    thread.group = msg.group;
                    thread.media = msg.media;
                    thread.message = msg.comment;
                    existingList.add(0, thread);
                }
            }
        }
    }

    /**
     * Linear scan comparing ids.
     */
    private boolean inThreadList(int id, List<MessageThread> existingList) {
        for(MessageThread thr : existingList) {
            if(id == thr.id) return true;
        }
        return false;
    }

    /**
     * Sets an empty OK result on the parent activity when there is one, otherwise on this
     * activity, then finishes.
     */
    public void goBack(View v) {
        Intent data = new Intent();
        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    /**
     * Only taps on a cell image are handled. The view's tag must be an Integer, because it is cast
     * before being passed to getThread. The photo detail screen opens only when that thread has
     * media.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if(viewId == R.id.chat_message_cell_imageview) {
            MessageThread thread = chatMessageTableAdapter.getThread((Integer)view.getTag());
            if(thread != null && thread.media != null) {
                Intent intent = new Intent(this.getApplicationContext(), PhotoDetailViewActivity.class);
                intent.putExtra("media_id", thread.media.id);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Typing the first character switches the button to the blue send icon, and clearing the field
     * switches it back to the add icon. The flag keeps these resource changes from repeating on
     * every keystroke.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(s.length() == 0 && sendIconSetAlready) {
            ImageButton actionButton = (ImageButton)findViewById(R.id.chat_message_action_send);
            actionButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            actionButton.setImageResource(R.drawable.icon_blue_add_circle);
            sendIconSetAlready = false;
        }
        else if(!sendIconSetAlready) {
            ImageButton actionButton = (ImageButton)findViewById(R.id.chat_message_action_send);
            actionButton.setBackgroundColor(getResources().getColor(R.color.colorBlue));
            actionButton.setImageResource(R.drawable.icon_send);
            sendIconSetAlready = true;
        }
        // This warning counts characters, but sendTextMessage counts UTF-8 bytes, so text under
        // 511 characters can still be refused there.
        if(s.length() >= CONFIG.MaxMessageLength) {
            Toast.makeText(getApplicationContext(), R.string.message_exceed_max_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Trims the text and rejects empty input. The length is measured in UTF-8 bytes, so 300
     * two-byte characters make 600 bytes and are refused. The starting value 512 is already over
     * the limit, so text whose byte count cannot be computed is also refused.
     */
    private void sendTextMessage() {
        MessageThread thread = new MessageThread();
        thread.user = Globals.USER;
        // Timestamp in seconds, not milliseconds.
        thread.created = System.currentTimeMillis() / 1000;
        EditText msgEditText = (EditText)findViewById(R.id.chat_message_text_field);
        thread.message = msgEditText.getText().toString().trim();
        if(thread.message.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.empty_message_error, Toast.LENGTH_SHORT).show();
            return;
        }
        int len = 512;
        try {
            len = thread.message.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
        }
        if(len > CONFIG.MaxMessageLength) {
            Toast.makeText(getApplicationContext(), R.string.message_exceed_max_error, Toast.LENGTH_SHORT).show();
            return;
        }
        thread.from = Globals.USER.userid;
        thread.type = message.type;
        // The message is shown right away and the field is cleared before the network reply. A
        // failed send leaves the message in the table and tells the user it was not sent.
        chatMessageTableAdapter.addMessageThread(thread);
        messageTable.setSelection(chatMessageTableAdapter.getCount()-1);
        // Clearing the field triggers afterTextChanged, which switches the button back to the add
        // icon.
        msgEditText.setText("");
        // Arguments are sender id, partner (or group display) id, conversation type, refer id and
        // the trimmed text.
        ReplyMessageTask replyTask =
                new ReplyMessageTask(getApplicationContext(), thread.from, message.getDisplayUserid(), message.type, message.id, thread.message);
        // Group replies also carry the member id list gathered by fetchGroupUsers.
        if(message.type == UserMessage.MessageType.Group) {
            replyTask.setUserlist(groupUserList);
        }
        replyTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {
            }

            @Override
            public void onFailure(int errcode) {
                Toast.makeText(getApplicationContext(), R.string.message_send_error, Toast.LENGTH_SHORT).show();
            }
        });
        replyTask.execute((Void)null);
    }

    /**
     * Click handler for the action button; the icon state set in afterTextChanged decides the
     * action.
     */
    public void sendMessage(View view) {
        if(sendIconSetAlready) {
            sendTextMessage();
        }
        else {
            startActivityForResult(new Intent(getApplicationContext(), SendPhotoActivity.class), SELECT_PHOTO_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data can be null, for example when the picker is cancelled with no result intent, and
        // then nothing is sent.
        if(requestCode == SELECT_PHOTO_CODE && data != null) {
            // Each picked Media becomes a thread with a MediaMessage that points at the local file
            // url. mediaMessageList is filled in the same order as photos, and sendPhotos relies
            // on matching indexes between the two lists.
            ArrayList<Media> photos = data.getParcelableArrayListExtra("photos");
            if(photos != null && photos.size() != 0) {
                List<MediaMessage> mediaMessageList = new ArrayList<MediaMessage>();
                for (Media media : photos) {
                    MessageThread thread = new MessageThread();
                    thread.user = Globals.USER;
                    thread.created = System.currentTimeMillis() / 1000;
                    thread.from = Globals.USER.userid;
                    thread.type = message.type;
                    thread.media = new MediaMessage();
                    thread.media.height = media.imgHeight;
                    thread.media.width = media.imgWidth;
                    thread.media.profileImageUrl = Globals.USER.profileImageUrl;
                    thread.media.displayname = Globals.USER.displayName;
                    thread.media.url = media.url;
                    mediaMessageList.add(thread.media);
                    chatMessageTableAdapter.addGalleryMediaThread(thread);
                }
                messageTable.setSelection(chatMessageTableAdapter.getCount() - 1);
                sendPhotos(photos, mediaMessageList);
            }
        }
    }

    /**
     * processImages runs off the main thread. Only when it succeeds is PhotoUploadTask started
     * from onPostExecute, which runs on the main thread.
     */
    private void sendPhotos(final List<Media> mediaList, final List<MediaMessage> mediaMessageList) {
        AsyncTask<Void, Void, Boolean> uploadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (!PhotoShareActivity.processImages(getApplicationContext(), mediaList, null)) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    Toast.makeText(getApplicationContext(), R.string.photo_upload_error, Toast.LENGTH_SHORT).show();
                } else {
                    // Upload the selected photos to the chat's user or group
                    PhotoUploadTask photoUploadTask = new PhotoUploadTask(getApplicationContext(), mediaList);
                    // A conversation with a user goes to that user's display id; otherwise it goes
                    // to the group id.
                    if(message.user != null) {
                        photoUploadTask.setToUserList(Integer.toString(message.getDisplayUserid()));
                        photoUploadTask.setMsgUserList(Integer.toString(message.getDisplayUserid()));
                    }
                    else {
                        photoUploadTask.setToGroupList(Integer.toString(message.group.id));
                        photoUploadTask.setMsgGroupList(Integer.toString(message.group.id));
                    }
                    photoUploadTask.setShareMode(2);
                    photoUploadTask.setListener(new PhotoUploadTask.TaskListener() {
                        @Override
                        public void onSuccess(List<PhotoUploadTask.MediaResult> resultList) {
                            // With exactly one photo and one result, the result is applied
                            // directly without checking its index. Otherwise each result's index
                            // says which photo it belongs to, and indexes outside the list are
                            // ignored. For every matched photo the id is set, the local file is
                            // deleted, and the url is swapped to the returned one.
                            if (mediaMessageList.size() == 1 && resultList.size() == 1) {
                                MediaMessage media = mediaMessageList.get(0);
                                media.id = resultList.get(0).id;
                                Utils.deleteFile(mediaList.get(0).url);
                                media.url = resultList.get(0).url;
                            } else {
                                for (PhotoUploadTask.MediaResult result : resultList) {
                                    if (result.index >= 0 && result.index < mediaList.size()) {
                                        MediaMessage media = mediaMessageList.get(result.index);
                                        media.id = result.id;
                                        Utils.deleteFile(mediaList.get(result.index).url);
                                        media.url = result.url;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(getApplicationContext(), R.string.photo_upload_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    photoUploadTask.execute((Void) null);
                }
            }
        };
        uploadTask.execute((Void) null);
    }

}
