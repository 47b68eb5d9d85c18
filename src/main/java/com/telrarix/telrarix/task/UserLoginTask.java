/*
 * Logs a user in by posting a "login" command with the username and a password. The password is
 * SHA-1 hashed and hex-encoded unless the caller marks it as already encoded. The task uses its
 * own SyncHttpClient, so the response handler runs before post returns and errcode is set by the
 * time doInBackground reads it. An optional OnResult sees the raw reply on the background thread,
 * then onPostExecute calls the success or the failure callback on the UI thread.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.telrarix.telrarix.CONFIG;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Starts at -1, so an HTTP failure, which leaves it unchanged, yields false.
     */
    private int errcode = -1;
    private final String mUsername;
    private final String mPassword;
    /**
     * When true, mPassword is sent as given and no hashing is done.
     */
    private Boolean passwordEncoded;
    private Context context;
    private OnLoginFailure failure;
    private OnLoginSuccess success;
    /**
     * Optional; while null, the raw-reply callback is skipped.
     */
    private OnResult result = null;

    public interface OnLoginSuccess {
        void onSuccess();
    }

    public interface OnLoginFailure {
        void onFailure();
    }

    public interface OnResult {
        void onResult(JSONObject response);
    }

    public UserLoginTask(Context context, String username, String password, Boolean encoded) {
        mUsername = username;
        mPassword = password;
        passwordEncoded = encoded;
        this.context = context;
    }

    public void setFailure(OnLoginFailure f) {
        failure = f;
    }

    public void setSuccess(OnLoginSuccess s) {
        success = s;
    }

    public void setResult(OnResult r) { result = r; }

    @Override
    protected Boolean doInBackground(Void... params) {
        SyncHttpClient client = new SyncHttpClient();
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        try {
            jsonParams.put("command", "login");
            jsonParams.put("username", mUsername);
            if(!passwordEncoded) {
                // Hex-encoding the 20-byte SHA-1 digest gives a 40-character lowercase hex string.
                jsonParams.put("password", new String(Hex.encodeHex(DigestUtils.sha(mPassword))));
            } else {
                jsonParams.put("password", mPassword);
            }

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.post(this.context, CONFIG.ApiUri, entity, CONFIG.JSONContentType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply without an integer errcode throws JSONException, which is swallowed,
                    // so errcode stays -1 and the login fails.
                    errcode = response.getInt("errcode");
                    if(result != null) {
                        // Runs on the background thread inside doInBackground, not on the UI
                        // thread.
                        result.onResult(response);
                    }
                } catch (JSONException e) {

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
        // Both the success and failure callbacks must be set before execute, because the chosen
        // one is called without a null check.
        if (success) {
            this.success.onSuccess();

        } else {
            failure.onFailure();
        }
    }

    @Override
    protected void onCancelled() {

    }
}
