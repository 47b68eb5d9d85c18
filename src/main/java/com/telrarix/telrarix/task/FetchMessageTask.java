/*
 * Fetches the user's message feed with a "get_message" request and splits the reply into direct
 * messages and comment notifications, each with an unread count. It uses the request state it
 * inherits from RemoteFetchTask: jsonParams, client, context, start, count and errcode.
 * createMessageListFromResponse reads the "message" and "comment" arrays through readMessages.
 * readMessages parses each entry, attaches its thread and media, filters it, renders its text and
 * counts it if unread. The static helpers convert message types to and from the server's integers
 * and build MessageThread and MediaMessage objects; FetchMessageThreadTask uses them too.
 * onPostExecute passes both lists and the three counts to the listener.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.MediaMessage;
import com.telrarix.telrarix.Object.MessageThread;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMessageTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<UserMessage> messages,
                       List<UserMessage> comments,
                       int unreadMessageCount,
                       int unreadDirect,
                       int unreadComment);

        void onFailure();
    };

    private int userid = -1;
    private int type = 0;
    private TaskListener listener;
    /**
     * Both lists start empty, so the listener gets an empty list rather than null when the reply
     * lacks an array.
     */
    private List<UserMessage> messages = new ArrayList<UserMessage>();
    private List<UserMessage> comments = new ArrayList<UserMessage>();
    private int unreadMessageCount = 0;
    private int unreadDirect = 0;
    private int unreadComment = 0;

    public FetchMessageTask(Context ct) {
        super(ct);
    }

    public void setUserid(int id) {
        userid = id;
    }

    public void setType(int t) {
        type = t;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_message");
            jsonParams.put("userid", userid);
            jsonParams.put("start", start);
            jsonParams.put("count", count);
            jsonParams.put("type", type);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }
        // The return value below reads errcode, so it can only be true if this handler stored 0
        // before post returned.
        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        createMessageListFromResponse(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure resets errcode, so the task reports failure even though the
                    // server answered 0.
                    errcode = -1;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

            }
        });

        return errcode == 0;
    }

    private void createMessageListFromResponse(JSONObject response) throws JSONException {
        // These server counts are only defaults: when an array is present, its count becomes the
        // number of unread entries readMessages actually kept.
        unreadDirect = response.optInt("unreadmessage", 0);
        unreadComment = response.optInt("unreadcomment", 0);
        unreadMessageCount = response.optInt("unread", 0);

        JSONArray arr = response.optJSONArray("message");
        if (arr != null) {
            messages = new ArrayList<UserMessage>();
            unreadDirect = readMessages(arr, messages);
        }

        arr = response.optJSONArray("comment");
        if (arr != null) {
            comments = new ArrayList<UserMessage>();
            unreadComment = readMessages(arr, comments);
        }

        // The total is always recomputed as the sum of the two counts, e.g. 3 kept unread direct
        // messages and 2 kept unread comments give 5, whatever "unread" held.
        unreadMessageCount = unreadDirect + unreadComment;
    }

    /**
     * Converts the server's integer type into the enum; any value outside 1 to 9, including 0,
     * becomes Unknown.
     */
    public static UserMessage.MessageType messageTypeFromInt(int type) {
        UserMessage.MessageType etype;
        switch (type) {
            case 5:
                etype = UserMessage.MessageType.MediaMention;
                break;
            case 4:
                etype = UserMessage.MessageType.MediaLike;
                break;
            case 3:
                etype = UserMessage.MessageType.Media;
                break;
            case 2:
                etype = UserMessage.MessageType.MediaComment;
                break;
            case 1:
                etype = UserMessage.MessageType.Follow;
                break;
            case 6:
                etype = UserMessage.MessageType.Direct;
                break;
            case 7:
                etype = UserMessage.MessageType.Group;
                break;
            case 8:
                etype = UserMessage.MessageType.Reply;
                break;
            case 9:
                etype = UserMessage.MessageType.FollowRequest;
                break;
            default:
                etype = UserMessage.MessageType.Unknown;
        }
        return etype;
    }

    /**
     * Reverses messageTypeFromInt, and Unknown or any unlisted type becomes 0, so 0 maps back to
     * itself. A null type throws NullPointerException at the switch.
     */
    public static int messageTypeFromType(UserMessage.MessageType type) {
        int etype;
        switch (type) {
            case MediaMention:
                etype = 5;
                break;
            case MediaComment:
                etype = 2;
                break;
            case MediaLike:
                etype = 4;
                break;
            case Media:
                etype = 3;
                break;
            case Follow:
                etype = 1;
                break;
            case FollowRequest:
                etype = 9;
                break;
            case Direct:
                etype = 6;
                break;
            case Reply:
                etype = 8;
                break;
            case Group:
                etype = 7;
                break;
            default:
                etype = 0;
                break;
        }
        return etype;
    }

    /**
     * Appends each usable entry of msgArray to msgList and returns how many of the appended
     * entries are unread.
     */
    private int readMessages(JSONArray msgArray, List<UserMessage> msgList)
        throws JSONException
    {
        int unreadCount = 0;

        for (int ii=0; ii<msgArray.length(); ++ii) {
            JSONObject json = msgArray.optJSONObject(ii);
            // Entries that are not JSON objects are skipped, and so are entries with no id or a
            // negative one.
            if (json == null) continue;

            UserMessage msg = new UserMessage();
            msg.read = json.optInt("read", 0) == 1;
            msg.id = json.optInt("id", -1);
            if (msg.id < 0) continue;

            msg.referId = json.optInt("refer", -1);
            msg.created = json.optLong("created", 0L);
            msg.comment = json.optString("comment", "");
            msg.type = messageTypeFromInt(json.optInt("type", 0));

            // Group entries carry the group's fields directly on the entry, while every other type
            // parses a sender profile from that same entry.
            if (msg.type == UserMessage.MessageType.Group) {
                msg.group = new GroupProfile();
                msg.group.id = json.optInt("groupid", -1);
                msg.group.displayName = json.optString("displayname", "");
                msg.group.userid = json.optInt("userid", -1);
                msg.group.profileImageUrl = json.optString("profileimage", "");
            } else {
                msg.user = Utils.parseUserResponse(json);
            }
            msg.media = createMessageMediaFromResponse(json);

            // thread info
            JSONObject thr = json.optJSONObject("threadinfo");
            if (thr != null) {
                msg.threadCount = thr.optInt("count", 0);
                msg.unreadThreadCount = thr.optInt("unreadcount", 0);

                JSONObject thread = thr.optJSONObject("thread");
                if (thread != null) {
                    msg.thread = createMessageThreadFromResponse(thread);
                    // When the thread has media, that media replaces the media read from the entry
                    // itself.
                    if (msg.thread.media != null) {
                        msg.media = msg.thread.media;
                    }
                }

                JSONObject userObj = thr.optJSONObject("user");
                // The user belongs to the thread, so it is read only when a thread object was
                // given.
                if (userObj != null && msg.thread != null) {
                    msg.thread.user = Utils.parseUserResponse(userObj);
                }
            }

            // own messages only with a thread; direct and group messages only with a thread
            if (((msg.user == null) || (msg.user.userid != Globals.USER.userid) || (msg.thread != null))
                    && (((msg.type != UserMessage.MessageType.Direct) && (msg.type != UserMessage.MessageType.Group))
                    || (msg.thread != null)))
            {
                // The filter above only lets Direct entries through when they have a thread, so
                // msg.thread is not null in the Direct case. Reply, Unknown and any other type not
                // listed reach default and are dropped without being counted.
                switch (msg.type) {
                    case FollowRequest:
                        msg.createFollowRequestMessage(this.context);
                        break;
                    case Follow:
                        msg.createFollowMessage(this.context);
                        break;
                    case MediaMention:
                        msg.createMediaMentionMessage(this.context);
                        break;
                    case Media:
                        msg.createMediaMessage(this.context);
                        break;
                    case Direct:
                        if (msg.thread.media == null) {
                            msg.createDirectMessage(this.context);
                        } else {
                            msg.createMediaMessage(this.context);
                        }
                        break;
                    case MediaComment:
                        msg.createMediaCommentMessage(this.context);
                        break;
                    case MediaLike:
                        msg.createMediaLikeMessage(this.context);
                        break;
                    case Group:
                        if (msg.media != null) {
                            msg.createMediaMessage(this.context);
                        } else {
                            msg.createGroupMessage(this.context);
                        }
                        break;
                    default:
                        continue;
                }

                // Entries whose rendered text is empty are dropped and do not count as unread.
                if (!msg.renderedMessage.isEmpty()) {
                    msgList.add(msg);
                    if (!msg.read) ++unreadCount;
                }
            }
        }
        return unreadCount;
    }

    public static MessageThread createMessageThreadFromResponse(JSONObject thr) throws JSONException {
        MessageThread thread = new MessageThread();
        // The sender id falls back to from_id when "from" is missing or negative.
        thread.from = thr.optInt("from", -1);
        if (thread.from < 0) thread.from = thr.optInt("from_id", -1);

        thread.id = thr.optInt("id", -1);
        thread.message = thr.optString("text", "");

        thread.user = new UserProfile();
        thread.user.profileImageUrl = thr.optString("profileimage", "");
        thread.user.userid = thr.optInt("from_id", -1);
        // The two ids fill in for each other, e.g. {"from": 12} with no from_id gives from 12 and
        // user.userid 12.
        if (thread.user.userid < 0) thread.user.userid = thread.from;
        thread.user.displayName = thr.optString("displayname", "");

        thread.created = thr.optLong("created", 0L);

        // The thread's media is read from the same media_ prefixed keys, so it is null when
        // media_id is missing.
        thread.media = createMessageMediaFromResponse(thr);

        return thread;
    }
    /**
     * Returns null when media_id is missing or negative; an id of 0 still produces a MediaMessage.
     */
    public static MediaMessage createMessageMediaFromResponse(JSONObject json) {
        int mediaid = json.optInt("media_id", -1);
        if (mediaid < 0) return null;

        MediaMessage media = new MediaMessage();
        media.url = json.optString("media_url", "");
        media.width = json.optInt("media_width", 0);
        media.height = json.optInt("media_height", 0);
        media.userid = json.optInt("media_userid", -1);
        media.id = mediaid;

        media.displayname = json.optString("media_displayname", "");
        media.profileImageUrl = json.optString("media_profileimage", "");

        return media;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The listener must be set before execute, or this call throws NullPointerException.
        if (success) {
            listener.onSuccess(messages, comments, unreadMessageCount, unreadDirect, unreadComment);
        } else {
            listener.onFailure();
        }
    }

}
