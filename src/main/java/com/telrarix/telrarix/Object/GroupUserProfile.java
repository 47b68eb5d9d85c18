/*
 * Parcelable record of a user id, display name and image URL, so it can travel in intents and
 * bundles. The creator reads the three fields back in the same order writeToParcel writes them.
 */
package com.telrarix.telrarix.Object;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupUserProfile implements Parcelable {
    public static final Parcelable.Creator<GroupUserProfile> CREATOR = new Parcelable.Creator<GroupUserProfile>() {
        @Override
        public GroupUserProfile createFromParcel(Parcel source) {
            GroupUserProfile rv = new GroupUserProfile();
            rv.userid = source.readInt();
            rv.displayName = source.readString();
            rv.profileImageUrl = source.readString();
            return rv;
        }

        @Override
        public GroupUserProfile[] newArray(int size) {
            return new GroupUserProfile[size];
        }
    };

    /**
     * -1 stays here for a record whose id was never set.
     */
    public int userid = -1;
    /**
     * Unlike GroupProfile, these strings start as null; a null string comes back as null after a
     * parcel round trip.
     */
    public String displayName;
    public String profileImageUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userid);
        dest.writeString(displayName);
        dest.writeString(profileImageUrl);
    }
}
