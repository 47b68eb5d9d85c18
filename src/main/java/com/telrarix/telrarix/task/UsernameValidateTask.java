/*
 * Asks the API whether a username is acceptable with a "username_check" command and passes the
 * server's errcode to the listener. Any errcode except 500 counts as a completed check, and
 * onSuccess receives the code to interpret. An HTTP failure sets errcode to 500, and that or an
 * error building the request ends in onFailure.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class UsernameValidateTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(int errcode);
        void onFailure();
    }

    private String username;
    private TaskListener listener;

    public UsernameValidateTask(Context context, String username) {
        super(context);
        this.username = username;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;

        try {
            jsonParams.put("command", "username_check");
            jsonParams.put("username", username);

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            return false;
        }

        client.post(this.context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // 500 marks a transport failure. A reply whose own errcode is 500 is treated the
                // same way.
                errcode = 500;
            }
        });

        // For example, errcode 0 or 2 both count as success and go to onSuccess unchanged.
        return (errcode != 500);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success) {
            // The listener must be set before execute, because it is called without a null check.
            listener.onSuccess(errcode);
        } else {
            listener.onFailure();
        }
    }
}
