/*
 * Parcelable and serializable record of one media item in a message: its URL, id, pixel width and
 * height, and a user's id, display name and image URL. The creator reads the seven fields in
 * exactly the order writeToParcel writes them.
 */
package com.telrarix.telrarix.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaMessage implements Parcelable, Serializable {
    /**
     * url has no usable default and may stay null; null survives the parcel round trip as null.
     */
    public String url = null;
    /**
     * -1 marks an id that was never set, matching userid below.
     */
    public int id = -1;
    public int width = 0;
    public int height = 0;
    public int userid = -1;
    public String displayname = "";
    public String profileImageUrl = "";

    public static final Parcelable.Creator<MediaMessage> CREATOR = new Parcelable.Creator<MediaMessage>() {
        @Override
        public MediaMessage createFromParcel(Parcel source) {
            MediaMessage obj = new MediaMessage();
            obj.url = source.readString();
            obj.id = source.readInt();
            obj.width = source.readInt();
            obj.height = source.readInt();
            obj.userid = source.readInt();
            obj.displayname = source.readString();
            obj.profileImageUrl = source.readString();
            return obj;
        }

        @Override
        public MediaMessage[] newArray(int size) {
            return new MediaMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with createFromParcel: url, id, width, height, userid,
        // displayname, profileImageUrl.
        dest.writeString(url);
        dest.writeInt(id);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(userid);
        dest.writeString(displayname);
        dest.writeString(profileImageUrl);
    }
}
