/*
 * Renames a group through "update_group_name", with the new name and the group id fixed at
 * construction. The name is sent UTF-8 encoded, and the server's errcode decides the boolean
 * result, which the inherited onPostExecute handles.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class GroupUpdateNameTask extends RemoteFetchTask {

    private String groupName;
    private int groupId;

    public GroupUpdateNameTask(Context context, String strName, int gid) {
        super(context);
        groupName = strName;
        groupId = gid;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", "update_group_name");
            // With org.json, putting a null name removes the "name" key instead of sending a null
            // value.
            jsonParams.put("name", groupName);
            jsonParams.put("groupid", groupId);

            // The explicit UTF-8 charset keeps non-ASCII characters in the name as UTF-8 bytes.
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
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

                    // An HTTP failure leaves errcode unchanged.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }
}
