/*
 * Carries a group's id, a user id, display name, image URL and creation time between Android
 * components as a parcel, and also by Java serialization. The creator rebuilds an object by
 * reading the fields in exactly the order writeToParcel writes them: id, userid, displayName,
 * profileImageUrl, created.
 */
package com.telrarix.telrarix.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GroupProfile implements Parcelable, Serializable {
    public static final Creator<GroupProfile> CREATOR = new Creator<GroupProfile>() {
        @Override
        public GroupProfile createFromParcel(Parcel in) {
            GroupProfile rv = new GroupProfile();
            rv.id = in.readInt();
            rv.userid = in.readInt();
            rv.displayName = in.readString();
            rv.profileImageUrl = in.readString();
            rv.created = in.readLong();
            return rv;
        }

        @Override
        public GroupProfile[] newArray(int size) {
            return new GroupProfile[size];
        }
    };

    public int id = -1;
    public int userid = -1;
    public String profileImageUrl = "";
    public String displayName = "";
    public long created = 0L;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds no field names, so any change to this order or to the set of fields
        // needs the same change in createFromParcel, or every later field reads garbage.
        dest.writeInt(id);
        dest.writeInt(userid);
        dest.writeString(displayName);
        dest.writeString(profileImageUrl);
        dest.writeLong(created);
    }
}
