/*
 * Removes one user from a group via "group_remove_user", using the group id given to the
 * constructor and the user id from setUserid. The reply's errcode becomes the boolean result,
 * which the inherited onPostExecute handles.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class GroupRemoveUserTask extends RemoteFetchTask {

    /**
     * If setUserid was not called, -1 is sent, and the request is made regardless.
     */
    private int userid = -1;
    private int groupId = -1;

    public GroupRemoveUserTask(Context context, int gid) {
        super(context);
        groupId = gid;
    }

    public void setUserid(int id) {
        userid = id;
    }



    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", "group_remove_user");
            // The group id goes under the key "group_id".
            jsonParams.put("group_id", groupId);
            jsonParams.put("userid", userid);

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

                    // An HTTP failure leaves errcode unchanged, so the result keeps its earlier
                    // value.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }
}
