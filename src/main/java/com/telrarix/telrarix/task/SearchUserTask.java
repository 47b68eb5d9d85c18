/*
 * Posts a "search_user" command carrying the signed-in user's id and the query, parses each object
 * in the reply's "users" array into a UserProfile, and passes the list or a failure to the
 * listener on the UI thread. The response handler fills userList and errcode, and doInBackground
 * decides success from errcode once post has returned.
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

public class SearchUserTask extends RemoteFetchTask {

    private TaskListener listener;
    private String query;
    /**
     * Created up front, so onSuccess receives an empty list, not null, when no users match.
     */
    private List<UserProfile> userList = new ArrayList<>();

    public SearchUserTask(Context context) {
        super(context);
    }

    public interface TaskListener {
        void onSuccess(List<UserProfile> userList);
        void onFailure();
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;

        try {
            jsonParams.put("command", "search_user");
            // Globals.USER must be set before execute, because its userid is read here as "me".
            jsonParams.put("me", Globals.USER.userid);
            jsonParams.put("query", query);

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
                        JSONArray arr = response.optJSONArray("users");
                        // A missing or empty "users" array still counts as success, with an empty
                        // list.
                        if(arr != null && arr.length() > 0) {
                            for(int i=0; i<arr.length(); i++) {
                                // optJSONObject returns null for entries that are not objects, so
                                // those entries are skipped and the loop goes on.
                                JSONObject json = arr.optJSONObject(i);
                                if(json != null) {
                                    userList.add(Utils.parseUserResponse(json));
                                }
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

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must be set before execute, because both branches call it without a null
        // check.
        if(success) {
            listener.onSuccess(userList);
        } else {
            listener.onFailure();
        }
    }
}
