/*
 * Creates a new account from the username, display name, email, device id, device description and
 * password given through the setters, and on success passes the parsed UserProfile to the
 * listener. Unlike the other tasks, it builds its own SyncHttpClient and JSONObject inside
 * doInBackground, which shadow the fields from RemoteFetchTask, while still writing the inherited
 * errcode. The blocking post runs the handler before doInBackground returns, so user is set by the
 * time onPostExecute reads it.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends RemoteFetchTask {

    private String password;
    private String username;
    private String email;
    private String displayName;
    private String deviceid;
    private String devicedesc;

    private TaskListener listener;

    /**
     * Filled only when the server answers with errcode 0, through Utils.parseUserResponse.
     */
    private UserProfile user;

    public interface TaskListener{
        void onSuccess(UserProfile profile);
        void onFailure();
    }

    public RegisterTask(Context context) {
        super(context);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDevicedesc(String devicedesc) {
        this.devicedesc = devicedesc;
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        // A fresh client with the library's default retry settings; the zero-retry setup in the
        // RemoteFetchTask constructor applies only to the inherited client field.
        SyncHttpClient client = new SyncHttpClient();
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put("command", "register");
            jsonParams.put("username", username);
            jsonParams.put("displayname", displayName);
            jsonParams.put("email", email);
            jsonParams.put("deviceid", deviceid);
            jsonParams.put("devicedesc", devicedesc);
            jsonParams.put("password", password);
            // The body is encoded as UTF-8 so non-ASCII display names are sent intact.
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.post(context, CONFIG.ApiUri, entity,
                CONFIG.JSONContentType, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // A missing errcode throws JSONException, leaving errcode at -2 and
                            // the task failed.
                            errcode = response.getInt("errcode");
                            if (errcode == 0) {
                                user = Utils.parseUserResponse(response);
                            }

                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });
        // Only errcode 0 gives true; -2 after an HTTP failure or any nonzero server code leads to
        // onFailure, which carries no code.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // The listener must be set through setListener before execute; it is called without a
            // null check.
            listener.onSuccess(user);
        } else {
            listener.onFailure();
        }

    }
}
