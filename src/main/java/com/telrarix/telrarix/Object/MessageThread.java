/*
 * Record of one message: its id, text, sender id, type and creation time, plus an optional user,
 * group and media it refers to. It can travel as a parcel or by Java serialization. The enum type
 * is turned into an int by FetchMessageTask.messageTypeFromType when written and back by
 * messageTypeFromInt when read. Those two mappings must agree for a type to survive the round
 * trip.
 */
package com.telrarix.telrarix.Object;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrarix.telrarix.task.FetchMessageTask;

import java.io.Serializable;

public class MessageThread implements Parcelable, Serializable {
    public int id = -1;
    public String message = "";
    public int from = -1;
    /**
     * A new record starts as Unknown until a type is assigned.
     */
    public UserMessage.MessageType type = UserMessage.MessageType.Unknown;
    public long created = 0L;
    public UserProfile user = null;
    public GroupProfile group = null;
    public MediaMessage media = null;

    public static final Creator<MessageThread> CREATOR = new Creator<MessageThread>() {
        @Override
        public MessageThread createFromParcel(Parcel in) {
            MessageThread rv = new MessageThread();
            rv.id = in.readInt();
            rv.message = in.readString();
            rv.from = in.readInt();
            // The int read here must be one produced by messageTypeFromType in writeToParcel.
            rv.type = FetchMessageTask.messageTypeFromInt(in.readInt());
            rv.created = in.readLong();
            rv.user = in.readParcelable(UserProfile.class.getClassLoader());
            rv.group = in.readParcelable(GroupProfile.class.getClassLoader());
            rv.media = in.readParcelable(MediaMessage.class.getClassLoader());
            return rv;
        }

        @Override
        public MessageThread[] newArray(int size) {
            return new MessageThread[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(message);
        dest.writeInt(from);
        dest.writeInt(FetchMessageTask.messageTypeFromType(type));
        dest.writeLong(created);
        // Each nested object may be null and is written with its class name; createFromParcel
        // reads user, group and media back in this same order.
        dest.writeParcelable(user, flags);
        dest.writeParcelable(group, flags);
        dest.writeParcelable(media, flags);
    }
}
