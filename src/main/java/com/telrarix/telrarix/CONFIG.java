/*
 * Holds app-wide constants and a few mutable statics: image type tags, local broadcast action
 * names, cache file base names, and message, image and timing limits. getCacheKey turns a base
 * name into a per-user key, so the current user must be set in Globals.USER before it is called.
 */
package com.telrarix.telrarix;

import java.util.HashMap;
import java.util.Map;

public class CONFIG {
    public static final String AvatarType = "profile";
    public static final String CoverImageType = "cover";
    public static final long MaxTimeBetweenLoad = 10000;       // 10 seconds (in milliseconds)
    public static final int MaxRemoteFetchItemCount = 1000;
    public static final int AvatarImageSize = 120;
    public static final int MaxCaptionLineCount = 3;
    public static final String ApplicationWakeupNotification = "application-wakeup-notification";
    public static final String InterMessageNotification = "inter-websocket-message";
    public static final String MessageNotification = "websocket-message";
    public static final String HomeFeedCacheFile = "homefeed_v1";
    public static final String DiscoverFeedCacheFile = "discoverfeed_v1";
    public static final String ProfileFeedCacheFile = "profilefeed_v1";
    public static final String CommentFeedCacheFile = "commentfeed";
    public static final String MessageFeedCacheFile = "messagefeed_v1";
    public static String JSONContentType = "application/json";
    public static String WsUri = "wss://websocketstaging.sampleapp.example:8080/events/";
    public static String ApiUri = "https://api.sampleapp.example/ios/";
    public static final String VersionString="1.6.18";
    /**
     * ChatActivity compares this limit against the UTF-8 byte count when sending and the character
     * count when warning while typing.
     */
    public static final int MaxMessageLength = 511;
    public static String language = "";

    /**
     * Appends an underscore and the current username, so "homefeed_v1" for user "ann" becomes
     * "homefeed_v1_ann"; a null Globals.USER throws NullPointerException.
     */
    public static String getCacheKey(String baseKey) {
        return baseKey+ "_" + Globals.USER.username;
    }

    public static Map<String, String> geoMap = new HashMap<String, String>();
    public static boolean geoMapLoaded = false;
}
