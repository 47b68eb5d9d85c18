/*
 * Sends an unlink_3rd_account command for the current user and the given account type, and reports
 * success as errcode being 0. The class has no listener and does not override onPostExecute, so
 * the Boolean from doInBackground goes to whatever RemoteFetchTask does with it. The body is the
 * inherited jsonParams, posted as JSON to CONFIG.ApiUri, and only the reply's "errcode" field is
 * read.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class AccountUnlinkTask extends RemoteFetchTask {

    private String type;

    public AccountUnlinkTask(Context _context, String _type) {
        super(_context);
        type = _type;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "unlink_3rd_account");
            jsonParams.put("userid", Globals.USER.userid);
            jsonParams.put("type", type);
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
                            // If the reply lacks a numeric errcode, getInt throws and errcode
                            // keeps its earlier value.
                            errcode = response.getInt("errcode");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // Returns true only if errcode is 0 when this line runs.
        return errcode == 0;
    }

}
