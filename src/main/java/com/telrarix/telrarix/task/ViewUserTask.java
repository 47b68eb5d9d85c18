/*
 * Fetches one user's profile with a "user" command, naming the target by any mix of user id,
 * username and display name, and can also ask for that user's media. The response handler parses
 * the profile into the user field, attaches any media list to it, and works out a paging position.
 * onPostExecute passes the user and that position to the listener, or passes the errcode on
 * failure.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUserTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(UserProfile user, int maxStart);
        void onFailure(int errcode);
    }

    private TaskListener listener;
    private UserProfile user;

    /**
     * When true, "media":1 is added to the request.
     */
    private Boolean fetchMedia = false;
    /**
     * The default of -1 is never sent, because only ids above 0 go into the request.
     */
    private int userid = -1;
    private String username = null;
    private String displayname = null;

    /**
     * Given to the listener as maxStart.
     */
    private int media_position = 0;

    public ViewUserTask(Context context) {
        super(context);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setUserid(int id) {
        this.userid = id;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setFetchMedia(Boolean val) { fetchMedia = val; }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;

        try {
            jsonParams.put("command", "user");
            // Globals.USER must be set before execute, because its id is sent as "me".
            jsonParams.put("me", Globals.USER.userid);
            // Each identifier is sent only when set: the id when above 0, and the names when
            // non-null and non-empty. A task with none of them set sends only command and me.
            if(userid > 0) {
                jsonParams.put("userid", userid);
            }

            if(username != null && !username.isEmpty()) {
                jsonParams.put("username", username);
            }

            if(displayname != null && !displayname.isEmpty()) {
                jsonParams.put("displayname", displayname);
            }

            if(fetchMedia) {
                jsonParams.put("media", 1);
            }

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        client.post(this.context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                    if(errcode == 0) {
                        // user must be assigned before media parsing, because the media list is
                        // attached to this object.
                        user = Utils.parseUserResponse(response);
                        createMediaListFromResponse(response);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error after errcode 0 turns it into -1, so the listener gets
                    // onFailure(-1) and not a partly built user.
                    errcode = -1;

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        return errcode == 0;
    }

    /**
     * Reads "media_page_position", defaulting to 0 and raising negatives to 0. user.mediaList is
     * replaced only when the reply has a non-empty "media_list"; otherwise it stays as
     * parseUserResponse left it.
     */
    private void createMediaListFromResponse(JSONObject json) throws JSONException {
        media_position = json.optInt("media_page_position", 0);
        if (media_position < 0) media_position = 0;

        JSONArray arr = json.optJSONArray("media_list");
        if(arr != null && arr.length() > 0) {
            user.mediaList = new ArrayList<>();
            for(int i=0; i<arr.length(); i++) {
                JSONObject m = arr.getJSONObject(i);
                Media media = new Media();
                // The owning user is passed for each item, and items that fetchMediaFromResponse
                // rejects are dropped.
                if(FetchMediaTask.fetchMediaFromResponse(this.context, media, user, m))
                    user.mediaList.add(media);
            }

            // A zero position falls back to the count of parsed items. For example, 10 entries
            // with 2 rejected and no position give 8, while a reply position of 30 stays 30.
            if (media_position == 0)
                media_position = user.mediaList.size();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success) {
            listener.onSuccess(user, media_position);
        } else {
            // errcode is the server's code, or -1 after a parse error; an error building the
            // request returns false without changing errcode.
            listener.onFailure(errcode);
        }

    }
}
