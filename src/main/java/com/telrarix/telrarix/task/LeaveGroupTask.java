/*
 * Takes the signed-in user out of a group by posting "leave_group" with the group id from the
 * constructor and the current user's id. The errcode in the reply decides the boolean result,
 * which the inherited onPostExecute handles.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class LeaveGroupTask extends RemoteFetchTask {

    private int groupId;

    public LeaveGroupTask(Context context, int groupId) {
        super(context);
        this.groupId = groupId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", "leave_group");
            jsonParams.put("group_id", groupId);
            // Read when the task runs; if Globals.USER is null, the exception is caught and the
            // method returns false with no request.
            jsonParams.put("userid", Globals.USER.userid);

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
