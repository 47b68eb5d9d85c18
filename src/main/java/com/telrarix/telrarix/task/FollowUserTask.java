/*
 * Sends a follow or unfollow request between two user ids and reports the result to a listener.
 * doInBackground copies the setter-filled fields and the signed-in user's id into a JSON body and
 * posts it. The response handler stores the server's errcode, and errcode == 0 becomes the boolean
 * that onPostExecute turns into a listener call on the UI thread. All setters must run before
 * execute; user ids that are never set go out as -1.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class FollowUserTask extends RemoteFetchTask {
    private int fromUserid = -1;
    private int toUserid = -1;
    /**
     * false sends "follow_user", true sends "unfollow_user".
     */
    private boolean unfollow = false;

    private TaskListener listener;

    public void setUnfollow(boolean unfollow) {
        this.unfollow = unfollow;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public interface TaskListener {
        void onSuccess();
        void onFailure();
    }

    public void setFromUserid(int userid) {
        fromUserid = userid;
    }

    public void setToUserid(int userid) {
        toUserid = userid;
    }


    public FollowUserTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", unfollow ? "unfollow_user":"follow_user");
            // The signed-in user's id goes in "me", separately from the fromuser and touser
            // values.
            jsonParams.put("me", Globals.USER.userid);
            jsonParams.put("fromuser", fromUserid);
            jsonParams.put("touser", toUserid);
            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e){
            return false;
        }

        client.post(context, CONFIG.ApiUri,
                entity,
                CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // A missing or non-numeric errcode throws here, and the catch leaves
                            // errcode at its previous value.
                            errcode = response.getInt("errcode");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An HTTP failure does not set errcode, so the result then depends on its
                    // earlier value.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Runs on the UI thread; the listener is called without a null check, so setListener is
        // required.
        if (ok) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
