/*
 * Asks the API for one page of media belonging to a user or a group, and turns the JSON reply into
 * Media objects for a listener. doInBackground builds the "media" request and posts it with a
 * SyncHttpClient. That client runs the response handler before post returns, so errcode and
 * mediaList are already filled in when the result is computed. createMediaListFromResponse parses
 * each entry with the static fetchMediaFromResponse, which the other fetch tasks also use, and
 * works out where the next page starts. onPostExecute then passes the list and that position to
 * the listener on the main thread.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.CommentUser;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMediaTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Receives the result; next_position is the start value to use when asking for the following
     * page.
     */
    public interface TaskListener {
        void onSuccess(List<Media> mediaList, int next_position);
        void onFailure();
    };

    private Context context;
    private TaskListener listener;
    private UserProfile user = null;
    private GroupProfile group = null;
    private int start = 0;
    private int count = 50;
    /**
     * Stays -1 for no tag filter, because only a positive id is added to the request.
     */
    private int tagId = -1;
    /**
     * Keeps -1 unless a reply sets it; since onFailure does nothing, an HTTP error makes
     * doInBackground return false.
     */
    private int errcode = -1;
    /**
     * Offset for the following page, set by createMediaListFromResponse.
     */
    private int next_media_position = 0;
    private List<Media> mediaList;

    public FetchMediaTask(Context c) {
        context = c;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public void setGroup(GroupProfile group) {
        this.group = group;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTagId(int id) {
        tagId = id;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SyncHttpClient client = new SyncHttpClient();

        JSONObject jsonParams = new JSONObject();
        StringEntity entity;
        try {
            jsonParams.put("command", "media");
            jsonParams.put("me", Globals.USER.userid);

            // A user takes precedence over a group; with neither set, the task fails at once
            // without sending a request.
            if (user != null) {
                jsonParams.put("userid", user.userid);
            } else if (group != null) {
                jsonParams.put("groupid", group.id);
            } else {
                return false;
            }

            jsonParams.put("start", start);
            jsonParams.put("count", count);
            if (tagId > 0) {
                jsonParams.put("tag", tagId);
            }
            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }
        // The handler runs before this call returns, so the errcode test below sees the value it
        // stored.
        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                    // The list is only parsed when the server reports errcode 0.
                    if (errcode == 0) {
                        createMediaListFromResponse(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

            }
        });

        return errcode == 0;
    }

    /**
     * Fills media from one JSON item and returns false only for a negative id, which callers take
     * as a sign to drop the item; a missing uri, width, height, caption, liked, created or src key
     * throws JSONException instead.
     */
    public static boolean fetchMediaFromResponse(Context ct, Media media,
                                                 UserProfile thisUser, JSONObject json)
        throws JSONException
    {
        media.id = json.getInt("id");
        if (media.id < 0) return false;

        media.url = json.getString("uri");
        media.imgWidth = json.getInt("width");
        media.imgHeight = json.getInt("height");

        media.caption = json.getString("caption");

        int groupId = json.optInt("group_id", -1);
        // Without a positive group_id the media counts as its own group, e.g. id 42 with no
        // group_id gets groupid 42.
        if (groupId > 0) media.groupid = groupId;
        else media.groupid = media.id;

        media.access = json.optInt("access", 0);

        media.likeCount = json.optInt("like", 0);
        media.commentCount = json.optInt("comment", 0);
        media.liked = json.getInt("liked") > 0;
        media.created = json.getInt("created");
        media.src = json.getString("src");
        if ((media.src != null) && !media.src.isEmpty()) {
        }

        // optString gives an empty string when the key is absent, so the isEmpty check cannot meet
        // null.
        media.placeName = json.optString("placename");
        if (!media.placeName.isEmpty()) {
            media.placeName = Utils.createGeoDisplayName(media.placeName, ct);
        }

        // comment users
        JSONArray arr = json.optJSONArray("commenter");
        // The list is always created, so it is empty rather than null when there are no
        // commenters.
        media.commentUser = new ArrayList<CommentUser>();
        if ((arr != null) && (arr.length() > 0)) {
            for (int ii=0; ii<arr.length(); ++ii) {
                JSONObject c = arr.getJSONObject(ii);
                CommentUser cu = new CommentUser();
                cu.id = c.getInt("id");
                cu.profileImageUrl = c.getString("profileimage");
                cu.comment = c.getString("comment");
                cu.userid = c.getInt("userid");
                cu.displayName = c.getString("displayname");
                cu.userName = c.getString("username");
                cu.date = c.getLong("created");
                cu.when = Utils.prettyTime(cu.date, ct.getResources());
                media.commentUser.add(cu);
            }
        }

        // user profile
        JSONObject user = json.optJSONObject("user");
        // Items without an embedded user object are credited to thisUser.
        if (user != null) {
            media.user = Utils.parseUserResponse(user);
        } else {
            media.user = thisUser;
        }

        // media list
        JSONArray mlist = json.optJSONArray("media_list");
        // Nested items are parsed recursively with the same fallback user, and any with a negative
        // id are left out.
        media.mediaList = new ArrayList<Media>();
        if ((mlist != null) && (mlist.length()>0)) {
            for (int i=0; i<mlist.length(); ++i) {
                Media mm = new Media();
                if (FetchMediaTask.fetchMediaFromResponse(ct, mm, thisUser,
                            mlist.getJSONObject(i))) {
                    media.mediaList.add(mm);
                }
            }
        }

        return true;
    }

    private void createMediaListFromResponse(JSONObject json)
        throws JSONException
    {
        next_media_position = json.optInt("media_page_position", -1);
        if (next_media_position < 0) next_media_position = 0;

        JSONArray arr = json.getJSONArray("media_list");

        mediaList = new ArrayList<Media>();
        for (int ii=0; ii<arr.length(); ++ii) {
            JSONObject m = arr.getJSONObject(ii);
            Media media = new Media();
            if (FetchMediaTask.fetchMediaFromResponse(context, media, user, m))
                mediaList.add(media);
        }

        // Without a server position, the next page starts after the items kept, e.g. start 50 with
        // 20 parsed items gives 70; items dropped for a negative id are not counted.
        if (next_media_position == 0) next_media_position = start + mediaList.size();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The listener must be set before execute, or this call throws NullPointerException.
        if (success) {
            listener.onSuccess(mediaList, next_media_position);
        } else {
            listener.onFailure();
        }
    }

}
