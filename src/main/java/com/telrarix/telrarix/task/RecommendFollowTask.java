/*
 * Fetches users suggested for a given user to follow and passes on those not already followed. The
 * userid and listener are set before execute. The response handler fills userList on the worker
 * thread during the blocking post, and onPostExecute passes that list to the listener.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Object.UserProfile;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFollowTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(ArrayList<UserProfile> users);
        void onFailure();
    }


    private TaskListener listener;
    /**
     * Sent as -1 when setUserid is not called.
     */
    private int userid = -1;
    /**
     * Stays empty on failure; on success it can also be empty when the server returns no users or
     * only followed ones.
     */
    private ArrayList<UserProfile> userList = new ArrayList<>();

    public RecommendFollowTask(Context context) {
        super(context);
    }

    public void setUserid(int userid){
        this.userid = userid;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity bodyReq;
        try {
            jsonParams.put("command", "user_to_follow");
            jsonParams.put("userid", userid);
            bodyReq = new StringEntity(jsonParams.toString());
        } catch (Exception e1) {
            return false;
        }
        
        client.post(context, CONFIG.ApiUri, bodyReq, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
			@Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A missing errcode throws JSONException before anything is read, leaving
					// errcode at -2 and the task failed.
					errcode = response.getInt("errcode");

                    if (errcode == 0) {
                        JSONArray arr = response.optJSONArray("users");

                        // A missing or empty users array still counts as success, with an empty
                        // list.
                        if (arr != null && arr.length() > 0) {

                            for (int i = 0; i < arr.length(); i++) {
                                UserProfile user = new UserProfile();

                                JSONObject json = arr.optJSONObject(i);

                                // Array entries that are not JSON objects are skipped.
                                if (json == null) {
                                    continue;
                                }

                                user.userid = json.optInt("userid", -1);
                                user.displayName = json.optString("displayname", "");
                                // Any followed value above 0 means already followed; a missing key
                                // defaults to 0, so that user is kept.
                                user.followed = json.optInt("followed", 0) > 0;

                                // Followed users are dropped before their image is read; for
                                // example, a reply with three users, one of them with followed 1,
                                // yields a list of two.
                                if (user.followed) {
                                    continue;
                                }

                                user.profileImageUrl = json.optString("profileimage", "");

                                userList.add(user);
                            }
                        }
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
            // The listener is called without a null check, so setListener must precede execute.
            listener.onSuccess(userList);
        } else {
            listener.onFailure();
        }
    }
}
