/*
 * Reads the third-party accounts linked to the signed-in user and returns them as two parallel
 * string lists. doInBackground posts "get_3rd_account" with Globals.USER.userid. The handler walks
 * the "accounts" array and appends each entry's type and account id in the same step.
 * onPostExecute then passes both lists to the listener.
 */
package com.telrarix.telrarix.task;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the 3rd-party accounts linked to the current user, as two lists of the same length:
 * the account types and the account ids.
 */
public class FetchLinkedAccountTask extends RemoteFetchTask {

    public interface TaskListener {
        void onSuccess(List<String> accountType, List<String> accountId);
        void onFailure();
    }

    private TaskListener listener;
    /**
     * Index i in accountType and accountId describes the same account, because both adds happen
     * together for each entry.
     */
    private List<String> accountType = new ArrayList<>();
    private List<String> accountId = new ArrayList<>();

    public FetchLinkedAccountTask(Context context) {
        super(context);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringEntity entity;
        try {
            jsonParams.put("command", "get_3rd_account");
            jsonParams.put("userid", Globals.USER.userid);

            entity = new StringEntity(jsonParams.toString());
        } catch (Exception e) {
            return false;
        }

        client.post(context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    errcode = response.getInt("errcode");

                    if (errcode == 0) {
                        JSONArray arr = response.optJSONArray("accounts");
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                JSONObject obj = arr.optJSONObject(i);
                                // A non-object entry is skipped in both lists, so the indexes stay
                                // aligned; an entry {"type": "x"} adds "x" to accountType and ""
                                // to accountId.
                                if (obj != null) {
                                    accountType.add(obj.optString("type", ""));
                                    accountId.add(obj.optString("account_id", ""));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A missing "errcode" ends up here with both lists still empty.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });

        // Success means errcode is 0, so an empty or absent "accounts" array still calls onSuccess
        // with two empty lists.
        return errcode == 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            listener.onSuccess(accountType, accountId);
        } else {
            listener.onFailure();
        }
    }
}
