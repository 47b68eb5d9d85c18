/*
 * Fetches the comments on one media for the signed-in user and turns them into CommentUser objects
 * that carry a readable age. The caller sets the media id and listener, and doInBackground sends
 * "get_media_comment" with both ids. The handler parses the "commenter" array with strict getters,
 * then onPostExecute reports the result.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.CommentUser;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the comments of a media, oldest first. The list given to the listener is never null.
 */
public class FetchMediaCommentTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<CommentUser> commentUsers);
        void onFailure();
    }

    /**
     * Sent as media_id -1 if setMediaId is not called.
     */
    private int mediaId = -1;
    private TaskListener listener;
    private List<CommentUser> commentUsers = new ArrayList<>();

    public FetchMediaCommentTask(Context context) {
        super(context);
    }

    public void setMediaId(int id) {
        mediaId = id;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_media_comment");
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("media_id", mediaId);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");

                    if (errcode == 0) {
                        // same shape as the "commenter" list of a media
                        JSONArray arr = response.optJSONArray("commenter");
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                // Unlike the opt readers in the other tasks, getJSONObject,
                                // getInt, getString and getLong throw on a missing or mistyped
                                // field. That ends the whole loop in the catch below; comments
                                // parsed before it stay in the list and errcode remains 0.
                                JSONObject c = arr.getJSONObject(i);
                                CommentUser cu = new CommentUser();
                                cu.id = c.getInt("id");
                                cu.profileImageUrl = c.getString("profileimage");
                                cu.comment = c.getString("comment");
                                cu.userid = c.getInt("userid");
                                cu.displayName = c.getString("displayname");
                                cu.userName = c.getString("username");
                                // date keeps the raw "created" number, and when holds the text
                                // that Utils.prettyTime derives from it using the context's
                                // resources.
                                cu.date = c.getLong("created");
                                cu.when = Utils.prettyTime(cu.date, context.getResources());
                                commentUsers.add(cu);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // Because of the strict parsing above, a reply with errcode 0 and one broken entry still
        // reports success, with the list cut short at that entry.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(commentUsers);
        } else {
            listener.onFailure();
        }
    }
}
