/*
 * Parcelable row for a list of contacts that can be checked: a name, id, image URL, and flags for
 * group, checked and disabled selection. Each boolean travels as an int, 1 or 0, and any positive
 * value reads back as true. Fields are read in the order written.
 */
package com.telrarix.telrarix.Object;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareContact implements Parcelable {

    public boolean isGroup = false;
    public String name;
    /**
     * No initializer, so userid is 0 until set, unlike the -1 default of the other records.
     */
    public int userid;
    public boolean checked = false;
    public boolean disableSelect = false;
    public String profileImageUrl;

    public static final Creator<ShareContact> CREATOR = new Creator<ShareContact>() {
        @Override
        public ShareContact createFromParcel(Parcel source) {
            ShareContact rv = new ShareContact();
            // One int is reused for all three boolean flags, each read right before it is
            // converted.
            int flag = source.readInt();
            rv.isGroup = (flag > 0);
            rv.name = source.readString();
            rv.userid = source.readInt();
            flag = source.readInt();
            rv.checked = (flag > 0);
            flag = source.readInt();
            rv.disableSelect = (flag > 0);
            rv.profileImageUrl = source.readString();
            return rv;
        }

        @Override
        public ShareContact[] newArray(int size) {
            return new ShareContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isGroup?1:0);
        dest.writeString(name);
        dest.writeInt(userid);
        dest.writeInt(checked?1:0);
        dest.writeInt(disableSelect ? 1:0);
        dest.writeString(profileImageUrl);
    }
}
