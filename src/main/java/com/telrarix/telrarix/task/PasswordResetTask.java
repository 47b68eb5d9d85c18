/*
 * Sets a new password for a username through the API and reports through the inherited
 * onPostExecute, so a BasicTaskListener must be set before execute. The password is hashed before
 * it is put in the body. Success means the server replied with errcode 0.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class PasswordResetTask extends RemoteFetchTask {


    private String username;
    private String password;

    public PasswordResetTask(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            jsonParams.put("command", "password_reset");
            jsonParams.put("username", username);
            // DigestUtils.sha is SHA-1, and encodeHex turns its 20 bytes into 40 lowercase hex
            // characters, which the server receives as password.
            jsonParams.put("password", new String(Hex.encodeHex(DigestUtils.sha(password))));
            bodyReq = new StringEntity(jsonParams.toString());
        } catch (Exception e1) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, bodyReq, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });

        // Either -2 after a failed HTTP call or a server errcode other than 0 reaches
        // BasicTaskListener.onFailure.
        return errcode == 0;
    }
}
