/*
 * Holds app-wide static state shared across screens: the current user's profile and attributes, a
 * media list, a message cache with its count and limit, and unread counters. Every field is a
 * plain static, so each reader and writer sees the same objects.
 */
package com.telrarix.telrarix;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserAttribute;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.Object.UserProfile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Globals {

    public static final String PreferenceName = "com.telrarix.telrarix";

    public static UserProfile USER = new UserProfile();
    public static List<Media> mediaList = new ArrayList<Media>();

    public static UserAttribute USERATTR = new UserAttribute();

    public static List<UserMessage> cached_messages = new LinkedList<>();
    public static int cache_message_count = 0;
    public static final int MaxCachedMessageCount = 1000;

    public static int unreadMessageCount = 0;

    public static int unreadCommentCount = 0;
    public static int unreadDirectCount = 0;
}
