/*
 * Deletes a group with a remove_group command that carries the group id given at construction and
 * the current user's id, and reports success as errcode 0. The body is the inherited jsonParams,
 * posted as JSON to CONFIG.ApiUri. There is no listener and no onPostExecute here, so callers see
 * the outcome only through RemoteFetchTask.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class DeleteGroupTask extends RemoteFetchTask {

    private int groupId;

    public DeleteGroupTask(Context _context, int _groupId) {
        super(_context);

        groupId = _groupId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "remove_group");
            jsonParams.put("group_id", groupId);
            jsonParams.put("userid", Globals.USER.userid);
        } catch (Exception e) {
            return false;
        }

        StringEntity entity;
        try {
            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            // optInt with a default of -1 turns a missing or non-numeric errcode
                            // into failure instead of an exception.
                            errcode = response.optInt("errcode", -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // True only if the reply has set errcode to 0 by this point.
        return errcode == 0;
    }
}
