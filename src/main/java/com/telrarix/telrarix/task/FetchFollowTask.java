/*
 * Fetches one page of the users on either side of a follow relation for a given user and passes
 * them to the listener. setFetchFollowing picks the command and setUserid picks whose list is
 * read. The request also carries the current user's id and the inherited start and count. The
 * response handler parses each "users" entry with Utils.parseUserResponse into userList, and
 * onPostExecute reports success when errcode ends up 0.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the users a user follows (setFetchFollowing(true)) or the users following them.
 */
public class FetchFollowTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<UserProfile> userList);
        void onFailure();
    }

    private int userid = -1;
    private boolean fetchFollowing = false;
    private TaskListener listener;
    private List<UserProfile> userList = new ArrayList<>();

    public FetchFollowTask(Context context) {
        super(context);
    }

    public void setUserid(int id) {
        userid = id;
    }

    public void setFetchFollowing(boolean following) {
        fetchFollowing = following;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            // Example: after setFetchFollowing(true) the command is "get_following"; with the
            // default false it is "get_follower".
            jsonParams.put("command", fetchFollowing ? "get_following" : "get_follower");
            // "me" is the current user, "userid" the user whose list is fetched.
            jsonParams.put("me", Globals.USER.userid);
            jsonParams.put("userid", userid);
            jsonParams.put("start", start);
            jsonParams.put("count", count);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            // JSON or encoding errors end the task with false before any request is made.
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");

                    if (errcode == 0) {
                        JSONArray arr = response.optJSONArray("users");
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                // Non-object entries come back null from optJSONObject and are
                                // skipped, so one bad entry does not stop the page.
                                JSONObject json = arr.optJSONObject(i);
                                if (json != null) {
                                    userList.add(Utils.parseUserResponse(json));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse exception ends the loop; users parsed before it stay in userList,
                    // and errcode keeps the value read above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // An HTTP failure goes to the empty onFailure below, so errcode is left as it was before
        // the request.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(userList);
        } else {
            listener.onFailure();
        }
    }
}
