/*
 * Holds one notification for the signed-in user and turns it into a small HTML string for display.
 * Parcel writing and reading go field by field in one fixed order, so the two methods must change
 * together. Each create method builds renderedMessage from an escaped name, a localized phrase and
 * the time text that Utils.prettyTime gives for created. Direct and media messages are built from
 * the attached thread when the sender is the current user (Globals.USER) or a thread is present.
 * The getDisplay methods pick which party a row shows: the group for Group messages, the thread's
 * user for the current user's own messages, and otherwise the sender.
 */
package com.telrarix.telrarix.Object;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.FetchMessageTask;

import java.io.Serializable;

/**
 * Representation of a notification message
 */
public class UserMessage implements Parcelable, Serializable {
    /**
     * Rebuilds a message in exactly the order writeToParcel used. renderedMessage is not in the
     * parcel, so it comes back empty until a create method runs again.
     */
    public static final Creator<UserMessage> CREATOR = new Creator<UserMessage>() {
        public UserMessage createFromParcel(Parcel source) {
            UserMessage m = new UserMessage();

            // The type travels as an int mapped by FetchMessageTask, so its two mapping methods
            // must agree on every enum value.
            m.type = FetchMessageTask.messageTypeFromInt(source.readInt());

            m.user = source.readParcelable(UserProfile.class.getClassLoader());
            m.group = source.readParcelable(GroupProfile.class.getClassLoader());
            m.created = source.readLong();
            m.media = source.readParcelable(Media.class.getClassLoader());
            m.id = source.readInt();
            m.referId = source.readInt();
            // Written as 1 or 0; any positive value reads back as true.
            m.read = (source.readInt() > 0);
            m.comment = source.readString();
            m.groupCount = source.readInt();
            m.unreadGroupCount = source.readInt();
            m.threadCount = source.readInt();
            m.unreadThreadCount = source.readInt();
            m.thread = source.readParcelable(MessageThread.class.getClassLoader());

            return m;
        }

        public UserMessage[] newArray(int size) {
            return new UserMessage[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match createFromParcel field for field. Nested profiles, media and
        // thread are written by their own writeToParcel.
        dest.writeInt(FetchMessageTask.messageTypeFromType(this.type));
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.group, flags);
        dest.writeLong(this.created);
        dest.writeParcelable(this.media, flags);
        dest.writeInt(this.id);
        dest.writeInt(this.referId);
        dest.writeInt((this.read ? 1 : 0));
        dest.writeString(this.comment);
        dest.writeInt(this.groupCount);
        dest.writeInt(this.unreadGroupCount);
        dest.writeInt(this.threadCount);
        dest.writeInt(this.unreadThreadCount);
        dest.writeParcelable(this.thread, flags);
    }

    public enum MessageType {
        Unknown,
        Follow,
        MediaComment,
        Media,
        MediaLike,
        MediaMention,
        Direct,
        Group,
        Reply,
        FollowRequest,
    }

    public MessageType type = MessageType.Unknown;
    public UserProfile user = null;
    public GroupProfile group = null;
    public long created = 0;
    public MediaMessage media = null;
    public int id = -1;
    public int referId = -1;
    public boolean read = false;
    public String comment = "";
    public int groupCount = 0;
    public int unreadGroupCount = 0;
    public int threadCount = 0;
    public int unreadThreadCount = 0;
    public MessageThread thread;

    /**
     * Output of the create methods: HTML built with font tags, empty until one of them runs, and
     * never parceled.
     */
    public String renderedMessage = "";

    /**
     * Escapes HTML special characters so that characters such as < and & in names and comments
     * show as text. String.valueOf turns a null argument into the text null instead of throwing.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Leaves renderedMessage unchanged when there is no thread or no thread user. The phrase
     * depends on whether the thread carries media, and the thread's own message is appended on a
     * new line only when it is not empty.
     */
    private void createMessageFromThread(Context context) {
        if (this.thread == null || this.thread.user == null)
            return;

        String time = Utils.prettyTime(created, context.getResources());

        String sentStr = thread.media != null
                ? "<font color='#000000'>" + context.getString(R.string.sent_you_a_photo) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font>"
                : "<font color='#000000'>" + context.getString(R.string.sent_you_a_message) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font><br>";

        renderedMessage = "<font color=\"#80CCFF\">" + htmlText(thread.user.displayName) + "</font>" + sentStr;
        if (!thread.message.isEmpty())
            renderedMessage += "<br><font color='#000000'>" + htmlText(thread.message) + "</font>";
    }

    public void createMediaMessage(Context context) {
        // Example: a message whose sender has the same userid as Globals.USER, or any message with
        // a thread, takes the thread path and returns here.
        if ((this.user != null && this.user.userid == Globals.USER.userid) || this.thread != null) {
            // message from current user or with a thread, create it from thread object
            createMessageFromThread(context);
            return;
        }

        String time = Utils.prettyTime(created, context.getResources());
        // Otherwise the name comes from getDisplayUserName, which for a non-group message from
        // another user is the sender's displayName.
        renderedMessage = "<font color='#80CCFF'>" + htmlText(getDisplayUserName()) + "</font><font color='#000000'>" + context.getResources().getString(R.string.sent_you_a_photo) + "</font>&nbsp;&nbsp;<font color='#a9a9a9'>" + time + "</font>";
    }

    /**
     * The like, follow request, follow, comment and mention builders share one layout: escaped
     * sender name, localized phrase, then time; only comment and mention add the comment text on a
     * second line.
     */
    public void createMediaLikeMessage(Context context) {
        String time = Utils.prettyTime(created, context.getResources());
        renderedMessage = "<font color='#80CCFF'>" + htmlText(this.user.displayName) + "</font><font color='#000000'>" + context.getString(R.string.liked_your_photo) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font>";
    }

    public void createFollowRequestMessage(Context context) {
        String time = Utils.prettyTime(created, context.getResources());
        renderedMessage = "<font color='#80CCFF'>" + htmlText(this.user.displayName) + "</font><font color='#000000'>" + context.getString(R.string.wanted_to_follow_you) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font>";
    }

    public void createFollowMessage(Context context) {
        String time = Utils.prettyTime(created, context.getResources());
        renderedMessage = "<font color='#80CCFF'>" + htmlText(this.user.displayName) + "</font><font color='#000000'>" + context.getString(R.string.is_now_following_you) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font>";
    }

    public void createMediaCommentMessage(Context context) {
        String time = Utils.prettyTime(created, context.getResources());
        renderedMessage = "<font color='#80CCFF'>" + htmlText(this.user.displayName) + "</font><font color='#000000'>" + context.getString(R.string.commented_on_your_photo) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font><br><font color='#000000'>" + htmlText(this.comment) + "</font>";
    }

    public void createMediaMentionMessage(Context context) {
        String time = Utils.prettyTime(created, context.getResources());
        renderedMessage = "<font color='#80CCFF'>" + htmlText(this.user.displayName) + "</font><font color='#000000'>" + context.getString(R.string.mentioned_you_in_the_comment) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font><br><font color='#000000'>" + htmlText(this.comment) + "</font>";
    }

    public void createDirectMessage(Context context) {
        if ((this.user != null && this.user.userid == Globals.USER.userid) || this.thread != null) {
            // message from current user or with a thread, create it from thread object
            createMessageFromThread(context);
            return;
        }

        String time = Utils.prettyTime(created, context.getResources());
        // Unlike the media fallback, the direct message fallback adds the comment text on a second
        // line.
        renderedMessage = "<font color='#80CCFF'>" + htmlText(getDisplayUserName()) + "</font><font color='#000000'>" + context.getString(R.string.sent_you_a_message) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font><br><font color='#000000'>" + htmlText(this.comment) + "</font>";
    }

    public void createGroupMessage(Context context) {
        String time = Utils.prettyTime(created, context.getResources());
        // Group messages show the thread's message when a thread is attached and fall back to
        // comment otherwise.
        renderedMessage = "<font color='#80CCFF'>" + htmlText(getDisplayUserName()) + "</font><font color='#000000'>" + context.getString(R.string.sent_a_message) + "</font><font color='#a9a9a9'>&nbsp;&nbsp;" + time + "</font><br><font color='#000000'>" + htmlText(this.thread == null ? this.comment : this.thread.message) + "</font>";
    }

    public int getDisplayUserid() {
        // Example: a Group message returns its group id; a message sent by the current user
        // returns thread.user's userid, say 42, or -1 when thread or thread.user is null; any
        // other message returns the sender's userid.
        return this.type == MessageType.Group ? this.group.id : (this.user.userid == Globals.USER.userid ? (this.thread != null && this.thread.user != null ? this.thread.user.userid : -1) : this.user.userid);
    }

    public String getDisplayUserProfileUrl() {
        // Same three-way choice as getDisplayUserid, returning the profile image URL of the chosen
        // party.
        return this.type == MessageType.Group ? this.group.profileImageUrl : (this.user.userid == Globals.USER.userid ? this.thread.user.profileImageUrl : this.user.profileImageUrl);
    }

    public String getDisplayUserName() {
        // Same choice again for the name; createMediaMessage, createDirectMessage and
        // createGroupMessage use it for their fallback text.
        return this.type == MessageType.Group ? this.group.displayName : (this.user.userid == Globals.USER.userid ? this.thread.user.displayName : this.user.displayName);
    }
}
