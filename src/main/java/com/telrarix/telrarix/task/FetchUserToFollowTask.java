/*
 * Asks the server for users the signed-in user could follow and hands the parsed profiles to a
 * listener. doInBackground builds a "user_to_follow" body in the inherited jsonParams and posts
 * it. The response handler sets the inherited errcode and appends one profile per usable array
 * entry to userList. The boolean made from errcode then decides, in onPostExecute on the UI
 * thread, whether the listener gets the list or a failure call.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchUserToFollowTask extends RemoteFetchTask {

    /**
     * Filled only by the response handler and passed as-is to the listener; it starts empty, so a
     * success with no users delivers an empty list.
     */
    private List<UserProfile> userList = new ArrayList<>();

    private TaskListener listener;

    /**
     * Must be called before execute, because onPostExecute calls the listener without a null
     * check.
     */
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public interface TaskListener {
        void onSuccess(List<UserProfile> userList);
        void onFailure();
    }

    public FetchUserToFollowTask(Context context) {
        super(context);
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        StringEntity entity;
        try {
            jsonParams.put("command", "user_to_follow");
            jsonParams.put("userid", Globals.USER.userid);
            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e){
            // If the body cannot be built, the method returns false before any request, and
            // onPostExecute reports failure.
            return false;
        }

        client.post(context, CONFIG.ApiUri,
                entity,
                CONFIG.JSONContentType,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // getInt throws when errcode is missing or not a number, and the catch
                            // below then leaves errcode at its earlier value.
                            errcode = response.getInt("errcode");

                            if (errcode == 0) {
                                // optJSONArray yields null for a missing or non-array "users", so
                                // the list stays empty and the call still counts as a success.
                                JSONArray arr = response.optJSONArray("users");
                                if (arr != null && arr.length() > 0) {
                                    for (int i=0; i<arr.length(); i++) {
                                        JSONObject json = arr.optJSONObject(i);
                                        // Entries that are not JSON objects come back null from
                                        // optJSONObject and are skipped instead of failing the
                                        // whole list.
                                        if (json != null) {
                                            userList.add(Utils.parseUserResponse(json));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An HTTP failure does not touch errcode, so the result then rests on whatever
                    // value errcode held before the post.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    }
                });

        // Read after post returns, so it reflects the response only if the handler has already run
        // by then.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            listener.onSuccess(userList);
        } else {
            listener.onFailure();
        }
    }
}
