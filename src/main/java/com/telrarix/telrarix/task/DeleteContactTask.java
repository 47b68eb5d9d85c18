/*
 * Removes a contact from the current user's list with a delete_contact command and reports success
 * as errcode 0. The caller sets the contact's id with setUserId before execute; if it is left
 * unset, -1 is sent. The current user goes out as "me" and the contact as "userid". There is no
 * listener, so the result reaches only RemoteFetchTask's handling of the returned Boolean.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class DeleteContactTask extends RemoteFetchTask {


    private int userId;

    public DeleteContactTask(Context _context) {
        super(_context);

        userId = -1;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "delete_contact");
            jsonParams.put("me", Globals.USER.userid);
            jsonParams.put("userid", userId);
            // Fixed at 0, so this task never asks the server to block the contact.
            jsonParams.put("block", 0);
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
                            // A reply without a numeric errcode throws here and leaves errcode
                            // unchanged.
                            errcode = response.getInt("errcode");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // True only if errcode is 0 by this point.
        return errcode == 0;
    }
}
