/*
 * Adds a list of users to a group by posting "group_add_user" with the group id from the
 * constructor and the list from setUserlist. The server's errcode becomes the boolean result, and
 * delivery of that result is left to the inherited onPostExecute.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class GroupAddUserTask extends RemoteFetchTask {

    private int groupId = -1;
    private String userlist = "";

    public GroupAddUserTask(Context context, int gid) {
        super(context);
        this.groupId = gid;
    }

    public void setUserlist(String list) {
        userlist = list;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // An empty list, including a setUserlist that was never called, returns false with no
        // request.
        if (userlist.isEmpty()) {
            return false;
        }

        StringEntity entity;
        try {
            jsonParams.put("command", "group_add_user");
            jsonParams.put("groupid", groupId);
            jsonParams.put("userlist", userlist);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri,
                entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                        try {
                            // optInt gives -1 for a missing or non-numeric errcode, which counts
                            // as failure.
                            errcode = json.optInt("errcode", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An HTTP failure does not change errcode, so the result keeps its earlier
                    // value.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }
}
