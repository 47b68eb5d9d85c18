/*
 * Asks the server for the values that begin linking an outside account, using a
 * start_account_authorization command for the current user and the given type, and passes those
 * values to a listener. doInBackground builds the JSON body in the inherited jsonParams and posts
 * it with the inherited client to CONFIG.ApiUri. The response handler stores errcode and, when it
 * is 0, the four returned strings in fields. onPostExecute reads those fields on the UI thread, so
 * the listener sees them only if the handler ran before doInBackground returned. setListener must
 * be called before execution, because onPostExecute calls the listener without a null check.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class AccountAuthorizationStartTask extends RemoteFetchTask {

    /**
     * onSuccess receives the four values the server returned with errcode 0; onFailure carries no
     * reason.
     */
    public interface TaskListener {
        void onSuccess(String client_id, String oauth_token, String callback, String perms);
        void onFailure();
    }

    private String client_id = null;
    private String oauth_token = null;
    private String callback = null;
    private String perms = null;
    /**
     * Sent unchanged as the "type" field; this class does not restrict its values.
     */
    private String type;

    private TaskListener listener;

    public AccountAuthorizationStartTask(Context _context, String _type) {
        super(_context);
        type = _type;
    }

    public void setListener(TaskListener _listener) {
        this.listener = _listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            jsonParams.put("command", "start_account_authorization");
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

                            // getInt throws if "errcode" is absent or not a number; the catch
                            // below then leaves errcode as it was, so the result depends on its
                            // earlier value.
                            errcode = response.getInt("errcode");

                            if (errcode == 0) {
                                // optString returns "" for a missing key, so a field the server
                                // leaves out reaches the listener as an empty string, not null.
                                client_id = response.optString("client_id");
                                oauth_token = response.optString("oauth_token");
                                callback = response.optString("callback");
                                perms = response.optString("perms");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                    }
                });

        // The outcome is read from errcode at this moment and is true only if the response handler
        // has already set it to 0.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(client_id, oauth_token, callback, perms);
        } else {
            listener.onFailure();
        }
    }
}
