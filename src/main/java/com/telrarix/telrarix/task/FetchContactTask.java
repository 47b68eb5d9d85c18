/*
 * Asks the API for one page of a user's contacts and splits the reply into user and group lists
 * for the listener. The caller sets the user id and listener, then runs the task. doInBackground
 * builds a JSON request from those values and the start and count paging fields inherited from
 * RemoteFetchTask, then posts it. The response handler fills both list fields and errcode, and
 * onPostExecute reports success or failure from the Boolean that doInBackground returned.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the contacts of a user: the users and the groups the listener gets, both never null.
 */
public class FetchContactTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<UserProfile> userList, List<GroupProfile> groupList);
        void onFailure();
    }

    /**
     * Sent as -1 if setUserid is never called.
     */
    private int userid = -1;
    private TaskListener listener;
    /**
     * Filled by the response handler and handed to the listener as is, so a successful reply
     * without a "users" array yields an empty list.
     */
    private List<UserProfile> userList = new ArrayList<>();
    private List<GroupProfile> groupList = new ArrayList<>();

    public FetchContactTask(Context context) {
        super(context);
    }

    public void setUserid(int id) {
        userid = id;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_contact");
            jsonParams.put("userid", userid);
            jsonParams.put("start", start);
            jsonParams.put("count", count);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            // A JSONException from put or an encoding error from StringEntity ends the task with
            // false before any request is sent, so the listener gets onFailure.
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getInt throws when "errcode" is missing or not a number; the catch below
                    // then leaves errcode as it was and adds nothing.
                    errcode = response.getInt("errcode");

                    if (errcode == 0) {
                        JSONArray arr = response.optJSONArray("users");
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                // optJSONObject gives null for entries that are not objects, so
                                // those are skipped instead of ending the loop.
                                JSONObject json = arr.optJSONObject(i);
                                if (json != null) {
                                    userList.add(Utils.parseUserResponse(json));
                                }
                            }
                        }

                        arr = response.optJSONArray("groups");
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                JSONObject obj = arr.optJSONObject(i);
                                if (obj != null) {
                                    GroupProfile group = new GroupProfile();
                                    // Missing fields fall back to defaults: {"id": 7,
                                    // "displayname": "Team"} gives id 7, userid -1, displayName
                                    // "Team" and profileImageUrl "".
                                    group.id = obj.optInt("id", -1);
                                    group.userid = obj.optInt("userid", -1);
                                    group.displayName = obj.optString("displayname", "");
                                    group.profileImageUrl = obj.optString("profileimage", "");
                                    groupList.add(group);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception from parseUserResponse stops parsing at that entry; users
                    // already added stay, and errcode keeps the 0 read above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // The result is the errcode field as it stands when post returns; the empty onFailure
        // handler never writes it.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // setListener must be called before the task runs, since listener is used here without a
        // null check.
        if (success) {
            listener.onSuccess(userList, groupList);
        } else {
            listener.onFailure();
        }
    }
}
