/*
 * Checks an emailed passcode against the server's password reset flow and, on success, passes the
 * returned username to the listener. The passcode and email come from the constructor. setListener
 * must be called before execute, since onPostExecute calls the listener without a null check. The
 * username field is written by the response handler on the worker thread and read in onPostExecute
 * after doInBackground has returned.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class PasscodeValidateTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(String username);
        void onFailure(int errcode);
    }

    private String email;
    private String passcode;
    private String username;

    private TaskListener listener;

    public PasscodeValidateTask(Context context, String passcode, String email) {
        super(context);
        this.passcode = passcode;
        this.email = email;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            jsonParams.put("command", "password_reset_validate_token");
            jsonParams.put("email", email);
            jsonParams.put("passcode", passcode);
            bodyReq = new StringEntity(jsonParams.toString());
        } catch (Exception e1) {
            return false;
        }



        client.post(context, CONFIG.ApiUri, bodyReq, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply without errcode throws here, leaving errcode at -2 and username
                    // null.
                    errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        // optString yields an empty string when the response has no username key.
                        username = response.optString("username");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(username);
        } else {
            // errcode is -2 when no response was parsed, otherwise it is the server's nonzero
            // code.
            listener.onFailure(errcode);
        }
    }
}
