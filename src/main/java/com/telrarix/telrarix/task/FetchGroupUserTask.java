/*
 * Fetches the member list of one group and returns it as GroupUserProfile objects. The request
 * names the group set through setGroupId and the asking user through Globals.USER.userid. The
 * handler fills userList from the "users" array, and onPostExecute calls exactly one listener
 * method with the result. The listener receives an ArrayList rather than a List.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.GroupUserProfile;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the members of a group. Call setGroupId first, because the default is -1.
 */
public class FetchGroupUserTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(ArrayList<GroupUserProfile> userList);
        void onFailure();
    }

    private int groupId = -1;
    private TaskListener listener;
    private ArrayList<GroupUserProfile> userList = new ArrayList<>();

    public FetchGroupUserTask(Context context) {
        super(context);
    }

    public void setGroupId(int id) {
        groupId = id;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_group_user");
            jsonParams.put("group_id", groupId);
            // Both ids go in one request: "group_id" selects the group, and "userid" is the
            // current user's id.
            jsonParams.put("userid", Globals.USER.userid);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            // Returns false without sending anything when the JSON or the entity cannot be built.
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
                                // Missing keys fall back to defaults: {"userid": 12} gives userid
                                // 12 with empty displayName and profileImageUrl; entries that are
                                // not objects are skipped.
                                JSONObject obj = arr.optJSONObject(i);
                                if (obj != null) {
                                    GroupUserProfile user = new GroupUserProfile();
                                    user.userid = obj.optInt("userid", -1);
                                    user.displayName = obj.optString("displayname", "");
                                    user.profileImageUrl = obj.optString("profileimage", "");
                                    userList.add(user);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception here leaves the members already added in userList.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // The listener sees success only when errcode is 0; an HTTP failure goes to the empty
        // onFailure and changes nothing.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // setListener must be called before execution, since listener is used without a null
        // check.
        if (success) {
            listener.onSuccess(userList);
        } else {
            listener.onFailure();
        }
    }
}
