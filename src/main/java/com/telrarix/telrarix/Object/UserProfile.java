/*
 * Holds one user's profile fields and passes them between components as a Parcelable.
 * createFromParcel reads the ten parceled fields in the same order writeToParcel writes them, so
 * both must change together. mediaList and type are not in the parcel, so after unparceling both
 * are null.
 */
package com.telrarix.telrarix.Object;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * Data model for UserProfile
 */
public class UserProfile implements Parcelable, Serializable {
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        public UserProfile createFromParcel(Parcel source) {
            UserProfile u = new UserProfile();

            u.userid = source.readInt();
            u.username = source.readString();
            u.displayName = source.readString();
            u.bio = source.readString();
            u.coverImageUrl = source.readString();
            u.profileImageUrl = source.readString();
            // followed travels as 1 or 0; any positive int reads back as true.
            u.followed = (source.readInt() > 0);
            u.followingCount = source.readInt();
            u.followedCount = source.readInt();
            u.mediaCount = source.readInt();

            return u;
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userid);
        dest.writeString(this.username);
        dest.writeString(this.displayName);
        dest.writeString(this.bio);
        dest.writeString(this.coverImageUrl);
        dest.writeString(this.profileImageUrl);
        dest.writeInt((this.followed ? 1 : 0));
        dest.writeInt(this.followingCount);
        dest.writeInt(this.followedCount);
        dest.writeInt(this.mediaCount);
    }

    /**
     * -1 is the value before a user id is set. UserMessage compares this field with
     * Globals.USER.userid to find the signed-in user's own messages.
     */
    public int userid = -1;
    public String username = "";
    public String displayName = "";
    public String bio = "";
    public String coverImageUrl = "";
    public String profileImageUrl = "";
    public boolean followed = false;
    public int followingCount = 0;
    public int followedCount = 0;
    public int mediaCount = 0;
    /**
     * Has no default, so it stays null until filled in.
     */
    public List<Media> mediaList;

    public enum AcctType {
        Public,
        Private,
    }

    /**
     * Also has no default, so it is null until set.
     */
    public AcctType type;
}
