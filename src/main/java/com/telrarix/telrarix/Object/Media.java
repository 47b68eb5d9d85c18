/*
 * Holds one media post: its image size and URL, caption, like and comment counts, a liked flag,
 * its author, place and location, and an optional nested media list. It travels as a parcel or by
 * Java serialization, and the two forms carry different fields. The parcel path writes and reads a
 * fixed subset in one shared order. So likeUser, commentUser, domain, mediaList, fullMode and when
 * come back at their defaults after unparcelling, and isGroup is false on such a copy.
 */
package com.telrarix.telrarix.Object;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class Media implements Parcelable, Serializable {
    public long created = 0L;
    public int id = -1;
    public int access = 0;
    public int groupid = 0;
    public int imgWidth = 0;
    public int imgHeight = 0;
    public String url;
    public int commentCount = 0;
    public int likeCount = 0;
    public boolean liked = false;
    public String caption;
    public String src;
    public UserProfile user;
    public List<UserProfile> likeUser;
    public List<CommentUser> commentUser;
    public String placeName = "";
    /**
     * Default Location so a fresh object is never null here; after unparcelling it is whatever was
     * written, possibly null. Location is not Serializable, so it is left out of the feed caches.
     */
    public transient Location location = new Location("myprovider");
    public String domain;
    public List<Media> mediaList;
    public boolean fullMode = false;
    public String when;

    public Media(){}

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            Media obj = new Media();
            obj.created = source.readLong();
            obj.id = source.readInt();
            obj.access = source.readInt();
            obj.groupid = source.readInt();
            obj.imgWidth = source.readInt();
            obj.imgHeight = source.readInt();
            obj.url = source.readString();
            obj.commentCount = source.readInt();
            obj.likeCount = source.readInt();
            // The boolean travels as an int: writeToParcel writes 1 or 0, and any positive value
            // reads back as true.
            int like = source.readInt();
            if(like > 0){
                obj.liked = true;
            }else{
                obj.liked = false;
            }
            obj.caption = source.readString();
            obj.src = source.readString();
            // Nested objects need their class's loader here so readParcelable can rebuild them
            // from the class name written with them.
            obj.user = source.readParcelable(UserProfile.class.getClassLoader());
            obj.placeName = source.readString();
            obj.location = source.readParcelable(Location.class.getClassLoader());
            return obj;
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    /**
     * True only when mediaList holds at least one item; both null and an empty list give false.
     */
    public boolean isGroup(){
        return !(mediaList == null || mediaList.size() <= 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(created);
        dest.writeInt(id);
        dest.writeInt(access);
        dest.writeInt(groupid);
        dest.writeInt(imgWidth);
        dest.writeInt(imgHeight);
        dest.writeString(url);
        dest.writeInt(commentCount);
        dest.writeInt(likeCount);
        if(liked) {
            dest.writeInt(1);
        }else{
            dest.writeInt(0);
        }
        dest.writeString(caption);
        dest.writeString(src);
        // writeParcelable records the class name and accepts null, so a missing user or location
        // reads back as null.
        dest.writeParcelable(user, 0);
        dest.writeString(placeName);
        dest.writeParcelable(location, 0);
    }
}
